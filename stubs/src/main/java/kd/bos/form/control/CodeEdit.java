// Stand-in for the host platform: code editor control (text kept).
package kd.bos.form.control;

public class CodeEdit extends Control {
    private String text;

    public CodeEdit() {
    }

    public CodeEdit(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("setText " + key + ": " + text);
        }
    }

    public String getText() {
        return text;
    }
}
