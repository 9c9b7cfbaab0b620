// Stand-in for the host platform: CustomControl, skeleton (grp4).
package kd.bos.ext.form.control;

public class CustomControl {
}
