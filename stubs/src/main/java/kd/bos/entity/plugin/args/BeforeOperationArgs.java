// Stand-in for the host platform: BeforeOperationArgs, skeleton (grp5).
package kd.bos.entity.plugin.args;

public class BeforeOperationArgs {
}
