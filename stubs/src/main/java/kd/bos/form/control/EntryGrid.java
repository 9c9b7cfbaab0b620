// Stand-in for the host platform: EntryGrid, skeleton (grp4).
package kd.bos.form.control;

public class EntryGrid {
}
