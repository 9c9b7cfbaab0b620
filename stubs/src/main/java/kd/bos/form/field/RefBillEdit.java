// Stand-in for the host platform: field editor referring to a bill.
package kd.bos.form.field;

public class RefBillEdit extends BasedataEdit {
    public RefBillEdit() {
    }

    public RefBillEdit(String key) {
        super(key);
    }
}
