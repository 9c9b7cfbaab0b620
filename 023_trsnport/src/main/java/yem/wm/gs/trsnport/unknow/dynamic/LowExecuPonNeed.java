/*
 * Fills the yem_needtable entry of a new bill with one row per yem_ca_homedate record whose
 * yem_needtype is B, whose yem_isfinish is true and whose yem_date lies in the year bounds.
 * afterCreateNewData queries through queyData and totals yem_qty across all rows. A CASE
 * expression then gives each row its share of the total, which is scaled by
 * BigDecimalUtils.one_handred and stored in yem_finish. Rows are not grouped, so each record
 * becomes one entry row.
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

import yem.base.common.utils.BigDecimalUtils;
import yem.base.common.utils.DateUtil;

public class LowExecuPonNeed extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String className = this.getClass().getName();
        getView();
        DataSet data = queyData(className, "A");
        // Keeps only the five columns used later, which drops yem_projectorg.
        data=data.select(new String[]{"yem_needtype","yem_dept","yem_operator","yem_qty","yem_isfinish"});
        // copy() computes the total from a separate data set so data stays readable for the later
        // select; groupBy with no fields yields at most one row.
        DataSet sumQty = data.copy().groupBy().sum("yem_qty").finish();
        DynamicObjectCollection sumqtyresult = ORM.create().toPlainDynamicObjectCollection(sumQty);
        BigDecimal sum = BigDecimal.ZERO;
        // Check if the result set is not empty
        if (!sumqtyresult.isEmpty()) {
            // When no rows matched, sum stays zero.
            sum = sumqtyresult.get(0).getBigDecimal("yem_qty");
        }
        // Finished rows get yem_qty divided by the total and other rows get 0. Because queyData
        // keeps only finished records, each row here takes the THEN branch; for example, 3 out of
        // 12 gives 0.25. toPlainString keeps the total as a plain number literal inside the
        // expression.
        String expression = "CASE WHEN yem_isfinish THEN yem_qty/" + sum.toPlainString() + " ELSE 0 END yem_finish";
        data = data.select(new String[]{"yem_needtype","yem_dept","yem_operator","yem_qty","yem_isfinish",expression});
        DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(data);
        // Clears earlier rows so the entry reflects only this query.
        this.getView().getModel().deleteEntryData("yem_needtable");
        for (DynamicObject obj : result) {
            int newEntryRow = this.getView().getModel().createNewEntryRow("yem_needtable");
            this.getView().getModel().setValue("yem_needtypes", obj.getString("yem_needtype"), newEntryRow);
            this.getView().getModel().setValue("yem_dept", obj.getString("yem_dept"), newEntryRow);
            this.getView().getModel().setValue("yem_operator", obj.getString("yem_operator"), newEntryRow);
            this.getView().getModel().setValue("yem_qty", obj.getBigDecimal("yem_qty"), newEntryRow);
            // The share is scaled by BigDecimalUtils.one_handred before it is stored.
            this.getView().getModel().setValue("yem_finish", obj.getBigDecimal("yem_finish").multiply(BigDecimalUtils.one_handred), newEntryRow);
            this.getView().getModel().setValue("yem_isfinish", obj.getBoolean("yem_isfinish"), newEntryRow);
        }
    }

    /**
     * Names of the department and operator come back as text through the aliased .name paths; the
     * date bounds are computed from the current date.
     */
    private DataSet queyData(String className, String yem_type) {
        Date yearFirst = DateUtil.getYearFirst(new Date());
        Date yearLast = DateUtil.getYearLast(new Date());
        String selectFiles = "yem_dept.name yem_dept,yem_operator.name yem_operator,yem_projectorg.name yem_projectorg,yem_needtype,yem_qty,yem_isfinish";
        return ORM.create().queryDataSet(className, "yem_ca_homedate", selectFiles, new QFilter[]{new QFilter("yem_needtype", "=", "B"), new QFilter("yem_date", ">=", yearFirst), new QFilter("yem_isfinish", "=", true), new QFilter("yem_date", "<=", yearLast)});
    }
}
