// Stand-in for the host platform: ItemClickListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface ItemClickListener {
}
