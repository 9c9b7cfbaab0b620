// Stand-in for the host platform: AttachmentOperaClickListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface AttachmentOperaClickListener {
}
