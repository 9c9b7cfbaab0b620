// Stand-in for the host platform: label of a chart series or axis (properties kept in a map).
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

public class Label {
    private final Map<String, Object> props = new LinkedHashMap<>();

    public void setShow(boolean show) {
        props.put("show", show);
    }

    public void setFormatter(String formatter) {
        props.put("formatter", formatter);
    }

    public void setColor(String color) {
        props.put("color", color);
    }

    public void setFontSize(String fontSize) {
        props.put("fontSize", fontSize);
    }

    public void setBackgroundColor(String color) {
        props.put("backgroundColor", color);
    }

    public void setPosition(Position position) {
        props.put("position", position);
    }

    public Map<String, Object> getProps() {
        return props;
    }

    @Override
    public String toString() {
        return props.toString();
    }
}
