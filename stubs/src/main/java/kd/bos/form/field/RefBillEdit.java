// Stand-in for the host platform: RefBillEdit, skeleton (grp4).
package kd.bos.form.field;

public class RefBillEdit {
}
