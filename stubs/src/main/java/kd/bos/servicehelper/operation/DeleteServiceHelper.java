// Stand-in for the host platform: deletes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        int n = 0;
        for (DynamicObject r : Store.find(entityName, filters)) {
            if (Store.delete(entityName, r.getPkValue())) {
                n++;
            }
        }
        return n;
    }

    public static int delete(String entityName, Object[] pks) {
        int n = 0;
        for (Object pk : pks) {
            if (Store.delete(entityName, pk)) {
                n++;
            }
        }
        return n;
    }

    public static int delete(IDataEntityType type, Object[] pks) {
        return delete(type.getName(), pks);
    }
}
