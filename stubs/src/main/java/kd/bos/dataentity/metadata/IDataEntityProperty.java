// Stand-in for the host platform: property of an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    IDataEntityType getParent();

    Class<?> getPropertyType();

    String getAlias();

    Object getValue(Object dataEntity);

    void setValue(Object dataEntity, Object value);

    boolean isDbIgnore();

    int getOrdinal();
}
