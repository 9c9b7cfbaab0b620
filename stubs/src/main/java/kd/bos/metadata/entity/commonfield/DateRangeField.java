// Stand-in for the host platform: DateRangeField, skeleton (grp6).
package kd.bos.metadata.entity.commonfield;

public class DateRangeField {
}
