// Stand-in for the host platform: listener of entry grid row clicks.
package kd.bos.form.control.events;

public interface RowClickEventListener extends java.util.EventListener {
    default void entryRowClick(RowClickEvent evt) {
    }

    default void entryRowDoubleClick(RowClickEvent evt) {
    }
}
