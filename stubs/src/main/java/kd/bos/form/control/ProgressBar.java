// Stand-in for the host platform: ProgressBar, skeleton (grp4).
package kd.bos.form.control;

public class ProgressBar {
}
