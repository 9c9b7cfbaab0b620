// Stand-in for the host platform: writer of log rows (straight into the store).
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Store;

public class LogORM {
    public static LogORM create() {
        return new LogORM();
    }

    public Object[] insert(List<DynamicObject> rows) {
        Object[] ids = new Object[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            Store.put(rows.get(i));
            ids[i] = rows.get(i).getPkValue();
        }
        return ids;
    }
}
