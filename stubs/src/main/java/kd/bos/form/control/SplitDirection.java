// Stand-in for the host platform: SplitDirection, skeleton (grp4).
package kd.bos.form.control;

public class SplitDirection {
}
