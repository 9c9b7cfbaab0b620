// Stand-in for the host platform: listener of toolbar/menu item clicks.
package kd.bos.form.control.events;

public interface ItemClickListener extends java.util.EventListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
