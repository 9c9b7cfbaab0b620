// Stand-in for the host platform: ToolbarAp, skeleton (grp6).
package kd.bos.metadata.form.control;

public class ToolbarAp {
}
