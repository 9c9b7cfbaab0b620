// Stand-in for the host platform: item class type field property (names the basedata entity of another field).
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends FieldProp {
    protected List<String> baseEntityIds = new ArrayList<>();
    protected DynamicObjectType itemType;

    public ItemClassTypeProp() {
        propertyType = String.class;
    }

    public List<String> getBaseEntityIds() {
        return baseEntityIds;
    }

    public void setBaseEntityIds(List<String> baseEntityIds) {
        this.baseEntityIds = baseEntityIds;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    public void setItemType(DynamicObjectType itemType) {
        this.itemType = itemType;
    }
}
