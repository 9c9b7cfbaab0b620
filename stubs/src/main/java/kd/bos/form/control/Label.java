// Stand-in for the host platform: Label, skeleton (grp4).
package kd.bos.form.control;

public class Label {
}
