// Stand-in for the host platform: AttachmentPanelAp, skeleton (grp6).
package kd.bos.metadata.form.control;

public class AttachmentPanelAp {
}
