// Stand-in for the host platform: entry (collection of rows) property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {
    public EntryProp() {
    }

    public EntryProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    /** The entry's caption: its rows' type is the entry itself. */
    @Override
    public LocaleString getDisplayName() {
        return displayName == null && getItemType() != null ? getItemType().getDisplayName() : super.getDisplayName();
    }
}
