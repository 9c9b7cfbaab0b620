/*
 * Shows this year's unfinished quantity: when the form's new data is created, it loads every
 * yem_ca_homedate record dated within the current year whose yem_isfinish is false and writes the
 * sum of their yem_qty into yem_grossqty.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DateUtil;

public class OperatorTopUnFinishDynamic extends AbstractFormPlugin implements Plugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        setValue(this.getView(), this.getModel());
    }

    private void setValue(IFormView view, IDataModel model) {
        Date yearFirst = DateUtil.getCurrYearFirst();
        Date yearLast = DateUtil.getCurrYearLast();
        List<QFilter> qFilters = new ArrayList<>();
        // Both date bounds are inclusive, taken from DateUtil's first and last day of the current
        // year.
        qFilters.add(new QFilter("yem_date", ">=", yearFirst));
        qFilters.add(new QFilter("yem_date", "<=", yearLast));
        qFilters.add(new QFilter("yem_isfinish", "=", false));
        // Only id and yem_qty are loaded, and the records are summed in memory; when none match,
        // the field is set to zero.
        DynamicObject[] ca_homedate = BusinessDataServiceHelper.load("yem_ca_homedate", "id,yem_qty", qFilters.toArray(new QFilter[0]));
        BigDecimal qty = BigDecimal.ZERO;
        for (DynamicObject homedate : ca_homedate) {
            qty = qty.add(homedate.getBigDecimal("yem_qty"));
        }
        model.setValue("yem_grossqty", qty);
    }
}
