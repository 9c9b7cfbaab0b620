// Stand-in for the host platform: RowClickEventListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface RowClickEventListener {
}
