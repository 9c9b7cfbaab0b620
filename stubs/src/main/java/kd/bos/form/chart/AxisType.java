// Stand-in for the host platform: chart axis type.
package kd.bos.form.chart;

public enum AxisType {
    category, value, time, log
}
