// Stand-in for the host platform: AbstractConvertPlugIn, skeleton (grp5).
package kd.bos.entity.botp.plugin;

public class AbstractConvertPlugIn {
}
