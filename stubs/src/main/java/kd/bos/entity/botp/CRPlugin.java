// Stand-in for the host platform: CRPlugin, skeleton (grp5).
package kd.bos.entity.botp;

public class CRPlugin {
}
