/*
 * Fills the yem_needtable entry of a new bill with yem_ca_homedate quantities for needtype A
 * within the year bounds, both finished and unfinished. afterCreateNewData groups the records by
 * needtype, department, operator and finish flag, summing yem_qty within each group. It then
 * totals all groups and stores in yem_finish each finished group's share of that total. Unfinished
 * groups store 0. The share is stored as a plain ratio with no scaling.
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

public class LowHomeNeed extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String className = this.getClass().getName();
        getView();
        DataSet data = queyData(className, "A");
        data=data.select(new String[]{"yem_needtype","yem_dept","yem_operator","yem_qty","yem_isfinish"});
        // Grouping merges records that share all four keys into one row. For example, two finished
        // records for the same department and operator, with 2 and 3, become one row of 5.
        data = data.groupBy(new String[]{"yem_needtype","yem_dept","yem_operator","yem_isfinish"}).sum("yem_qty").finish();
        // The total is taken over the grouped rows. copy() keeps data readable for the select that
        // follows, and groupBy with no fields yields at most one row.
        DataSet sumQty = data.copy().groupBy().sum("yem_qty").finish();
        DynamicObjectCollection sumqtyresult = ORM.create().toPlainDynamicObjectCollection(sumQty);
        BigDecimal sum = BigDecimal.ZERO;
        // Check if the result set is not empty
        if (!sumqtyresult.isEmpty()) {
            // When no records matched, sum stays zero.
            sum = sumqtyresult.get(0).getBigDecimal("yem_qty");
        }
        // The total includes unfinished groups, so the shares of finished groups add up to the
        // finished fraction. With a finished group of 6 and an unfinished group of 4, the total is
        // 10; the first group stores 0.6 and the second stores 0.
        String expression = "CASE WHEN yem_isfinish THEN yem_qty/" + sum.toPlainString() + " ELSE 0 END yem_finish";
        data = data.select(new String[]{"yem_needtype","yem_dept","yem_operator","yem_qty","yem_isfinish",expression});
        DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(data);
        // Clears earlier rows so the entry holds only the grouped result.
        this.getView().getModel().deleteEntryData("yem_needtable");
        for (DynamicObject obj : result) {
            int newEntryRow = this.getView().getModel().createNewEntryRow("yem_needtable");
            this.getView().getModel().setValue("yem_needtypes", obj.getString("yem_needtype"), newEntryRow);
            this.getView().getModel().setValue("yem_dept", obj.getString("yem_dept"), newEntryRow);
            this.getView().getModel().setValue("yem_operator", obj.getString("yem_operator"), newEntryRow);
            this.getView().getModel().setValue("yem_qty", obj.getBigDecimal("yem_qty"), newEntryRow);
            // Unlike IsfinishLowNeed, the share is stored without being multiplied by
            // BigDecimalUtils.one_handred.
            this.getView().getModel().setValue("yem_finish", obj.getBigDecimal("yem_finish"), newEntryRow);
            this.getView().getModel().setValue("yem_isfinish", obj.getBoolean("yem_isfinish"), newEntryRow);
        }
    }

    /**
     * Department and operator names are returned as text under their own keys; the date bounds are
     * computed from the current date.
     */
    private DataSet queyData(String className, String yem_type) {
        Date yearFirst = DateUtil.getYearFirst(new Date());
        Date yearLast = DateUtil.getYearLast(new Date());
        String selectFiles = "yem_dept.name yem_dept,yem_operator.name yem_operator,yem_projectorg.name yem_projectorg,yem_needtype,yem_qty,yem_isfinish";
        // yem_needtype is matched to the argument, here A, together with an inclusive current-year
        // date range.
        return ORM.create().queryDataSet(className, "yem_ca_homedate", selectFiles, new QFilter[]{new QFilter("yem_needtype", "=", yem_type), new QFilter("yem_date", ">=", yearFirst), new QFilter("yem_date", "<=", yearLast)});
    }
}
