/*
 * Fills the collection plan entry on the bill form so its rows tend toward the contract total. A
 * new bill with plan rows gets 100 percent on the first row. Each row added to the plan is
 * pre-filled with whatever remains, as a percentage when pro-rata is on or as an amount otherwise.
 */
package yem.wm.cn.common.module.contracttpl.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;

import yem.base.common.utils.BigDecimalUtils;

/**
 * 收付款计划分录单据插件
 */
public class PayEntryBillPlugin extends AbstractBillPlugIn {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		setRapRate(this.getModel());
	}
	
	
	/**
	 * Only row 0 is set, and only when the entry already has rows at creation.
	 */
	public void setRapRate(IDataModel model) {
		DynamicObjectCollection ckht_skjh = model.getEntryEntity("yem_cng_paycollplan");
		if(ckht_skjh.size()>0) {
			model.setValue("yem_raprate", BigDecimalUtils.one_handred, 0);
		}
	}
	
	
	/**
	 * Only the first inserted row's index is used, so when several rows are added at once, only
	 * that row is pre-filled.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		IDataModel model = this.getModel();
		String name = e.getEntryProp().getName();
		RowDataEntity[] rowDataEntities = e.getRowDataEntities();
		// 当前插入后新行所在行号，插入行开始
		int row = rowDataEntities[0].getRowIndex();
		if("yem_cng_paycollplan".equals(name)) {
			setRapRate(model,row,name);
		}
	}
	
	
	/**
	 * Sums all rows, the new one included. E.g. pro-rata with rates 30 and 50 sets the new row to
	 * 20. Otherwise, with amount 1000 and row amounts totalling 600, it sets 400. Nothing is set
	 * when the remainder is zero or negative.
	 */
	public void setRapRate(IDataModel model,int row,String entryKey) {
		DynamicObjectCollection ckht_skjh = model.getEntryEntity(entryKey);
		
		Boolean yem_prorata = (Boolean) model.getValue("yem_prorata");
		BigDecimal rate =  BigDecimal.ZERO;
		for (DynamicObject skjh : ckht_skjh) {
			rate = rate.add(yem_prorata ? skjh.getBigDecimal("yem_raprate"):skjh.getBigDecimal("yem_rapamt")); 
		}
		
		if(yem_prorata) {
			BigDecimal addrate = BigDecimalUtils.one_handred.subtract(rate);
			if(addrate.compareTo(BigDecimal.ZERO)>0) {
				model.setValue("yem_raprate", addrate,row);
			}
		}else {
			BigDecimal yem_amount = (BigDecimal) model.getValue("yem_amount");
			if(yem_amount.subtract(rate).compareTo(BigDecimal.ZERO)>0) {
				model.setValue("yem_rapamt", yem_amount.subtract(rate),row);
			}
		}
	}
	
	
	
	
	
}
