// Stand-in for the host platform: EntryGridBindDataListener, skeleton (grp4).
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
