// Stand-in for the host platform: Button, skeleton (grp4).
package kd.bos.form.control;

public class Button {
}
