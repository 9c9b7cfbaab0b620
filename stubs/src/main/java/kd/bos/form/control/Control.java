// Stand-in for the host platform: Control, skeleton (grp4).
package kd.bos.form.control;

public class Control {
}
