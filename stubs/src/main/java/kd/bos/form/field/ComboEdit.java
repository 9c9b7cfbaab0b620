// Stand-in for the host platform: ComboEdit, skeleton (grp4).
package kd.bos.form.field;

public class ComboEdit {
}
