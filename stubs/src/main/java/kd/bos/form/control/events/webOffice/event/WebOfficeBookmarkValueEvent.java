// Stand-in for the host platform: text of one bookmark of the office document.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;

public class WebOfficeBookmarkValueEvent extends EventObject {
    private final String bookmark;
    private final String value;

    public WebOfficeBookmarkValueEvent(Object source, String bookmark, String value) {
        super(source);
        this.bookmark = bookmark;
        this.value = value;
    }

    public String getBookmark() {
        return bookmark;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
