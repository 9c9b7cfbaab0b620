/*
 * Fills the yem_needtable entry grid of a new bill with this year's finished demand records of
 * type "A" from yem_ca_homedate, each with its share of the total finished quantity.
 * afterCreateNewData gets the filtered rows from queyData and sums yem_qty over a copy. It then
 * re-selects the rows with a computed yem_finish ratio, clears the grid and writes one entry row
 * per record.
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

public class AtexecutLowNeed extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String className = this.getClass().getName();
        IFormView view = this.getView();
        // Every returned row already has yem_isfinish true and yem_needtype "A", because queyData
        // filters on both.
        DataSet data = queyData(className,"A");
        data = data.select(new String[]{"yem_needtype", "yem_dept", "yem_operator", "yem_qty", "yem_isfinish"});
        // copy() keeps data usable for the second select below, and groupBy() with no fields
        // yields a single total row.
        DataSet sumQty = data.copy().groupBy().sum("yem_qty").finish();
        DynamicObjectCollection sumqtyresult = ORM.create().toPlainDynamicObjectCollection(sumQty);
        BigDecimal sum = BigDecimal.ZERO;
        // With no matching records the aggregate has no row and sum stays zero.
        if (!sumqtyresult.isEmpty()){
            sum = sumqtyresult.get(0).getBigDecimal("yem_qty");
        }

        // 完成占比 = 数量 / 总数量
        data = data.select(new String[]{"yem_needtype", "yem_dept", "yem_operator", "yem_qty", "yem_isfinish", "CASE WHEN yem_isfinish THEN yem_qty/" + sum.toPlainString() + " ELSE 0 END yem_finish"});

        // Each yem_finish is the row's quantity over the total, e.g. quantities 2 and 3 give sum 5
        // and ratios 0.4 and 0.6; toPlainString puts the total into the expression text as plain
        // digits.
        DynamicObjectCollection result = ORM.create().toPlainDynamicObjectCollection(data);

        // Old entry rows are removed first so that each run rebuilds the grid instead of appending
        // to it.
        getView().getModel().deleteEntryData("yem_needtable");
        for (DynamicObject obj: result){
            int newEntryRow = getView().getModel().createNewEntryRow("yem_needtable");
            // The dataset column yem_needtype is written into the entry field named yem_needtypes.
            getView().getModel().setValue("yem_needtypes",obj.getString("yem_needtype"),newEntryRow);
            getView().getModel().setValue("yem_dept",obj.getString("yem_dept"),newEntryRow);
            getView().getModel().setValue("yem_operator",obj.getString("yem_operator"),newEntryRow);
            getView().getModel().setValue("yem_qty",obj.getBigDecimal("yem_qty"),newEntryRow);
            // The ratio is multiplied by BigDecimalUtils.one_handred before it is stored in the
            // row.
            getView().getModel().setValue("yem_finish",obj.getBigDecimal("yem_finish").multiply(BigDecimalUtils.one_handred),newEntryRow);
            getView().getModel().setValue("yem_isfinish",obj.getBoolean("yem_isfinish"),newEntryRow);
        }
    }

    /**
     * Queries yem_ca_homedate for department, operator and project-organisation names plus type,
     * quantity and finish flag. It keeps records of the given type that are marked finished and
     * dated between DateUtil's first and last day of the current year, and passes className
     * through as queryDataSet's first argument.
     */
    private DataSet queyData(String className,String yem_type) {
        Date yearFirst = DateUtil.getYearFirst(new Date());
        Date yearLast = DateUtil.getYearLast(new Date());
        String selectFiles = "yem_dept.name yem_dept,yem_operator.name yem_operator,yem_projectorg.name yem_projectorg,yem_needtype,yem_qty,yem_isfinish";
        return ORM.create().queryDataSet(className,"yem_ca_homedate",selectFiles,new QFilter[]{
                new QFilter("yem_needtype","=",yem_type),
                new QFilter("yem_date",">=",yearFirst),
                new QFilter("yem_isfinish","=",true),
                new QFilter("yem_date","<=",yearLast),
        });
    }
}
