// Stand-in for the host platform: boolean (check box) field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
        filterControlType = "checkbox";
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
