/*
 * Keeps derived amounts on a quotation bill in step as the user edits fields or adds and removes
 * rows of yem_materialentry. propertyChanged picks a recalculation by the name of the changed
 * field. Discount fields go to BusinessUtil.setDiscountAmt. FOB amount and rate fill the header
 * base amount. Row quantity and price fill the row amount. The rate or a row amount fills the row
 * base amount.
 */
package yem.wm.cng.trade.bill.quotation.form;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import yem.wm.cng.trade.bill.utils.BusinessUtil;

public class ExpQuotationBillPlugin extends AbstractBillPlugIn {

	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change is read, so if several rows change in one event, only the first
		// row's index reaches the row cases.
		int index = changeSet[0].getRowIndex();
		// Fetched for every change but used only by the rate branch.
		DynamicObjectCollection cn_spxx = this.getModel().getEntryEntity("yem_materialentry");
		switch (e.getProperty().getName()) {
			case "yem_enablediscount":
			case "yem_discountway":
			case "yem_disamount":
			case "yem_amount":
			case "yem_discountrate":
				BusinessUtil.setDiscountAmt(model);
				break;
			case "yem_fobamount":
				setFobAmountValue(model);
				break;
			case "yem_exrate":
				// A new rate affects the header FOB base and every row's base amount, so both are
				// recomputed.
				setFobAmountValue(model);
				// Walks every row of yem_materialentry and writes its yem_amtbase.
				for (int i = 0; i < cn_spxx.size(); i++) {
					setAmtBaseValue(model, i);
				}
				break;
			case "yem_qty":
			case "yem_price":
				setAmtValue(model, index);
				break;
			case "yem_amt":
				setAmtBaseValue(model, index);
				break;
			default:
				break;

		}
	}

	private void setAmtValue(IDataModel model, int index) {
		BigDecimal yem_qty = (BigDecimal) model.getValue("yem_qty", index);
		BigDecimal yem_price = (BigDecimal) model.getValue("yem_price", index);
		// Row amount is quantity times price, e.g. 3 × 25.50 = 76.50. Both fields are assumed to
		// hold values.
		model.setValue("yem_amt", yem_qty.multiply(yem_price), index);

	}

	/**
	 * Writes this row's yem_amtbase from its amount times the header rate, e.g. 100 × 7.2 = 720.
	 */
	private void setAmtBaseValue(IDataModel model, int index) {
		BigDecimal yem_amt = (BigDecimal) model.getValue("yem_amt", index);
		BigDecimal exrate = (BigDecimal) model.getValue("yem_exrate");
		model.setValue("yem_amtbase", yem_amt.multiply(exrate), index);
	}

	private void setFobAmountValue(IDataModel model) {
		BigDecimal fobamount = (BigDecimal) model.getValue("yem_fobamount");
		BigDecimal exrate = (BigDecimal) model.getValue("yem_exrate");
		// Header-level, so no row index, e.g. FOB 1000 × rate 7.2 gives a base of 7200.
		model.setValue("yem_fobamountbase", fobamount.multiply(exrate));
	}

	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		// Way B sums row discounts, so a new row must refresh the header discount total.
		if (name.equals("yem_materialentry")) {
			BusinessUtil.setDiscountAmt(this.getModel());
		}

	}

	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String name = e.getEntryProp().getName();
		// Removing a row drops its discount from the way-B sum.
		if (name.equals("yem_materialentry")) {
			BusinessUtil.setDiscountAmt(this.getModel());
		}
	}

}
