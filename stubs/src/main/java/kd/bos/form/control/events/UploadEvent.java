// Stand-in for the host platform: file upload/remove event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {
    private final String callbackKey;
    private final Object[] urls;
    private final Object[] names;
    private boolean cancel;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        this(source, urls, null, callbackKey);
    }

    public UploadEvent(Object source, Object[] urls, Object[] names, String callbackKey) {
        super(source);
        this.urls = urls;
        this.names = names;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public Object[] getNames() {
        return names;
    }

    public String getCallbackKey() {
        return callbackKey;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
