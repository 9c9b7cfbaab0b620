// Stand-in for the host platform: BeforeAttachmentRemoveListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface BeforeAttachmentRemoveListener {
}
