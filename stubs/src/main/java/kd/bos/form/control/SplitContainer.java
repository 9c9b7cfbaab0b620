// Stand-in for the host platform: SplitContainer, skeleton (grp4).
package kd.bos.form.control;

public class SplitContainer {
}
