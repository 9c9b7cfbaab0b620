// Stand-in for the host platform: listener asked for the children of a tree node.
package kd.bos.form.control.events;

public interface TreeNodeQueryListener extends java.util.EventListener {
    default void queryTreeNodeChildren(TreeNodeEvent evt) {
    }
}
