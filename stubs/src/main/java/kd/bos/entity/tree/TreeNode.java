// Stand-in for the host platform: TreeNode, skeleton (grp1).
package kd.bos.entity.tree;

public class TreeNode {
}
