// Stand-in for the host platform: AfterConvertEventArgs, skeleton (grp5).
package kd.bos.entity.botp.plugin.args;

public class AfterConvertEventArgs {
}
