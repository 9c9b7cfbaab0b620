// Stand-in for the host platform: BeginOperationTransactionArgs, skeleton (grp5).
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
