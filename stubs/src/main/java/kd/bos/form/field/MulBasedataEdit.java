// Stand-in for the host platform: MulBasedataEdit, skeleton (grp4).
package kd.bos.form.field;

public class MulBasedataEdit {
}
