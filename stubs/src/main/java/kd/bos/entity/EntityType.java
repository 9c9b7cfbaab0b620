// Stand-in for the host platform: entity type (bill head or entry) with field and entry lookups.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    public EntityType() {
    }

    public EntityType(String name) {
        super(name);
    }

    @Override
    public DynamicObjectType newEntryType(String entryName) {
        EntryType t = new EntryType(entryName);
        t.setParent(this);
        return t;
    }

    /** Fields of this entity (not of its entries), by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : properties) {
            if (!(p instanceof EntryProp)) {
                m.put(p.getName(), p);
            }
        }
        return m;
    }

    /** Finds a field by name here or in any entry below. */
    public IDataEntityProperty findProperty(String name) {
        IDataEntityProperty p = properties.get(name);
        if (p != null) {
            return p;
        }
        for (IDataEntityProperty q : properties) {
            if (q instanceof EntryProp && ((EntryProp) q).getItemType() instanceof EntityType) {
                p = ((EntityType) ((EntryProp) q).getItemType()).findProperty(name);
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    /** This entity and every entry below it, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> m = new LinkedHashMap<>();
        collectEntities(this, m);
        return m;
    }

    private static void collectEntities(EntityType t, Map<String, EntityType> m) {
        m.put(t.getName(), t);
        for (IDataEntityProperty q : t.properties) {
            if (q instanceof EntryProp && ((EntryProp) q).getItemType() instanceof EntityType) {
                collectEntities((EntityType) ((EntryProp) q).getItemType(), m);
            }
        }
    }

    /** Fields of this entity and its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> m = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                m.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return m;
    }
}
