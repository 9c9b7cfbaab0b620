// Stand-in for the host platform: Axis, skeleton (grp4).
package kd.bos.form.chart;

public class Axis {
}
