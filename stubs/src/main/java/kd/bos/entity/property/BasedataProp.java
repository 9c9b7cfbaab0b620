// Stand-in for the host platform: basedata (reference) field property.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp {
    protected String baseEntityId;
    protected DynamicObjectType complexType;
    protected IDataEntityProperty refIdProp;
    protected String displayProp = "name";

    public BasedataProp() {
        propertyType = DynamicObject.class;
        filterControlType = "basedata";
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public DynamicObjectType getComplexType() {
        if (complexType == null && baseEntityId != null) {
            complexType = EntityMetadataCache.getDataEntityType(baseEntityId);
        }
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    public IDataEntityProperty getRefIdProp() {
        return refIdProp;
    }

    public void setRefIdProp(IDataEntityProperty refIdProp) {
        this.refIdProp = refIdProp;
    }

    public String getDisplayProp() {
        return displayProp;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    public void setValue(DynamicObject dataEntity, DynamicObject value) {
        dataEntity.set(name, value);
    }

    @Override
    public String getDisplayValue(Object value) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            if (o.containsProperty(displayProp)) {
                return o.getString(displayProp);
            }
            if (o.containsProperty("number")) {
                return o.getString("number");
            }
            return String.valueOf(o.getPkValue());
        }
        return value == null ? "" : String.valueOf(value);
    }
}
