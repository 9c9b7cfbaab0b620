// Stand-in for the host platform: listener of the office document control closing.
package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeAfterClosedEvent;

public interface WebOfficeCloseListener extends java.util.EventListener {
    default void afterClosed(WebOfficeAfterClosedEvent evt) {
    }
}
