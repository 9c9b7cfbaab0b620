// Stand-in for the host platform: one data item of a chart series.
package kd.bos.form.chart;

public class ItemValue {
    private String name;
    private Number value;
    private String color;

    public ItemValue(Number value, String color) {
        this(null, value, color);
    }

    public ItemValue(String name, Number value) {
        this(name, value, null);
    }

    public ItemValue(String name, Number value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Number getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }

    @Override
    public String toString() {
        return (name == null ? "" : name + "=") + value + (color == null ? "" : "(" + color + ")");
    }
}
