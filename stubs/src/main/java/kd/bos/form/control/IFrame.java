// Stand-in for the host platform: IFrame, skeleton (grp4).
package kd.bos.form.control;

public interface IFrame {
}
