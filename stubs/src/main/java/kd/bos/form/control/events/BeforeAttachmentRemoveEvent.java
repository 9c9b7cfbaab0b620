// Stand-in for the host platform: cancellable event before an attachment is removed.
package kd.bos.form.control.events;

import java.util.EventObject;
import java.util.Map;

public class BeforeAttachmentRemoveEvent extends EventObject {
    private final Map<String, Object> attachemnt;
    private boolean cancel;
    private String msg;

    public BeforeAttachmentRemoveEvent(Object source, Map<String, Object> attachemnt) {
        super(source);
        this.attachemnt = attachemnt;
    }

    public Map<String, Object> getAttachemnt() {
        return attachemnt;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
