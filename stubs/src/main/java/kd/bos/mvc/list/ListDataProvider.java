// Stand-in for the host platform: data provider of a list: the stored rows of the list's entity that pass its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;

public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public List<QFilter> getQFilters() {
        return filters;
    }

    public void setQFilters(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<>() : filters;
    }

    /**
     * Rows come from the in-memory store, not from the database as in the platform; a limit of
     * zero or less returns every matching row from start.
     */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        int i = 0;
        for (DynamicObject o : stubs.host.Store.rows(entityId)) {
            boolean ok = true;
            for (QFilter f : filters) {
                if (f != null && !f.test(o)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                if (i >= start && (limit <= 0 || result.size() < limit)) {
                    result.add(o);
                }
                i++;
            }
        }
        return result;
    }
}
