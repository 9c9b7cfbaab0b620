/*
 * Sums yem_qty over every yem_ca_homedate record dated within the current year with need type B,
 * and writes the total into yem_grossqty when the form's new data is created. afterCreateNewData
 * only fetches the view and model and passes them to setValue, which runs the query and the sum.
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

import yem.base.common.utils.DateUtil;

//毛产量
public class PurtotalTopFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        setValue(view, model);
    }


    public void setValue(IFormView view, IDataModel model) {
        Date yearFirst = DateUtil.getCurrYearFirst();
        Date yearLast = DateUtil.getCurrYearLast();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_date", ">=", yearFirst));
        qFilters.add(new QFilter("yem_date", "<=", yearLast));
        qFilters.add(new QFilter("yem_needtype", "=", "B"));
        DynamicObject[] ca_homedate = BusinessDataServiceHelper.load("yem_ca_homedate", "id,yem_qty", qFilters.toArray(new QFilter[0]));
        // Starting from zero means a year with no matching records still writes 0 to yem_grossqty,
        // because the loop body never runs.
        BigDecimal qty=BigDecimal.ZERO;
        for (DynamicObject homedate : ca_homedate) {
            qty = qty.add(homedate.getBigDecimal("yem_qty"));
        }
        model.setValue("yem_grossqty", qty);
    }
}
