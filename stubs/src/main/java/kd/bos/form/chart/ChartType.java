// Stand-in for the host platform: ChartType, skeleton (grp4).
package kd.bos.form.chart;

public class ChartType {
}
