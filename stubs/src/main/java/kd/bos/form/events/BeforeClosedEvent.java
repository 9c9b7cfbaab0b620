// Stand-in for the host platform: BeforeClosedEvent, skeleton (grp3).
package kd.bos.form.events;

public class BeforeClosedEvent {
}
