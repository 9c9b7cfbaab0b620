// Stand-in for the host platform: a list's filter panel is being set up (its filter columns by field).
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private List<FilterColumn> commonFilterColumns = new ArrayList<>();

    public FilterContainerInitArgs(Object source) {
        super(source);
    }

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        if (commonFilterColumns != null) {
            this.commonFilterColumns = commonFilterColumns;
        }
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    /** The column for a field; a common column is added on first ask. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn c : commonFilterColumns) {
            if (fieldName.equals(c.getFieldName())) {
                return c;
            }
        }
        CommonFilterColumn c = new CommonFilterColumn();
        c.setFieldName(fieldName);
        commonFilterColumns.add(c);
        return c;
    }
}
