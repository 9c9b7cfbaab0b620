// Stand-in for the host platform: RateEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class RateEvent {
}
