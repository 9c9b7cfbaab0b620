// Stand-in for the host platform: ClickListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface ClickListener {
}
