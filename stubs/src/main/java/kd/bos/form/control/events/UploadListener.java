// Stand-in for the host platform: UploadListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface UploadListener {
}
