// Stand-in for the host platform: long field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
        filterControlType = "integer";
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
