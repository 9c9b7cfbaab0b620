// Stand-in for the host platform: builder of row back colours for a grid; the built style is kept.
package kd.bos.form.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IClientViewProxy;

public class ListRowStyleBuilder {
    /** Every style applied: control key -> (row -> back colour). */
    private static final List<Map<String, Object>> APPLIED = new ArrayList<>();
    private int[] rows = new int[0];
    private String backColor;
    private String foreColor;
    private final Map<Integer, String> styles = new LinkedHashMap<>();

    public ListRowStyleBuilder setRows(int[] rows) {
        this.rows = rows == null ? new int[0] : rows.clone();
        return this;
    }

    public ListRowStyleBuilder setBackColor(String color) {
        this.backColor = color;
        return this;
    }

    public ListRowStyleBuilder setForeColor(String color) {
        this.foreColor = color;
        return this;
    }

    public ListRowStyleBuilder buildStyle() {
        for (int r : rows) {
            styles.put(r, foreColor == null ? backColor : backColor + "/" + foreColor);
        }
        return this;
    }

    public ListRowStyleBuilder build() {
        return this;
    }

    public Map<Integer, String> getStyles() {
        return styles;
    }

    /** Sends the row styles to the grid: recorded on the view's client proxy (and kept here). */
    public void invokeControlMethod(IClientViewProxy proxy, String controlKey) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("control", controlKey);
        m.put("rows", new LinkedHashMap<>(styles));
        APPLIED.add(m);
        if (proxy != null) {
            proxy.invokeControlMethod(controlKey, "setRowBackcolor", new LinkedHashMap<>(styles));
        }
    }

    public static List<Map<String, Object>> getApplied() {
        return APPLIED;
    }
}
