// Stand-in for the host platform: TreeNodeQueryListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface TreeNodeQueryListener {
}
