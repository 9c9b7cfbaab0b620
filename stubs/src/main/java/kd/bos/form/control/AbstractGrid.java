// Stand-in for the host platform: AbstractGrid, skeleton (grp4).
package kd.bos.form.control;

public class AbstractGrid {
}
