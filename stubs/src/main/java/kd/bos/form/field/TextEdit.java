// Stand-in for the host platform: TextEdit, skeleton (grp4).
package kd.bos.form.field;

public class TextEdit {
}
