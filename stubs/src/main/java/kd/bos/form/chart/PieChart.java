// Stand-in for the host platform: PieChart control.
package kd.bos.form.chart;

public class PieChart extends Chart {
    public PieChart() {
    }

    public PieChart(String key) {
        super(key);
    }

    public PieSeries createSeries(String name) {
        return add(new PieSeries(name));
    }
}
