// Stand-in for the host platform: document changed check result.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeDocChangeEvent extends EventObject {
    private final boolean changed;

    public WebOfficeDocChangeEvent(Object source, boolean changed) {
        super(source);
        this.changed = changed;
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
