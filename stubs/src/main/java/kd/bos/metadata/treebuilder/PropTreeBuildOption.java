// Stand-in for the host platform: PropTreeBuildOption, skeleton (grp6).
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {
}
