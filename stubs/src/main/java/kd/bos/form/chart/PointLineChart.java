// Stand-in for the host platform: PointLineChart control.
package kd.bos.form.chart;

public class PointLineChart extends Chart {
    public PointLineChart() {
    }

    public PointLineChart(String key) {
        super(key);
    }

    public LineSeries createSeries(String name) {
        return add(new LineSeries(name));
    }
}
