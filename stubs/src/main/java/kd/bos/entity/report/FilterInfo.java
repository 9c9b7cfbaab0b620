// Stand-in for the host platform: the filter values of a report query, by property name.
package kd.bos.entity.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class FilterInfo {
    private List<FilterItemInfo> filterItems = new ArrayList<>();

    public List<FilterItemInfo> getFilterItems() {
        return filterItems;
    }

    public void setFilterItems(List<FilterItemInfo> items) {
        filterItems = items == null ? new ArrayList<>() : items;
    }

    /** Adds the value, replacing an earlier one of the same property. */
    public void addFilterItem(String propName, Object value) {
        FilterItemInfo old = getFilterItem(propName);
        if (old != null) {
            old.setValue(value);
        } else {
            filterItems.add(new FilterItemInfo(propName, value));
        }
    }

    public void addFilterItem(String propName, Object value, String compareType) {
        filterItems.add(new FilterItemInfo(propName, value, compareType));
    }

    public FilterItemInfo getFilterItem(String propName) {
        for (FilterItemInfo i : filterItems) {
            if (i.getPropName() != null && i.getPropName().equals(propName)) {
                return i;
            }
        }
        return null;
    }

    public Object getValue(String propName) {
        FilterItemInfo i = getFilterItem(propName);
        return i == null ? null : i.getValue();
    }

    public String getString(String propName) {
        Object v = getValue(propName);
        return v == null ? null : String.valueOf(v);
    }

    public boolean getBoolean(String propName) {
        Object v = getValue(propName);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }

    public long getLong(String propName) {
        Object v = getValue(propName);
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? 0L : Long.parseLong(pk.toString());
        }
        return v == null || v.toString().isEmpty() ? 0L : new BigDecimal(v.toString()).longValue();
    }

    public int getInt(String propName) {
        return (int) getLong(propName);
    }

    public BigDecimal getBigDecimal(String propName) {
        Object v = getValue(propName);
        return v == null || v.toString().isEmpty() ? BigDecimal.ZERO : new BigDecimal(v.toString());
    }

    public Date getDate(String propName) {
        Object v = getValue(propName);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object v = getValue(propName);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    @Override
    public String toString() {
        return filterItems.toString();
    }
}
