/*
 * Fills the yem_personeedtable entry with this year's need-type B quantities, grouped by project
 * organisation, department, operator and finished flag. queyData returns all matching records,
 * finished or not. afterCreateNewData groups them, takes the grand total from a copy and computes
 * each group's share of that total. It keeps the share only for finished groups before writing the
 * rows into the model.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DateUtil;

/**
 * 人员需求明细数据加载
 */

public class PersonnelDetailDynamic extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		String className = this.getClass().getName();
		IFormView view = this.getView();
		DataSet data = queyData(className, "B");
		//全量数据：未完成，已完成
		data=data.select((new String[] { "yem_projectorg","yem_dept", "yem_operator","yem_qty","yem_isfinish"}));
		// After grouping, each row is one combination of the four keys with its summed yem_qty, so
		// the same operator can appear twice, once finished and once not.
		data=data.groupBy(new String[] { "yem_projectorg","yem_dept", "yem_operator","yem_isfinish"}).sum("yem_qty").finish();
		//汇总总数量
		// A groupBy with no keys yields one row with the grand total of all groups, finished or
		// not.
		DataSet sumQty = data.copy().groupBy().sum("yem_qty").finish();
		DynamicObjectCollection sumqtyresult = ORM.create().toPlainDynamicObjectCollection(sumQty);
		// Stays 0 when the query is empty.
		BigDecimal sum = BigDecimal.ZERO;
		if(!sumqtyresult.isEmpty()) {
			sum = sumqtyresult.get(0).getBigDecimal("yem_qty");
		}
		// Unfinished groups get a share of 0; with a finished group of 30 and an unfinished one of
		// 10, the total is 40, so the rows read 0.75 and 0 before scaling.
		data=data.select((new String[] { "yem_projectorg","yem_dept", "yem_operator","yem_qty","yem_isfinish"
				,"CASE WHEN yem_isfinish THEN yem_qty/"+sum.toPlainString()+" ELSE 0 END yem_finish"}));
		DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(data);
        //数据放入表单
		view.getModel().deleteEntryData("yem_personeedtable");

		// yem_projectorg is used for grouping but is not written to the entry, so rows that differ
		// only in project organisation show as separate rows with the same department and
		// operator.
		for (DynamicObject obj : result ) {
			 int newEntryRow = view.getModel().createNewEntryRow("yem_personeedtable");
			 view.getModel().setValue("yem_dept", obj.getString("yem_dept"),newEntryRow);
			 view.getModel().setValue("yem_operator", obj.getString("yem_operator"),newEntryRow);
			 view.getModel().setValue("yem_qty", obj.getBigDecimal("yem_qty"),newEntryRow);
			 view.getModel().setValue("yem_finish", obj.getBigDecimal("yem_finish").multiply(BigDecimalUtils.one_handred),newEntryRow);
			 view.getModel().setValue("yem_isfinish", obj.getBoolean("yem_isfinish"),newEntryRow);
	     }

	}

	/**
	 * Filters yem_needtype on the given type and the current year, finished or not.
	 */
	private DataSet queyData(String className, String yem_type) {
		Date yearFirst = DateUtil.getYearFirst(new Date());
		Date yearLast = DateUtil.getYearLast(new Date());
		String selectFiles = "yem_dept.name yem_dept,yem_operator.name yem_operator,yem_projectorg.name yem_projectorg,yem_needtype,yem_qty,yem_isfinish";
		return ORM.create().queryDataSet(className, "yem_ca_homedate", selectFiles, new QFilter[] {
				new QFilter("yem_needtype", "=", yem_type),
				new QFilter("yem_date", ">=", yearFirst),
				new QFilter("yem_date", "<=", yearLast) });
	}
}
