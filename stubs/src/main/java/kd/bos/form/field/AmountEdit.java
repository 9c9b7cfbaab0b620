// Stand-in for the host platform: amount field editor.
package kd.bos.form.field;

public class AmountEdit extends FieldEdit {
    public AmountEdit() {
    }

    public AmountEdit(String key) {
        super(key);
    }
}
