// Stand-in for the host platform: listener of entry grid data binding.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener extends java.util.EventListener {
    default void entryGridBindData(EntryGridBindDataEvent evt) {
    }
}
