// Stand-in for the host platform: listener of data the office document control sends back.
package kd.bos.form.control.events.webOffice;

import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkCheckEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeCheckboxEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeDocChangeEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeIsFieldReviseEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;

public interface WebOfficeDataListener extends java.util.EventListener {
    default void onGetAllBookmarks(WebOfficeBookmarkEvent evt) {
    }

    default void onGetAllCheckBoxes(WebOfficeCheckboxEvent evt) {
    }

    default void onGetBookmarkCheckResult(WebOfficeBookmarkCheckEvent evt) {
    }

    default void onGetDocChangeCheckResult(WebOfficeDocChangeEvent evt) {
    }

    default void onGetTextByBookmark(WebOfficeBookmarkValueEvent evt) {
    }

    default void onIsFieldRevise(WebOfficeIsFieldReviseEvent evt) {
    }

    default void onSendOpenStatus(WebOfficeOpenStatusEvent evt) {
    }
}
