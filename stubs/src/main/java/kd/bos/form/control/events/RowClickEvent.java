// Stand-in for the host platform: RowClickEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class RowClickEvent {
}
