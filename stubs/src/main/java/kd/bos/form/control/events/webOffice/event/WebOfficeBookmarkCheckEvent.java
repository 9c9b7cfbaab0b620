// Stand-in for the host platform: bookmark check result of the office document.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkCheckEvent extends EventObject {
    private final boolean result;

    public WebOfficeBookmarkCheckEvent(Object source, boolean result) {
        super(source);
        this.result = result;
    }

    public boolean isResult() {
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
