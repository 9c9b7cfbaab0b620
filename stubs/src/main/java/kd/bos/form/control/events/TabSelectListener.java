// Stand-in for the host platform: listener of tab selection.
package kd.bos.form.control.events;

public interface TabSelectListener extends java.util.EventListener {
    default void tabSelected(TabSelectEvent evt) {
    }
}
