// Stand-in for the host platform: AfterBindingDataEvent, skeleton (grp4).
package kd.bos.form.field.events;

public class AfterBindingDataEvent {
}
