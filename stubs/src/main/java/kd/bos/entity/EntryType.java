// Stand-in for the host platform: type of entry rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends EntityType {
    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
    }

    @Override
    public DynamicObjectType newEntryType(String entryName) {
        SubEntryType t = new SubEntryType(entryName);
        t.setParent(this);
        return t;
    }
}
