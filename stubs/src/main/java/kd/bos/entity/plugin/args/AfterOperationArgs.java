// Stand-in for the host platform: AfterOperationArgs, skeleton (grp5).
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
