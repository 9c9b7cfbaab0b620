// Stand-in for the host platform: BeforeAttachmentRemoveEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class BeforeAttachmentRemoveEvent {
}
