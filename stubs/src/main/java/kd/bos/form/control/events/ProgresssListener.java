// Stand-in for the host platform: ProgresssListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface ProgresssListener {
}
