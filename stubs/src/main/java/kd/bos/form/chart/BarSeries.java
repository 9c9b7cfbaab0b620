// Stand-in for the host platform: bar series of a chart.
package kd.bos.form.chart;

public class BarSeries extends Series {
    public BarSeries(String name) {
        super(name, ChartType.bar);
    }

    public void setBarWidth(String width) {
        props.put("barWidth", width);
    }

    public void setStack(String stack) {
        props.put("stack", stack);
    }
}
