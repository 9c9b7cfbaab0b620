// Stand-in for the host platform: data entity with a type and a primary key.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface IDataEntityBase {
    IDataEntityType getDataEntityType();

    Object getPkValue();
}
