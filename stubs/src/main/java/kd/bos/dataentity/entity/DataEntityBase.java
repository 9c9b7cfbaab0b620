// Stand-in for the host platform: base class of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements IDataEntityBase {
    public abstract Object getPkValue();
}
