// Stand-in for the host platform: open status of the office document.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeOpenStatusEvent extends EventObject {
    private final boolean open;

    public WebOfficeOpenStatusEvent(Object source, boolean open) {
        super(source);
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
