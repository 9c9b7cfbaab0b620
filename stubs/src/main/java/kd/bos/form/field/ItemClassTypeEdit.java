// Stand-in for the host platform: item-class type field editor (a combo of entity types).
package kd.bos.form.field;

public class ItemClassTypeEdit extends ComboEdit {
    public ItemClassTypeEdit() {
    }

    public ItemClassTypeEdit(String key) {
        super(key);
    }
}
