/*
 * Keeps the export contract form's derived amounts in step with edits. Changes to the discount
 * fields or the amount recompute discounts through BusinessUtil. Changes to quantity, freight or
 * premium spread the header amount over the material rows by quantity share. Adding or deleting
 * material rows reruns both, and a new yem_cng_recdelplan row copies its parent's yem_forwarddate
 * into yem_plandate.
 */
package yem.wm.cng.trade.bill.expcontract.form;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

import yem.base.common.utils.BigDecimalUtils;
import yem.wm.cng.trade.bill.utils.BusinessUtil;

/**
 * <p>Description:卖货合同
 *
 */
public class ExportContractBillPlugin extends AbstractBillPlugIn {
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String name = e.getProperty().getName();
		// Row of the first changed cell; only the yem_forwarddate case uses it.
		int index = e.getChangeSet()[0].getRowIndex();
		switch (name){
			case "yem_enablediscount":
			case "yem_discountway":
			case "yem_disamount":
			case "yem_discountrate":
			case "yem_amount":
				BusinessUtil.setDiscountAmt(model);
				break;
			// A quantity change shifts every row's share, so both freight and premium are
			// reallocated.
			case "yem_qty":
				setOtherAmt(model,"yem_freightamt","yem_oceanamt");
				setOtherAmt(model,"yem_premiumamt","yem_premium");
				break;
			case "yem_freightamt":
				setOtherAmt(model,"yem_freightamt","yem_oceanamt");
				break;
			case "yem_premiumamt":
				setOtherAmt(model,"yem_premiumamt","yem_premium");
				break;
			case "yem_forwarddate":
				BusinessUtil.setSubValue(model,index,"yem_forwarddate","yem_plandate");
				break;

		}
	}

	/**
	 * 费用费率到明细
	 * @param model
	 */
	private void setOtherAmt(IDataModel model,String fieldkey,String entryfieldkey){
		// Each row receives amt times its quantity over the total, with the ratio computed by
		// BigDecimalUtils.div with 2 as the scale argument. For example, quantities 1 and 3 with
		// an amount of 200 give 50 and 150.
		DynamicObjectCollection cn_spxx = model.getEntryEntity("yem_materialentry");
		BigDecimal sumqty = BigDecimal.ZERO;
		BigDecimal amt =(BigDecimal)model.getValue(fieldkey);
		for (DynamicObject cnSpxx : cn_spxx) {
			sumqty = sumqty.add(cnSpxx.getBigDecimal("yem_qty"));
		}
		// A zero total, including an empty entry, would divide by zero, so the rows keep their
		// current values.
		if(sumqty.compareTo(BigDecimal.ZERO)==0) return;
		for (int i=0;i<cn_spxx.size();++i) {
			DynamicObject cnSpxx = cn_spxx.get(i);
			BigDecimal qty = cnSpxx.getBigDecimal("yem_qty");
			model.setValue(entryfieldkey,BigDecimalUtils.div(qty,sumqty, 2).multiply(amt),i);
		}
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		String name = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		// Only the first added row is handled; parentRowIndex locates the material row that owns a
		// new sub-entry row.
		int row = rowDataEntities[0].getRowIndex();
		int parentRowIndex = rowDataEntities[0].getParentRowIndex();
		switch (name){
			case "yem_materialentry":
				BusinessUtil.setDiscountAmt(model);
				setOtherAmt(model,"yem_freightamt","yem_oceanamt");
				setOtherAmt(model,"yem_premiumamt","yem_premium");
				break;
			case "yem_cng_recdelplan":
				this.setSubValue(row,parentRowIndex);
				break;
		}
	}


	/**
	 * 设置默认值
	 * @param index
	 * @param parentRowIndex
	 */
	private void setSubValue(int index,int parentRowIndex){
		DynamicObject rowEntity = this.getModel().getEntryRowEntity("yem_materialentry",parentRowIndex);
		this.getModel().setValue("yem_plandate",rowEntity.get("yem_forwarddate"),index,parentRowIndex);
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		String name = e.getEntryProp().getName();
		IDataModel model = this.getModel();
		// Removing a material row changes the total and every share, so discounts and both
		// allocations are recomputed.
		if(name.equals("yem_materialentry")) {
			BusinessUtil.setDiscountAmt(model);
			setOtherAmt(model,"yem_freightamt","yem_oceanamt");
			setOtherAmt(model,"yem_premiumamt","yem_premium");
		}

	}
}
