// Stand-in for the host platform: EntryGridBindDataEvent, skeleton (grp4).
package kd.bos.form.control.events;

public class EntryGridBindDataEvent {
}
