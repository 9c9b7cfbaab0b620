// Stand-in for the host platform: deep copy of a DynamicObject with its entry rows (basedata references are shared).
package kd.bos.dataentity.entity;

import java.util.Map;

public class CloneUtils {
    private final boolean onlyDbProperty;
    private final boolean clearPrimaryKeyValue;

    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.onlyDbProperty = onlyDbProperty;
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(IDataEntityBase dataEntity) {
        return dataEntity instanceof DynamicObject ? copy((DynamicObject) dataEntity, null) : dataEntity;
    }

    public Object clone(kd.bos.dataentity.metadata.IDataEntityType type, Object dataEntity) {
        return dataEntity instanceof DynamicObject ? copy((DynamicObject) dataEntity, null) : dataEntity;
    }

    public Object clone(DynamicObject dataEntity) {
        return copy(dataEntity, null);
    }

    /**
     * onlyDbProperty is never read, so every value is copied, whereas the host skips properties
     * that are not stored in the database when it is true.
     */
    private DynamicObject copy(DynamicObject src, Object parent) {
        DynamicObject c = new DynamicObject(src.getDynamicObjectType());
        c.setParent(parent != null ? parent : src.getParent());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (clearPrimaryKeyValue && "id".equals(e.getKey())) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection from = (DynamicObjectCollection) v;
                DynamicObjectCollection to = from instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(from.getDynamicObjectType(), c)
                        : new DynamicObjectCollection(from.getDynamicObjectType(), c);
                for (DynamicObject row : from) {
                    to.add(copy(row, c));
                }
                v = to;
            } else if (v instanceof LocaleString) {
                v = LocaleString.fromMap((LocaleString) v);
            }
            c.getValues().put(e.getKey(), v);
        }
        return c;
    }
}
