// Stand-in for the host platform: a filter grid's condition, a list of filter rows (JSON: {"filterRow":[...]}).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {
    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow != null ? filterRow : new ArrayList<>();
    }

    /** Readies the condition after deserializing (drops rows without a field). */
    public void createMetaData() {
        filterRow.removeIf(r -> r == null || r.getFieldName() == null || r.getFieldName().isEmpty());
    }
}
