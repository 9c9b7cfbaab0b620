// Stand-in for the host platform: text field editor; its button click fires to button-click listeners.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private final List<ClickListener> buttonListeners = new ArrayList<>();

    public TextEdit() {
    }

    public TextEdit(String key) {
        super(key);
    }

    public void addButtonClickListener(ClickListener l) {
        buttonListeners.add(l);
    }

    /** Driver: the user clicks the field's button. */
    public void clickButton() {
        EventObject evt = new EventObject(this);
        for (ClickListener l : new ArrayList<>(buttonListeners)) {
            l.click(evt);
        }
    }
}
