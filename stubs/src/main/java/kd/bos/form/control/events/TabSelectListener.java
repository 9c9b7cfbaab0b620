// Stand-in for the host platform: TabSelectListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface TabSelectListener {
}
