// Stand-in for the host platform: TreeNodeCheckListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
}
