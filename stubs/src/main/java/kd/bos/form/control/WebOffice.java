// Stand-in for the host platform: office document control: the document's bookmarks and every call are kept; fires data/close/upload events to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.control.events.webOffice.WebOfficeCloseListener;
import kd.bos.form.control.events.webOffice.WebOfficeDataListener;
import kd.bos.form.control.events.webOffice.event.WebOfficeAfterClosedEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeBookmarkValueEvent;
import kd.bos.form.control.events.webOffice.event.WebOfficeOpenStatusEvent;
import kd.bos.form.control.model.WebOfficeMark;

public class WebOffice extends Control {
    private final List<WebOfficeDataListener> dataListeners = new ArrayList<>();
    private final List<WebOfficeCloseListener> closeListeners = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    /** Bookmark name -> text of the open document. */
    private final Map<String, String> bookmarks = new LinkedHashMap<>();
    /** Every call made on the control, e.g. "open(url)". */
    private final List<String> calls = new ArrayList<>();
    private String url;
    private String caption;
    private boolean opened;

    public WebOffice() {
    }

    public WebOffice(String key) {
        super(key);
    }

    public void addDataListener(WebOfficeDataListener l) {
        dataListeners.add(l);
    }

    public void addCloseListener(WebOfficeCloseListener l) {
        closeListeners.add(l);
    }

    public void addUploadListener(UploadListener l) {
        uploadListeners.add(l);
    }

    public void open(String url) {
        this.url = url;
        opened = true;
        calls.add("open(" + url + ")");
    }

    public void openAll(String url, String param) {
        this.url = url;
        opened = true;
        calls.add("openAll(" + url + ", " + param + ")");
    }

    public void setCaption(String caption) {
        this.caption = caption;
        calls.add("setCaption(" + caption + ")");
    }

    public String getCaption() {
        return caption;
    }

    public String getUrl() {
        return url;
    }

    public void save(String fileName) {
        calls.add("save(" + fileName + ")");
    }

    public void limitDoc(String password) {
        calls.add("limitDoc");
    }

    public void unLimitDoc(String password) {
        calls.add("unLimitDoc");
    }

    public void locateMark(String mark) {
        calls.add("locateMark(" + mark + ")");
    }

    public void modifyMarks(List<WebOfficeMark> marks) {
        for (WebOfficeMark m : marks) {
            bookmarks.put(m.getField(), m.getValue());
        }
        calls.add("modifyMarks(" + marks + ")");
    }

    public void addTableRows(String mark, String[][] rows) {
        StringBuilder sb = new StringBuilder();
        for (String[] r : rows) {
            sb.append(Arrays.toString(r));
        }
        calls.add("addTableRows(" + mark + ", " + sb + ")");
    }

    public void insertPictures(List<?> pictures) {
        calls.add("insertPictures(" + pictures + ")");
    }

    /** Asks the document for its bookmarks: fires onGetAllBookmarks with them. */
    public void getAllBookmarks() {
        calls.add("getAllBookmarks");
        WebOfficeBookmarkEvent evt = new WebOfficeBookmarkEvent(this, new ArrayList<>(bookmarks.keySet()));
        for (WebOfficeDataListener l : new ArrayList<>(dataListeners)) {
            l.onGetAllBookmarks(evt);
        }
    }

    /** Asks the document for its open status: fires onSendOpenStatus. */
    public void sendOpenStatus() {
        calls.add("sendOpenStatus");
        WebOfficeOpenStatusEvent evt = new WebOfficeOpenStatusEvent(this, opened);
        for (WebOfficeDataListener l : new ArrayList<>(dataListeners)) {
            l.onSendOpenStatus(evt);
        }
    }

    /** Driver: the document holds these bookmarks. */
    public void setBookmark(String name, String text) {
        bookmarks.put(name, text);
    }

    public Map<String, String> getBookmarks() {
        return bookmarks;
    }

    public List<String> getCalls() {
        return calls;
    }

    /** Driver: the document sends the text of a bookmark. */
    public void sendBookmarkText(String name) {
        WebOfficeBookmarkValueEvent evt = new WebOfficeBookmarkValueEvent(this, name, bookmarks.get(name));
        for (WebOfficeDataListener l : new ArrayList<>(dataListeners)) {
            l.onGetTextByBookmark(evt);
        }
    }

    /** Driver: the saved document is uploaded (fires upload and afterUpload). */
    public void uploadSaved(String url, String name) {
        UploadEvent evt = new UploadEvent(this, new Object[] {url}, new Object[] {name}, key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
    }

    /** Driver: the document window is closed. */
    public void close() {
        opened = false;
        WebOfficeAfterClosedEvent evt = new WebOfficeAfterClosedEvent(this);
        for (WebOfficeCloseListener l : new ArrayList<>(closeListeners)) {
            l.afterClosed(evt);
        }
    }
}
