// Stand-in for the host platform: ItemClassTypeEdit, skeleton (grp4).
package kd.bos.form.field;

public class ItemClassTypeEdit {
}
