// Stand-in for the host platform: FormTreeBuilder, skeleton (grp6).
package kd.bos.metadata.treebuilder;

public class FormTreeBuilder {
}
