// Stand-in for the host platform: AttachmentPanel, skeleton (grp4).
package kd.bos.form.control;

public class AttachmentPanel {
}
