// Stand-in for the host platform: label control (text and style kept).
package kd.bos.form.control;

public class Label extends Control {
    private String text;
    private String color;

    public Label() {
    }

    public Label(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
        if (view instanceof stubs.host.FormView) {
            ((stubs.host.FormView) view).record("setText " + key + " " + text);
        }
    }

    public String getText() {
        return text;
    }

    public void setForeColor(String color) {
        this.color = color;
    }

    public String getForeColor() {
        return color;
    }
}
