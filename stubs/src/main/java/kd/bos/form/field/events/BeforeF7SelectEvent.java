// Stand-in for the host platform: BeforeF7SelectEvent, skeleton (grp4).
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
