// Stand-in for the host platform: AxisType, skeleton (grp4).
package kd.bos.form.chart;

public class AxisType {
}
