// Stand-in for the host platform: multi-select basedata field editor.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
    public MulBasedataEdit() {
    }

    public MulBasedataEdit(String key) {
        super(key);
    }
}
