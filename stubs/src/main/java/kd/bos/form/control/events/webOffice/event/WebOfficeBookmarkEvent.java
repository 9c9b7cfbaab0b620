// Stand-in for the host platform: all bookmarks of the office document.
package kd.bos.form.control.events.webOffice.event;

import java.util.EventObject;
import java.util.List;

public class WebOfficeBookmarkEvent extends EventObject {
    private final List<String> bookmarks;

    public WebOfficeBookmarkEvent(Object source, List<String> bookmarks) {
        super(source);
        this.bookmarks = bookmarks;
    }

    public List<String> getBookmarks() {
        return bookmarks;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
