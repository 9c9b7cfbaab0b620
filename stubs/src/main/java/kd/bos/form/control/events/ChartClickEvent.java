// Stand-in for the host platform: ChartClickEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class ChartClickEvent {
}
