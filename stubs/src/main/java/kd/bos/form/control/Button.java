// Stand-in for the host platform: button control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.UploadListener;

public class Button extends Control {
    protected List<UploadListener> uploadListeners = new ArrayList<>();

    public Button() {
    }

    public Button(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    public List<UploadListener> getUploadListeners() {
        return uploadListeners;
    }

    public void click() {
        fireClick();
    }

    /** Driver: the user uploads files with this button (UploadEvent with the button's key as callback key). */
    public void upload(Object[] urls, Object[] names) {
        kd.bos.form.control.events.UploadEvent e = new kd.bos.form.control.events.UploadEvent(this, urls, names, getKey());
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(e);
        }
    }
}
