// Stand-in for the host platform: DateTimeProp, skeleton (grp1).
package kd.bos.entity.property;

public class DateTimeProp {
}
