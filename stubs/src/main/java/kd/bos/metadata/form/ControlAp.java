// Stand-in for the host platform: ControlAp, skeleton (grp6).
package kd.bos.metadata.form;

public class ControlAp {
}
