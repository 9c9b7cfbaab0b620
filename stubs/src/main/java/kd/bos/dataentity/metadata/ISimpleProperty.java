// Stand-in for the host platform: simple (non-collection) property.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.DynamicObject;

public interface ISimpleProperty extends IDataEntityProperty {
    void resetValue(DynamicObject dataEntity);

    boolean isPrimaryKey();

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);
}
