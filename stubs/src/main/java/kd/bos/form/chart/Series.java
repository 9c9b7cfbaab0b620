// Stand-in for the host platform: base of chart series (name, type, data and properties).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Series {
    protected String name;
    protected ChartType type;
    protected final List<Object> data = new ArrayList<>();
    protected final Map<String, Object> props = new LinkedHashMap<>();

    public Series(String name, ChartType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ChartType getType() {
        return type;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public void setData(Number[] values) {
        data.clear();
        if (values != null) {
            data.addAll(Arrays.asList(values));
        }
    }

    public void setData(ItemValue[] values) {
        data.clear();
        if (values != null) {
            data.addAll(Arrays.asList(values));
        }
    }

    public List<Object> getData() {
        return data;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public void setLabel(Label label) {
        props.put("label", label);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public void setAnimationDuration(int ms) {
        props.put("animationDuration", ms);
    }

    @Override
    public String toString() {
        return type + " " + name + " " + data;
    }
}
