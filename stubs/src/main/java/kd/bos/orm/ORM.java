// Stand-in for the host platform: ORM over the in-memory store (queries as DataSets, id generation).
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import stubs.host.Store;

public class ORM {
    public static ORM create() {
        return new ORM();
    }

    /**
     * Reads the in-memory store rather than the database as the platform ORM does, and algoKey is
     * not used.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        return Store.query(entityName, selectFields, filters, null, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return Store.query(entityName, selectFields, filters, orderBys, -1);
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        return Store.query(entityName, selectFields, filters, orderBys, top);
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Store.toObjects(Store.query(entityName, selectFields, filters, null, -1), entityName);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        return Store.toObjects(dataSet, "dataset");
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long genLongId(IDataEntityType type) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }

    public DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    /**
     * Saves into the in-memory store, not the database.
     */
    public Object insert(DynamicObject obj) {
        setPrimaryKey(obj);
        Store.put(obj);
        return obj.getPkValue();
    }

    /** Gives the object (and its entry rows) ids where they have none. */
    public void setPrimaryKey(DynamicObject obj) {
        if (obj == null) {
            return;
        }
        Object id = obj.getValues().get("id");
        if (id == null || id instanceof Number && ((Number) id).longValue() == 0L || "".equals(id)) {
            obj.set("id", ID.genLongId());
        }
        for (Object v : obj.getValues().values()) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    setPrimaryKey(r);
                }
            }
        }
    }
}
