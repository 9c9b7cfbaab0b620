// Stand-in for the host platform: BasedataEdit, skeleton (grp4).
package kd.bos.form.field;

public class BasedataEdit {
}
