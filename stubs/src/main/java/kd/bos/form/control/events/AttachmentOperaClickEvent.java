// Stand-in for the host platform: AttachmentOperaClickEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class AttachmentOperaClickEvent {
}
