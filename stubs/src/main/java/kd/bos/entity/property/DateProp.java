// Stand-in for the host platform: date field property.
package kd.bos.entity.property;

import java.util.Date;

public class DateProp extends FieldProp {
    public DateProp() {
        propertyType = Date.class;
        filterControlType = "date";
    }
}
