// Stand-in for the host platform: base of chart controls: axes, series and properties kept so they can be read back.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ChartClickEvent;

public class Chart extends Control {
    protected final List<Series> series = new ArrayList<>();
    protected final List<Axis> xAxes = new ArrayList<>();
    protected final List<Axis> yAxes = new ArrayList<>();
    protected final Map<String, Object> props = new LinkedHashMap<>();
    protected int refreshCount;
    private int sentX;
    private int sentSeries;

    public Chart() {
    }

    public Chart(String key) {
        super(key);
    }

    public void setName(kd.bos.dataentity.entity.LocaleString name) {
        props.put("name", name);
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        xAxes.add(a);
        return a;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis a = new Axis(name, type);
        yAxes.add(a);
        return a;
    }

    protected <S extends Series> S add(S s) {
        series.add(s);
        return s;
    }

    public BarSeries createBarSeries(String name) {
        return add(new BarSeries(name));
    }

    public LineSeries createLineSeries(String name) {
        return add(new LineSeries(name));
    }

    public PieSeries createPieSeries(String name) {
        return add(new PieSeries(name));
    }

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
        sentX = 0;
        sentSeries = 0;
    }

    public void clearGraphic() {
        props.remove("graphic");
    }

    public void refresh() {
        refreshCount++;
        if (view instanceof stubs.host.FormView) {
            // 每次刷新送到前端的是本次请求画的坐标轴和系列
            ((stubs.host.FormView) view).record("chart " + key + ": x "
                    + (xAxes.size() > sentX ? xAxes.get(xAxes.size() - 1).getCategorys() : "[]")
                    + " series " + series.subList(Math.min(sentSeries, series.size()), series.size()));
        }
        sentX = xAxes.size();
        sentSeries = series.size();
    }

    public void setMargin(Position position, String value) {
        props.put("margin." + position, value);
    }

    public void setShowLegend(boolean show) {
        props.put("legend.show", show);
    }

    public void setShowTitle(boolean show) {
        props.put("title.show", show);
    }

    public void setShowTooltip(boolean show) {
        props.put("tooltip.show", show);
    }

    public void setLegendVertical(boolean vertical) {
        props.put("legend.vertical", vertical);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legend.align", x + "," + y);
    }

    public void setLegendPropValue(String key, Object value) {
        props.put("legend." + key, value);
    }

    public void setTitlePropValue(String key, Object value) {
        props.put("title." + key, value);
    }

    public void addProperty(String key, Object value) {
        props.put(key, value);
    }

    public void setMerge(boolean merge) {
        props.put("merge", merge);
    }

    public void setDraggable(boolean draggable) {
        props.put("draggable", draggable);
    }

    public void addTooltip(String key, String value) {
        props.put("tooltip." + key, value);
    }

    public void addFuncPath(List<Object> path) {
        props.put("funcPath", path);
    }

    public List<Series> getSeries() {
        return series;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** Driver: a click on a chart item named name fires click(ChartClickEvent) to the click listeners. */
    public void fireChartClick(String seriesName, String name, Object value) {
        ChartClickEvent evt = new ChartClickEvent(this, seriesName, name, value);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }
}
