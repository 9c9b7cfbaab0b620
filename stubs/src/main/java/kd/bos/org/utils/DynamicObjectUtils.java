// Stand-in for the host platform: copies the values of one row into another (not the primary keys).
package kd.bos.org.utils;

import java.util.ArrayList;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicObjectUtils {
    /** Copies every value of source into target; entry rows are copied as new rows (without ids). */
    public static void copy(DynamicObject source, DynamicObject target) {
        for (Map.Entry<String, Object> e : new ArrayList<>(source.getValues().entrySet())) {
            String name = e.getKey();
            Object v = e.getValue();
            if ("id".equals(name)) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection to = target.getDynamicObjectCollection(name);
                to.clear();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    copy(row, to.addNew());
                }
            } else {
                target.set(name, v);
            }
        }
    }
}
