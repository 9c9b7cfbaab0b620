// Stand-in for the host platform: attachment panel: attachments kept as maps; fires upload/remove/opera-click to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.AttachmentOperaClickEvent;
import kd.bos.form.control.events.AttachmentOperaClickListener;
import kd.bos.form.control.events.BeforeAttachmentRemoveEvent;
import kd.bos.form.control.events.BeforeAttachmentRemoveListener;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();
    private final List<UploadListener> uploadListeners = new ArrayList<>();
    private final List<BeforeAttachmentRemoveListener> removeListeners = new ArrayList<>();
    private final List<AttachmentOperaClickListener> operaListeners = new ArrayList<>();
    private final List<AttachBtnOption> operaBtns = new ArrayList<>();

    public AttachmentPanel() {
    }

    public AttachmentPanel(String key) {
        super(key);
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }

    public void upload(List<Map<String, Object>> list) {
        attachments.addAll(list);
    }

    public void remove(Map<String, Object> attachment) {
        attachments.remove(attachment);
    }

    public void addUploadListener(UploadListener l) {
        uploadListeners.add(l);
    }

    public void addBeforeRemoveListener(BeforeAttachmentRemoveListener l) {
        removeListeners.add(l);
    }

    public void addOperaClickListener(AttachmentOperaClickListener l) {
        operaListeners.add(l);
    }

    public void addAttachOperaBtn(List<AttachBtnOption> btns) {
        operaBtns.addAll(btns);
    }

    public List<AttachBtnOption> getOperaBtns() {
        return operaBtns;
    }

    /** Driver: the user uploads a file (name, url); fires upload then afterUpload. */
    public Map<String, Object> uploadFile(String name, String url) {
        Map<String, Object> a = new HashMap<>();
        a.put("uid", "att" + (attachments.size() + 1));
        a.put("name", name);
        a.put("url", url);
        a.put("createdate", System.currentTimeMillis());
        kd.bos.dataentity.entity.DynamicObject user = kd.bos.servicehelper.user.UserServiceHelper.getCurrentUser("name");
        a.put("creator", java.util.Collections.singletonMap("zh_CN", user.getString("name")));
        UploadEvent evt = new UploadEvent(this, new Object[] {a}, new Object[] {name}, key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(evt);
        }
        if (evt.isCancel()) {
            return null;
        }
        attachments.add(a);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterUpload(evt);
        }
        return a;
    }

    /** Driver: the user uploads a file with this text: it goes to the temp file cache, then into the panel. */
    public Map<String, Object> uploadTempFile(String name, String text) {
        String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, text.getBytes(java.nio.charset.StandardCharsets.UTF_8), 7200);
        return uploadFile(name, url);
    }

    /** Driver: the user removes an attachment; returns the refusal message or null when removed. */
    public String removeFile(int index) {
        Map<String, Object> a = attachments.get(index);
        BeforeAttachmentRemoveEvent before = new BeforeAttachmentRemoveEvent(this, a);
        for (BeforeAttachmentRemoveListener l : new ArrayList<>(removeListeners)) {
            l.beforeAttachmentRemove(before);
            if (before.isCancel()) {
                return before.getMsg() == null ? "" : before.getMsg();
            }
        }
        attachments.remove(index);
        UploadEvent evt = new UploadEvent(this, new Object[] {a.get("url")}, new Object[] {a.get("name")}, key);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.afterRemove(evt);
        }
        return null;
    }

    /** Driver: the user clicks an operation button on an attachment. */
    public void clickOpera(String operaKey, int index) {
        AttachmentOperaClickEvent evt = new AttachmentOperaClickEvent(this, operaKey, attachments.get(index));
        for (AttachmentOperaClickListener l : new ArrayList<>(operaListeners)) {
            l.attachmentOperaClick(evt);
        }
    }
}
