/*
 * On creation of a new bill, this loads this year's unfinished yem_ca_homedate records whose
 * yem_needtype is B and totals their yem_qty. It then fills the yem_needtable entry with one row
 * per record, including each record's share of that total. queyData supplies the DataSet.
 * afterCreateNewData trims its columns, computes the total on a copy, selects a share column and
 * writes the rows into the view model.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DateUtil;

public class LowUnexecuPonNeed extends AbstractBillPlugIn implements Plugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		String className = this.getClass().getName();
		IFormView view = this.getView();
		DataSet data = queyData(className, "A");
		data=data.select((new String[] { "yem_needtype","yem_dept", "yem_operator","yem_qty","yem_isfinish"}));
		//汇总总数量
		// Grouping with no keys collapses the copy to one row holding the total of yem_qty; the
		// copy leaves data free for the select below.
		DataSet sumQty = data.copy().groupBy().sum("yem_qty").finish();
		DynamicObjectCollection sumqtyresult = ORM.create().toPlainDynamicObjectCollection(sumQty);
		// Stays 0 when nothing matches.
		BigDecimal sum = BigDecimal.ZERO;
		if(!sumqtyresult.isEmpty()) {
			sum = sumqtyresult.get(0).getBigDecimal("yem_qty");
		}
		// The total is embedded in the select expression as a literal, so each row's yem_finish is
		// its own quantity divided by it; for example, 10 out of a total of 40 gives 0.25 before
		// the scaling below.
		data=data.select((new String[] { "yem_needtype","yem_dept", "yem_operator","yem_qty","yem_isfinish"
				,"yem_qty/"+sum.toPlainString()+" yem_finish"}));
		DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(data);
		// Existing entry rows are removed first so the table holds only this query's rows.
		view.getModel().deleteEntryData("yem_needtable");
		for (DynamicObject obj : result ) {
			 int newEntryRow = view.getModel().createNewEntryRow("yem_needtable");
			 // The source column yem_needtype is written to the entry field named yem_needtypes.
			 view.getModel().setValue("yem_needtypes", obj.getString("yem_needtype"),newEntryRow);
			 view.getModel().setValue("yem_dept", obj.getString("yem_dept"),newEntryRow);
			 view.getModel().setValue("yem_operator", obj.getString("yem_operator"),newEntryRow);
			 view.getModel().setValue("yem_qty", obj.getBigDecimal("yem_qty"),newEntryRow);
			 view.getModel().setValue("yem_finish", obj.getBigDecimal("yem_finish").multiply(BigDecimalUtils.one_handred),newEntryRow);
			 view.getModel().setValue("yem_isfinish", obj.getBoolean("yem_isfinish"),newEntryRow);
	     }

	}

	/**
	 * Builds the query with className as the first queryDataSet argument; the filters fix the need
	 * type to B, keep only unfinished records and bound yem_date by DateUtil's first and last day
	 * of the current year.
	 */
	private DataSet queyData(String className, String yem_type) {
		Date yearFirst = DateUtil.getYearFirst(new Date());
		Date yearLast = DateUtil.getYearLast(new Date());
		String selectFiles = "yem_dept.name yem_dept,yem_operator.name yem_operator,yem_projectorg.name yem_projectorg,yem_needtype,yem_qty,yem_isfinish";
		return ORM.create().queryDataSet(className, "yem_ca_homedate", selectFiles, new QFilter[] {
		    new QFilter("yem_needtype", "=","B"),
		    new QFilter("yem_date", ">=", yearFirst),
			new QFilter("yem_isfinish", "=", false),
			new QFilter("yem_date", "<=", yearLast) });
	}

}
