// Stand-in for the host platform: office document closed event.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeAfterClosedEvent extends EventObject {
    public WebOfficeAfterClosedEvent(Object source) {
        super(source);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
