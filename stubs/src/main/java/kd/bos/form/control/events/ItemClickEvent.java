// Stand-in for the host platform: ItemClickEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class ItemClickEvent {
}
