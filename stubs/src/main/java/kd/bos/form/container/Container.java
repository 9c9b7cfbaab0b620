// Stand-in for the host platform: container control holding child controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    protected final List<Control> items = new ArrayList<>();

    public Container() {
    }

    public Container(String key) {
        super(key);
    }

    public List<Control> getItems() {
        return items;
    }

    /** Controls created at run time from their metadata maps (kept). */
    protected final List<java.util.Map<String, Object>> addedControls = new ArrayList<>();

    public void addControls(List<java.util.Map<String, Object>> controls) {
        addedControls.addAll(controls);
    }

    public List<java.util.Map<String, Object>> getAddedControls() {
        return addedControls;
    }

    /** Driver: put a child control in this container (returns it). */
    public <T extends Control> T addItem(T item) {
        if (item.getView() == null) {
            item.setView(getView());
        }
        items.add(item);
        return item;
    }
}
