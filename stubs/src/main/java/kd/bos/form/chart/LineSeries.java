// Stand-in for the host platform: line series of a chart.
package kd.bos.form.chart;

public class LineSeries extends Series {
    public LineSeries(String name) {
        super(name, ChartType.line);
    }

    public void setItemColor(String color) {
        props.put("itemColor", color);
    }

    public void setSmooth(boolean smooth) {
        props.put("smooth", smooth);
    }
}
