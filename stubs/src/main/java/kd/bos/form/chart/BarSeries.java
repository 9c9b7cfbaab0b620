// Stand-in for the host platform: BarSeries, skeleton (grp4).
package kd.bos.form.chart;

public class BarSeries {
}
