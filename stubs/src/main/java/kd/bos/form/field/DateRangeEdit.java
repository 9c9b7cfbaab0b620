// Stand-in for the host platform: DateRangeEdit, skeleton (grp4).
package kd.bos.form.field;

public class DateRangeEdit {
}
