// Stand-in for the host platform: parameter to open a bill (with its primary key and bill status).
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;
    private String billFormId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    /** Not set: the bill status of the form status the bill is open in (ADDNEW, EDIT, VIEW). */
    public BillOperationStatus getBillStatus() {
        if (billStatus == null && getStatus() != null) {
            return getStatus() == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW
                    : getStatus() == OperationStatus.EDIT ? BillOperationStatus.EDIT : BillOperationStatus.VIEW;
        }
        return billStatus;
    }

    /** The bill status also gives the form status it opens in (ADDNEW, EDIT, or VIEW for the other statuses). */
    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        if (billStatus != null) {
            setStatus(billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                    : billStatus == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
        }
    }

    public Integer getBillStatusValue() {
        return billStatus == null ? null : billStatus.getValue();
    }

    public void setBillStatusValue(Integer value) {
        billStatus = null;
        for (BillOperationStatus s : BillOperationStatus.values()) {
            if (value != null && s.getValue() == value) {
                billStatus = s;
            }
        }
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    @Override
    public String toString() {
        return super.toString() + "{pkId=" + pkId + (billStatus == null ? "" : ", billStatus=" + billStatus) + "}";
    }
}
