// Stand-in for the host platform: fills basedata references of loaded rows from the store.
package kd.bos.data;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import stubs.host.Store;

public class BusinessDataReader {
    /** Replaces every basedata value (a DynamicObject holding an id) by the stored row of its entity, when stored. */
    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        if (dataEntities == null) {
            return;
        }
        for (Object o : dataEntities) {
            if (o instanceof DynamicObject) {
                fill((DynamicObject) o);
            }
        }
    }

    private static void fill(DynamicObject row) {
        for (Map.Entry<String, Object> e : new ArrayList<>(row.getValues().entrySet())) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    fill(r);
                }
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                DynamicObject stored = Store.get(ref.getDynamicObjectType().getName(), ref.getPkValue());
                if (stored != null && stored != ref) {
                    row.getValues().put(e.getKey(), Store.copy(stored));
                }
            }
        }
    }
}
