// Stand-in for the host platform: chart series type.
package kd.bos.form.chart;

public enum ChartType {
    bar, line, pie, scatter
}
