// Stand-in for the host platform: IFormView, skeleton (grp3).
package kd.bos.form;

public interface IFormView {
}
