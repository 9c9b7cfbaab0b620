// Stand-in for the host platform: EndOperationTransactionArgs, skeleton (grp5).
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs {
}
