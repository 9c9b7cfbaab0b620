// Stand-in for the host platform: CtRuleTreeNode, skeleton (grp6).
package kd.bos.metadata.ctbotp;

public class CtRuleTreeNode {
}
