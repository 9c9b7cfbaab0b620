// Stand-in for the host platform: ComboItem, skeleton (grp4).
package kd.bos.form.field;

public class ComboItem {
}
