// Stand-in for the host platform: AmountEdit, skeleton (grp4).
package kd.bos.form.field;

public class AmountEdit {
}
