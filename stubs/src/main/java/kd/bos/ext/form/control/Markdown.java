// Stand-in for the host platform: markdown viewer control (text kept).
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
    private String text;

    public Markdown() {
    }

    public Markdown(String key) {
        super(key);
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
