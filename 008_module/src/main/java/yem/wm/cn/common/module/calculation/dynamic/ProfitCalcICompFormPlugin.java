/*
 * Fills an embedded comparison panel for a bill. It reads the template id that its opener passes
 * as the custom parameter "tplId" and loads that template. It then evaluates the template's
 * formula scheme against the parent view's bill with CalculationUtil.loadDataMap. Each configured
 * source is looked up by its data name in the resulting map: the currencies go into header fields,
 * and each template row becomes one entry row with source and actual amounts and their difference.
 * getValue maps a source configuration to its map value, and parseF7 turns that value into a
 * primary key.
 */
package yem.wm.cn.common.module.calculation.dynamic;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.BigDecimalUtils;
import yem.wm.cn.common.module.calculation.utils.CalculationUtil;

/**
 * * 正向计算
 */
public class ProfitCalcICompFormPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        FormShowParameter showParameter = view.getFormShowParameter();
        Object tplId = showParameter.getCustomParam("tplId");
        // A template id of 0 or less skips all filling.
        long tplPkId = BigDecimalUtils.toBigDecimal(tplId).longValue();
        if (tplPkId > 0) {
            DynamicObject tplBill = BusinessDataServiceHelper.loadSingleFromCache(tplPkId, "yem_cn_profitcalcset");
            DynamicObject formula = tplBill.getDynamicObject("yem_formulasettings");
            // The bill comes from the parent view's model rather than from storage, so unsaved
            // edits in the parent are included in the calculation.
            DynamicObject bill = view.getParentView().getModel().getDataEntity(true);
            Map<String, Object> dataMap = CalculationUtil.loadDataMap(formula, bill);
            Object currObj = this.getValue(dataMap, tplBill.getDynamicObject("yem_sourcecurr"));
            Object currBaseObj = this.getValue(dataMap, tplBill.getDynamicObject("yem_sourcecurrbase"));
            long currId = this.parseF7(currObj);
            long currBaseId = this.parseF7(currBaseObj);
            model.setValue("yem_curr", currId);
            model.setValue("yem_currbase", currBaseId);
            // Entry rows are cleared first so that each template row yields exactly one result
            // row.
            model.deleteEntryData("yem_entryentity");
            DynamicObjectCollection entry = tplBill.getDynamicObjectCollection("yem_cn_ykyc_mbpz");
            for (DynamicObject row : entry) {
                Object srcAmtObj = this.getValue(dataMap, row.getDynamicObject("yem_sourceamt"));
                Object srcAmtBaseObj = this.getValue(dataMap, row.getDynamicObject("yem_sourceamtbase"));
                Object realAmtObj = this.getValue(dataMap, row.getDynamicObject("yem_realsourceamt"));
                Object realAmtBaseObj = this.getValue(dataMap, row.getDynamicObject("yem_realsourceamtbase"));
                BigDecimal srcAmt = BigDecimalUtils.toBigDecimal(srcAmtObj);
                BigDecimal srcAmtBase = BigDecimalUtils.toBigDecimal(srcAmtBaseObj);
                BigDecimal realAmt = BigDecimalUtils.toBigDecimal(realAmtObj);
                BigDecimal realAmtBase = BigDecimalUtils.toBigDecimal(realAmtBaseObj);
                // The error amount is actual minus source, in transaction currency only: source
                // 100 and actual 120 give 20, and base-currency amounts are shown but not
                // compared.
                BigDecimal errorAmt = realAmt.subtract(srcAmt);
                int index = model.createNewEntryRow("yem_entryentity");
                model.setValue("yem_itemname", row.getString("yem_itemname"), index);
                model.setValue("yem_sourceamt", srcAmt, index);
                model.setValue("yem_sourceamtbase", srcAmtBase, index);
                model.setValue("yem_realsourceamt", realAmt, index);
                model.setValue("yem_realsourceamtbase", realAmtBase, index);
                model.setValue("yem_erroramt", errorAmt, index);
            }
        }
    }

    /**
     * * parse f7 entity pk value
     * @param currObj f7 obj
     * @return f7 pk
     */
    private long parseF7(Object currObj) {
        // A referenced object yields its "id", a Long is used as is, and any other value is
        // converted through BigDecimalUtils and truncated to a long.
        if (currObj instanceof DynamicObject) {
            DynamicObject dyObj = (DynamicObject) currObj;
            return dyObj.getLong("id");
        } else if (currObj instanceof Long) {
            return (long) currObj;
        }
        return BigDecimalUtils.toBigDecimal(currObj).longValue();
    }

    /**
     * * 获取dataname对应值
     * @param dataMap Map<String, Object>
     * @param source  数据源配置
     * @return value
     */
    private Object getValue(Map<String, Object> dataMap, DynamicObject source) {
        Object value = null;
        // A missing source configuration gives null, as does a data name absent from the map.
        if (source != null) {
            String dataname = source.getString("yem_dataname");
            value = dataMap.get(dataname);
        }
        return value;
    }
}
