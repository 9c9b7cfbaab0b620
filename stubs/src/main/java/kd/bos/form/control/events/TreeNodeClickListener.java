// Stand-in for the host platform: TreeNodeClickListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
}
