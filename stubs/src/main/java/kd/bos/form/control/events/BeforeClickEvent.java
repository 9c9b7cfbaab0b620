// Stand-in for the host platform: BeforeClickEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class BeforeClickEvent {
}
