// Stand-in for the host platform: TabSelectEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class TabSelectEvent {
}
