// Stand-in for the host platform: rate control value event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class RateEvent extends EventObject {
    private final Object value;

    public RateEvent(Object source, Object value) {
        super(source);
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
