// Stand-in for the host platform: text field property.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
    public TextProp() {
        propertyType = String.class;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }
}
