// Stand-in for the host platform: date-time field property.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
