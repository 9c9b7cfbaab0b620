// Stand-in for the host platform: TreeEntryGrid, skeleton (grp4).
package kd.bos.form.control;

public class TreeEntryGrid {
}
