// Stand-in for the host platform: TreeNodeEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class TreeNodeEvent {
}
