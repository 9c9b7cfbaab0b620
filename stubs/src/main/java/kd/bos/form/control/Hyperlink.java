// Stand-in for the host platform: Hyperlink, skeleton (grp4).
package kd.bos.form.control;

public class Hyperlink {
}
