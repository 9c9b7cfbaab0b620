// Stand-in for the host platform: combo field editor (items kept).
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public ComboEdit() {
    }

    public ComboEdit(String key) {
        super(key);
    }

    public void setComboItems(List<ComboItem> items) {
        comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("setComboItems " + key + " " + comboItems);
        }
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }
}
