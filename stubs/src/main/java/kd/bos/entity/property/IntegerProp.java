// Stand-in for the host platform: integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
        filterControlType = "integer";
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }
}
