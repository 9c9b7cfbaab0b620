// Stand-in for the host platform: BeforeItemClickEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class BeforeItemClickEvent {
}
