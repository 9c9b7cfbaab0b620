// Stand-in for the host platform: the row an expression is evaluated on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class RowDataModel {
    private final String entityKey;
    private final DynamicObjectType entityType;
    private DynamicObject rowContext;

    public RowDataModel(String entityKey, DynamicObjectType entityType) {
        this.entityKey = entityKey;
        this.entityType = entityType;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public DynamicObjectType getEntityType() {
        return entityType;
    }

    public void setRowContext(DynamicObject row) {
        this.rowContext = row;
    }

    public DynamicObject getRowContext() {
        return rowContext;
    }

    /** Value of a field (dotted paths reach into basedata and up to the parent row). */
    public Object getValue(String name) {
        if (rowContext == null) {
            return null;
        }
        if (rowContext.containsProperty(name) || name.indexOf('.') > 0) {
            return rowContext.get(name);
        }
        Object p = rowContext.getParent();
        while (p instanceof DynamicObject) {
            if (((DynamicObject) p).containsProperty(name)) {
                return ((DynamicObject) p).get(name);
            }
            p = ((DynamicObject) p).getParent();
        }
        return rowContext.get(name);
    }
}
