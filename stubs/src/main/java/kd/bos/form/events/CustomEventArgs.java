// Stand-in for the host platform: a custom event from a control (key, event name, event args).
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {
    private String key;
    private String eventName;
    private String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
