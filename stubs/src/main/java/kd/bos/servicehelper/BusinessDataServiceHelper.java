// Stand-in for the host platform: loads and creates entity rows over the in-memory store (copies are handed out).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    private static DynamicObject[] copies(List<DynamicObject> rows) {
        return rows.toArray(new DynamicObject[0]);
    }

    private static List<DynamicObject> byIds(Object[] pks, String entityName) {
        List<DynamicObject> rows = new ArrayList<>();
        if (pks != null) {
            for (Object pk : pks) {
                DynamicObject r = Store.get(entityName, pk);
                if (r != null) {
                    rows.add(r);
                }
            }
        }
        return rows;
    }

    // ---- load ----

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        // In this stub selectProperties is ignored, so whole stored rows come back, whereas the
        // platform loads only the properties listed there.
        return copies(Store.find(entityName, filters, null));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return copies(Store.find(entityName, filters, orderBy));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
            int top) {
        List<DynamicObject> rows = Store.find(entityName, filters, orderBy);
        return copies(top >= 0 && rows.size() > top ? rows.subList(0, top) : rows);
    }

    public static DynamicObject[] load(Object[] pks, IDataEntityType type) {
        return copies(byIds(pks, type.getName()));
    }

    public static DynamicObject[] load(String entityName, Object[] pks) {
        return copies(byIds(pks, entityName));
    }

    // ---- loadSingle ----

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Store.get(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        List<DynamicObject> rows = Store.find(entityName, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    // ---- cache variants (same data) ----

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, IDataEntityType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] rows) {
        Map<Object, DynamicObject> m = new LinkedHashMap<>();
        for (DynamicObject r : rows) {
            m.put(r.getPkValue(), r);
        }
        return m;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byPk(load(entityName, pks));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, IDataEntityType type) {
        return byPk(load(pks, type));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return byPk(load(entityName, null, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return byPk(load(entityName, selectProperties, filters));
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        return byPk(load(entityName, selectProperties, filters, orderBy));
    }

    /** Fills the basedata values of the objects (in place) with the stored rows they refer to. */
    public static void loadRefence(Object[] objs, IDataEntityType type) {
        for (Object o : objs) {
            if (o instanceof DynamicObject) {
                Store.fillRefs((DynamicObject) o);
            }
        }
    }
}
