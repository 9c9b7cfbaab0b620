// Stand-in for the host platform: pie series of a chart.
package kd.bos.form.chart;

public class PieSeries extends Series {
    public PieSeries(String name) {
        super(name, ChartType.pie);
    }

    public void setCenter(String x, String y) {
        props.put("center", new Object[] {x, y});
    }

    public void setCenter(Object[] center) {
        props.put("center", center);
    }

    public void setRadius(String radius) {
        props.put("radius", radius);
    }

    public void setRadius(String inner, String outer) {
        props.put("radius", new Object[] {inner, outer});
    }

    public void setRadius(Object[] radius) {
        props.put("radius", radius);
    }
}
