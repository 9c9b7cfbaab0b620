// Stand-in for the host platform: DateEdit, skeleton (grp4).
package kd.bos.form.field;

public class DateEdit {
}
