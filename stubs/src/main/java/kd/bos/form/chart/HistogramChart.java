// Stand-in for the host platform: HistogramChart, skeleton (grp4).
package kd.bos.form.chart;

public class HistogramChart {
}
