// Stand-in for the host platform: PieSeries, skeleton (grp4).
package kd.bos.form.chart;

public class PieSeries {
}
