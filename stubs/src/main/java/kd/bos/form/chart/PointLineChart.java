// Stand-in for the host platform: PointLineChart, skeleton (grp4).
package kd.bos.form.chart;

public class PointLineChart {
}
