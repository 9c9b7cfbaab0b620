// Stand-in for the host platform: custom (front-end) control; the data sent to it is kept.
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
    private final List<Object> sent = new ArrayList<>();

    public CustomControl() {
    }

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        sent.add(data);
    }

    public List<Object> getSent() {
        return sent;
    }
}
