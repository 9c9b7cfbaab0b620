// Stand-in for the host platform: toolbar control.
package kd.bos.form.control;

public class Toolbar extends Control {
    public Toolbar() {
    }

    public Toolbar(String key) {
        super(key);
    }

    public void itemClick(String itemKey, String operationKey) {
        fireItemClick(itemKey, operationKey);
    }
}
