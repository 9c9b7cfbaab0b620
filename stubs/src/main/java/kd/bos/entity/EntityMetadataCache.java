// Stand-in for the host platform: registry of entity types; one shared type per entity, created on demand.
package kd.bos.entity;

import java.util.HashMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    public static synchronized MainEntityType getDataEntityType(String entityName) {
        MainEntityType t = TYPES.get(entityName);
        if (t == null) {
            t = new BillEntityType(entityName);
            TYPES.put(entityName, t);
        }
        return t;
    }

    /** Host side: put a prepared type in the registry. */
    public static synchronized void register(MainEntityType type) {
        TYPES.put(type.getName(), type);
    }

    public static synchronized boolean contains(String entityName) {
        return TYPES.containsKey(entityName);
    }

    public static synchronized void clear() {
        TYPES.clear();
    }

    /** Operations of an entity, each a map with "key" and "name": those the driver registered for it (stubs.host.Operations). */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> ops = new ArrayList<>();
        for (String key : stubs.host.Operations.keys(entityName)) {
            Map<String, Object> op = new HashMap<>();
            op.put("key", key);
            op.put("name", key);
            ops.add(op);
        }
        return ops;
    }
}
