// Stand-in for the host platform: EntryData, skeleton (grp4).
package kd.bos.form.control;

public class EntryData {
}
