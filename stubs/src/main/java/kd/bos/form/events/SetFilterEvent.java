// Stand-in for the host platform: SetFilterEvent, skeleton (grp3).
package kd.bos.form.events;

public class SetFilterEvent {
}
