// Stand-in for the host platform: values for a batch of new entry rows (field, value, row).
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TableValueSetter {
    private final List<Map<String, Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
    }

    public void set(String field, Object value, int row) {
        while (rows.size() <= row) {
            rows.add(new LinkedHashMap<>());
        }
        rows.get(row).put(field, value);
    }

    /**
     * Unlike the platform, this drops the given values.
     */
    public void addRow(Object... values) {
        rows.add(new LinkedHashMap<>());
    }

    public int getCount() {
        return rows.size();
    }

    public List<Map<String, Object>> getRows() {
        return rows;
    }
}
