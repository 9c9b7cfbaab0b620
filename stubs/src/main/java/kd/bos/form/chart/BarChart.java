// Stand-in for the host platform: BarChart control.
package kd.bos.form.chart;

public class BarChart extends Chart {
    public BarChart() {
    }

    public BarChart(String key) {
        super(key);
    }

    public BarSeries createSeries(String name) {
        return add(new BarSeries(name));
    }
}
