// Stand-in for the host platform: filter grid control (entity, columns and condition kept).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<?> filterColumns = new ArrayList<>();
    private FilterCondition condition;

    public FilterGrid() {
    }

    public FilterGrid(String key) {
        super(key);
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setFilterColumns(List<?> columns) {
        filterColumns = columns;
    }

    public List<?> getFilterColumns() {
        return filterColumns;
    }

    public void SetValue(FilterCondition condition) {
        this.condition = condition;
    }

    public FilterGridState getFilterGridState() {
        return new FilterGridState(condition);
    }
}
