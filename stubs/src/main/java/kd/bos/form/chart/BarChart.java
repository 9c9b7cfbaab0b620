// Stand-in for the host platform: BarChart, skeleton (grp4).
package kd.bos.form.chart;

public class BarChart {
}
