/*
 * Fills the yem_purchase entry of a new bill with yem_ca_homedate quantities for needtype B within
 * the year bounds, both finished and unfinished. afterCreateNewData groups the records by project
 * organisation, department, operator and finish flag, summing yem_qty within each group. It then
 * totals all groups and stores each finished group's share of that total in yem_finish. Unfinished
 * groups store 0. The entry's field keys differ from the query's: yem_project and yem_operate
 * receive yem_projectorg and yem_operator.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DateUtil;

public class LowHomePur extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String className = this.getClass().getName();
        getView();
        DataSet data = queyData(className, "B");
        // Keeps yem_projectorg instead of yem_needtype, because rows are grouped by project
        // organisation here.
        data=data.select(new String[]{"yem_projectorg","yem_dept","yem_operator","yem_qty","yem_isfinish"});
        // Records that share all four keys merge into one row; for example, finished records with
        // 4 and 1 for the same project, department and operator become a single row of 5.
        data = data.groupBy(new String[]{"yem_projectorg","yem_dept","yem_operator","yem_isfinish"}).sum("yem_qty").finish();
        // copy() takes the total from a separate data set so data stays readable; groupBy with no
        // fields gives at most one row, which covers both finished and unfinished groups.
        DataSet sumQty = data.copy().groupBy().sum("yem_qty").finish();
        DynamicObjectCollection sumqtyresult = ORM.create().toPlainDynamicObjectCollection(sumQty);
        BigDecimal sum = BigDecimal.ZERO;
        // Check if the result set is not empty
        if (!sumqtyresult.isEmpty()) {
            // When nothing matched, sum stays zero.
            sum = sumqtyresult.get(0).getBigDecimal("yem_qty");
        }
        // Finished groups get yem_qty divided by the total, and unfinished groups get 0. With
        // groups of 5 (finished) and 15 (unfinished), the total is 20, giving 0.25 and 0.
        // toPlainString keeps the total as a plain number literal.
        String expression = "CASE WHEN yem_isfinish THEN yem_qty/" + sum.toPlainString() + " ELSE 0 END yem_finish"; // 表达式字符串
        data = data.select(new String[]{"yem_projectorg","yem_dept","yem_operator","yem_qty","yem_isfinish",expression});
        DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(data);
        // Clears earlier rows so the entry holds only the grouped result.
        this.getView().getModel().deleteEntryData("yem_purchase");
        for (DynamicObject obj : result) {
            int newEntryRow = this.getView().getModel().createNewEntryRow("yem_purchase");
            this.getView().getModel().setValue("yem_project", obj.getString("yem_projectorg"), newEntryRow);
            this.getView().getModel().setValue("yem_dept", obj.getString("yem_dept"), newEntryRow);
            this.getView().getModel().setValue("yem_operate", obj.getString("yem_operator"), newEntryRow);
            this.getView().getModel().setValue("yem_qty", obj.getBigDecimal("yem_qty"), newEntryRow);
            // The share is stored as a plain ratio, not scaled by BigDecimalUtils.one_handred.
            this.getView().getModel().setValue("yem_finish", obj.getBigDecimal("yem_finish"), newEntryRow);
            this.getView().getModel().setValue("yem_isfinish", obj.getBoolean("yem_isfinish"), newEntryRow);
        }
    }

    /**
     * Unlike LowExecuPonNeed, the needtype filter uses the yem_type argument (B here), and there
     * is no filter on yem_isfinish.
     */
    private DataSet queyData(String className, String yem_type) {
        Date yearFirst = DateUtil.getYearFirst(new Date());
        Date yearLast = DateUtil.getYearLast(new Date());
        String selectFiles = "yem_dept.name yem_dept,yem_operator.name yem_operator,yem_projectorg.name yem_projectorg,yem_needtype,yem_qty,yem_isfinish";
        return ORM.create().queryDataSet(className, "yem_ca_homedate", selectFiles, new QFilter[]{new QFilter("yem_needtype", "=", yem_type), new QFilter("yem_date", ">=", yearFirst), new QFilter("yem_date", "<=", yearLast)});
    }
}
