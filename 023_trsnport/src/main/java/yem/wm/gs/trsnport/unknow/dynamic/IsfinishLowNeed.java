/*
 * Fills the yem_needtable entry of a new bill with one row per yem_ca_homedate record whose
 * yem_needtype is A, whose yem_isfinish is false and whose yem_date lies in the year bounds.
 * afterCreateNewData queries the data through queyData and totals yem_qty across all those rows.
 * It then gives each row its share of that total in yem_finish, scaled by
 * BigDecimalUtils.one_handred. Rows are not grouped, so each record produces its own entry row.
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

public class IsfinishLowNeed extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String className = this.getClass().getName();
        getView();
        DataSet data = queyData(className, "A");
        // Keeps only the five columns used later, which drops yem_projectorg.
        data=data.select(new String[]{"yem_needtype","yem_dept","yem_operator","yem_qty","yem_isfinish"});
        // copy() lets the grand total come from a separate data set, so data can still be read by
        // the later select; groupBy with no fields collapses all rows into at most one summed row.
        DataSet sumQty = data.copy().groupBy().sum("yem_qty").finish();
        DynamicObjectCollection sumqtyresult = ORM.create().toPlainDynamicObjectCollection(sumQty);
        BigDecimal sum = BigDecimal.ZERO;
        // Check if the result set is not empty
        if (!sumqtyresult.isEmpty()) {
            // When nothing matched, sum stays zero.
            sum = sumqtyresult.get(0).getBigDecimal("yem_qty");
        }
        // The total is written into the expression with toPlainString, so it appears as a plain
        // number (1000 rather than 1E+3). Each yem_finish is the row's yem_qty divided by that
        // total; for example, 2 out of a total of 8 gives 0.25.
        data = data.select(new String[]{"yem_needtype","yem_dept","yem_operator","yem_qty","yem_isfinish","yem_qty/"+sum.toPlainString()+" yem_finish"});
        DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(data);
        // Removes any existing rows so the entry shows only the rows from this query.
        this.getView().getModel().deleteEntryData("yem_needtable");
        for (DynamicObject obj : result) {
            int newEntryRow = this.getView().getModel().createNewEntryRow("yem_needtable");
            this.getView().getModel().setValue("yem_needtypes", obj.getString("yem_needtype"), newEntryRow);
            this.getView().getModel().setValue("yem_dept", obj.getString("yem_dept"), newEntryRow);
            this.getView().getModel().setValue("yem_operator", obj.getString("yem_operator"), newEntryRow);
            this.getView().getModel().setValue("yem_qty", obj.getBigDecimal("yem_qty"), newEntryRow);
            // The share is multiplied by BigDecimalUtils.one_handred before it is stored, so the
            // stored value is the ratio scaled by that constant.
            this.getView().getModel().setValue("yem_finish", obj.getBigDecimal("yem_finish").multiply(BigDecimalUtils.one_handred), newEntryRow);
            this.getView().getModel().setValue("yem_isfinish", obj.getBoolean("yem_isfinish"), newEntryRow);
        }
    }

    /**
     * The .name paths with aliases return department and operator names as plain text under the
     * original field keys; the date bounds are computed from the current date.
     */
    private DataSet queyData(String className, String yem_type) {
        Date yearFirst = DateUtil.getYearFirst(new Date());
        Date yearLast = DateUtil.getYearLast(new Date());
        String selectFiles = "yem_dept.name yem_dept,yem_operator.name yem_operator,yem_projectorg.name yem_projectorg,yem_needtype,yem_qty,yem_isfinish";
        return ORM.create().queryDataSet(className, "yem_ca_homedate", selectFiles, new QFilter[]{new QFilter("yem_needtype", "=", "A"), new QFilter("yem_date", ">=", yearFirst), new QFilter("yem_isfinish", "=", false), new QFilter("yem_date", "<=", yearLast)});
    }
}
