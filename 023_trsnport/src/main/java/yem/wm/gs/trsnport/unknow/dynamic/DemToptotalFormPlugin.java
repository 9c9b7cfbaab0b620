/*
 * Sets the yem_grossqty field of a new form to the total yem_qty of this year's yem_ca_homedate
 * rows with need type A, finished or not.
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

public class DemToptotalFormPlugin extends AbstractFormPlugin
{

    @Override
    public void afterCreateNewData(EventObject e)
    {
        setValue(this.getView(),this.getModel());
    }

    public void setValue(IFormView view, IDataModel model)
    {
        //获取本年第一天
        Date yearFirst = DateUtil.getCurrYearFirst();
        //获取本年最后一天
        Date yearLast = DateUtil.getCurrYearLast();
        //yem_date 加上筛选
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_date", ">=", yearFirst));
        qFilters.add(new QFilter("yem_date", "<=", yearLast));
        // There is no yem_isfinish filter, so finished and unfinished rows are both counted.
        qFilters.add(new QFilter("yem_needtype", "=", "A"));
//        获取单据
        DynamicObject[] ca_homedate = BusinessDataServiceHelper.load("yem_ca_homedate",
                "id,yem_qty", qFilters.toArray(new QFilter[0]));
        // The sum starts at zero, so an empty result writes 0; rows with quantities 3 and 5 give
        // 8.
        BigDecimal qty = BigDecimal.ZERO;
        for (DynamicObject homedate:ca_homedate)
        {
            qty = qty.add(homedate.getBigDecimal("yem_qty"));
        }
        model.setValue("yem_grossqty",qty);

    }

}
