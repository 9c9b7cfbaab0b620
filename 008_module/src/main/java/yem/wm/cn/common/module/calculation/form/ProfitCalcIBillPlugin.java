/*
 * Embeds the comparison panel into a bill whose form has a matching calculation template. After
 * data is bound, it looks up a "yem_cn_profitcalcset" template for this form's entity id, narrowed
 * by F7Helper.getEnableFilter. It then opens form "yem_cn_profitcalccomp" inside the panel that
 * the template names.
 */
package yem.wm.cn.common.module.calculation.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.de.utils.F7Helper;

/**
 * * 正向计算
 */
public class ProfitCalcIBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        String entityId = view.getEntityId();
        QFilter filter = F7Helper.getEnableFilter();
        filter.and("yem_billform", "=", entityId);
        // When no template is found, the bill shows no panel.
        DynamicObject tplBill = BusinessDataServiceHelper.loadSingleFromCache("yem_cn_profitcalcset", filter.toArray());
        if (tplBill != null) {
            String targetPanel = tplBill.getString("yem_targetpanel");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey(targetPanel);
            showParameter.setSendToClient(true);
            showParameter.setFormId("yem_cn_profitcalccomp");
            // The template id travels as custom parameter "tplId", which the embedded form reads
            // to load the same template and its formula scheme.
            showParameter.setCustomParam("tplId", tplBill.getLong("id"));
            view.showForm(showParameter);
        }
    }
}
