// Stand-in for the host platform: an invoice reference (serial number) in an invoice status update.
package kd.fi.arapcommon.business.piaozone.info;

public class InvoiceData {
    private String serialNo;

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
