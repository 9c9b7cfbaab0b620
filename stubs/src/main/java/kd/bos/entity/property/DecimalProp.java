// Stand-in for the host platform: decimal field property.
package kd.bos.entity.property;

import java.math.BigDecimal;

public class DecimalProp extends FieldProp {
    protected int scale = 10;

    public DecimalProp() {
        propertyType = BigDecimal.class;
        filterControlType = "decimal";
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object getDefaultValue() {
        return BigDecimal.ZERO;
    }
}
