// Stand-in for the host platform: FilterGrid, skeleton (grp4).
package kd.bos.form.control;

public class FilterGrid {
}
