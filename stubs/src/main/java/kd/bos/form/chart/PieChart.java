// Stand-in for the host platform: PieChart, skeleton (grp4).
package kd.bos.form.chart;

public class PieChart {
}
