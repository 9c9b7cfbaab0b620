// Stand-in for the host platform: AfterGetSourceDataEventArgs, skeleton (grp5).
package kd.bos.entity.botp.plugin.args;

public class AfterGetSourceDataEventArgs {
}
