// Stand-in for the host platform: AttachBtnOption, skeleton (grp4).
package kd.bos.form.control;

public class AttachBtnOption {
}
