/*
 * Fills yem_kfmqty on a new form with the sum of yem_qty over yem_ca_homedate records whose
 * yem_diggings is KFM and whose yem_date lies between the DateUtil year bounds, both ends
 * inclusive. Unlike ExetotalTOPFormPlugin, it applies no filter on yem_needtype or yem_isfinish.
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

public class HomeTopKFMFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        setValue(getView(), getModel());
    }

    public void setValue(IFormView view, IDataModel model) {
        Date yearFirst = DateUtil.getCurrYearFirst();
        Date yearLast = DateUtil.getCurrYearLast();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_date", ">=", yearFirst));
        qFilters.add(new QFilter("yem_date", "<=", yearLast));
        qFilters.add(new QFilter("yem_diggings","=","KFM"));
        // Loads only id and yem_qty, and a record must pass all three filters to be counted.
        DynamicObject[] ca_homedate = BusinessDataServiceHelper.load("yem_ca_homedate", "id,yem_qty", qFilters.toArray(new QFilter[0]));
        // With no matching records the field is set to 0; records with 2, 4 and 6 give 12.
        BigDecimal qty = BigDecimal.ZERO;
        for (DynamicObject homedate : ca_homedate) {
            //累加计算数量字段
            qty=qty.add(homedate.getBigDecimal("yem_qty"));
        }
        model.setValue("yem_kfmqty",qty);
    }
}
