// Stand-in for the host platform: HistogramChart control.
package kd.bos.form.chart;

public class HistogramChart extends Chart {
    public HistogramChart() {
    }

    public HistogramChart(String key) {
        super(key);
    }

    public BarSeries createSeries(String name) {
        return add(new BarSeries(name));
    }
}
