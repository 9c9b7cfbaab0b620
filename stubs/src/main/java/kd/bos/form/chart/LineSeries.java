// Stand-in for the host platform: LineSeries, skeleton (grp4).
package kd.bos.form.chart;

public class LineSeries {
}
