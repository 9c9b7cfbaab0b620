// Stand-in for the host platform: TreeView, skeleton (grp4).
package kd.bos.form.control;

public class TreeView {
}
