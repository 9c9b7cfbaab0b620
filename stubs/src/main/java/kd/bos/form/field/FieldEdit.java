// Stand-in for the host platform: FieldEdit, skeleton (grp4).
package kd.bos.form.field;

public class FieldEdit {
}
