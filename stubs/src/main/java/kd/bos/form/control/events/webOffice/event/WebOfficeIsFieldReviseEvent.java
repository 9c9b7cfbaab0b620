// Stand-in for the host platform: field revised check result.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeIsFieldReviseEvent extends EventObject {
    private final boolean revise;

    public WebOfficeIsFieldReviseEvent(Object source, boolean revise) {
        super(source);
        this.revise = revise;
    }

    public boolean isRevise() {
        return revise;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
