// Stand-in for the host platform: DateProp, skeleton (grp1).
package kd.bos.entity.property;

public class DateProp {
}
