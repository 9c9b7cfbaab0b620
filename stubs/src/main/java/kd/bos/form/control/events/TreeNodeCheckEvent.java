// Stand-in for the host platform: TreeNodeCheckEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class TreeNodeCheckEvent {
}
