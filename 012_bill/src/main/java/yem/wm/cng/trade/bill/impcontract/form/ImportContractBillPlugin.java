/*
 * Import contract form plugin with no behaviour beyond AbstractBillPlugIn defaults.
 */
package yem.wm.cng.trade.bill.impcontract.form;

import kd.bos.bill.AbstractBillPlugIn;

public class ImportContractBillPlugin extends AbstractBillPlugIn {
}
