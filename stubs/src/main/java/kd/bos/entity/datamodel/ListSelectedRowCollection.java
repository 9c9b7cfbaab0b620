// Stand-in for the host platform: selected list rows.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    public ListSelectedRowCollection() {
    }

    public ListSelectedRowCollection(Collection<ListSelectedRow> rows) {
        super(rows);
    }

    public Object[] getPrimaryKeyValues() {
        java.util.LinkedHashSet<Object> keys = new java.util.LinkedHashSet<>();
        for (ListSelectedRow r : this) {
            keys.add(r.getPrimaryKeyValue());
        }
        return keys.toArray();
    }

    public Object[] getEntryPrimaryKeyValues() {
        Object[] keys = new Object[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getEntryPrimaryKeyValue();
        }
        return keys;
    }

    /** One map per row: row key -> entry primary key (the bill's primary key when there is no entry key). */
    public List<Map<Object, Object>> getPKEntryIdValues() {
        List<Map<Object, Object>> values = new ArrayList<>();
        for (ListSelectedRow r : this) {
            Map<Object, Object> m = new LinkedHashMap<>();
            m.put(r.getRowKey(), r.getEntryPrimaryKeyValue() != null ? r.getEntryPrimaryKeyValue() : r.getPrimaryKeyValue());
            values.add(m);
        }
        return values;
    }

    public int[] getRowKeys() {
        int[] keys = new int[size()];
        for (int i = 0; i < size(); i++) {
            keys[i] = get(i).getRowKey();
        }
        return keys;
    }
}
