// Stand-in for the host platform: chart axis (name, type, categories and properties).
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Axis {
    private String name;
    private AxisType type;
    private final List<String> categorys = new ArrayList<>();
    private final Map<String, Object> props = new LinkedHashMap<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AxisType getType() {
        return type;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys.clear();
        if (categorys != null) {
            this.categorys.addAll(categorys);
        }
    }

    public void setCategorys(String[] categorys) {
        setCategorys(categorys == null ? null : Arrays.asList(categorys));
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setPropValue(String key, Object value) {
        props.put(key, value);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    @Override
    public String toString() {
        return "Axis(" + name + ", " + type + ", " + categorys + ")";
    }
}
