// Stand-in for the host platform: ConfirmCallBackListener, skeleton (grp3).
package kd.bos.form;

public interface ConfirmCallBackListener {
}
