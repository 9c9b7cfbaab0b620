// Stand-in for the host platform: listener of tree node clicks.
package kd.bos.form.control.events;

public interface TreeNodeClickListener extends java.util.EventListener {
    default void treeNodeClick(TreeNodeEvent evt) {
    }

    default void treeNodeDoubleClick(TreeNodeEvent evt) {
    }
}
