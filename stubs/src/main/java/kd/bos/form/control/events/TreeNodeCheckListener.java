// Stand-in for the host platform: listener of tree node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener extends java.util.EventListener {
    default void treeNodeCheck(TreeNodeCheckEvent evt) {
    }
}
