// Stand-in for the host platform: all check boxes of the office document.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

public class WebOfficeCheckboxEvent extends EventObject {
    private final List<String> checkBoxes;

    public WebOfficeCheckboxEvent(Object source, List<String> checkBoxes) {
        super(source);
        this.checkBoxes = checkBoxes;
    }

    public List<String> getCheckBoxes() {
        return checkBoxes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
