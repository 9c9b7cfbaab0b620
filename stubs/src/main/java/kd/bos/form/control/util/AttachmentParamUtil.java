// Stand-in for the host platform: AttachmentParamUtil, skeleton (grp4).
package kd.bos.form.control.util;

public class AttachmentParamUtil {
}
