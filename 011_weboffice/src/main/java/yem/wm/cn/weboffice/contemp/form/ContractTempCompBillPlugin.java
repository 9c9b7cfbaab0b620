/*
 * Mirrors field changes of a host form into an embedded contract template page, whose page id is
 * cached under comp_yem_cn_contracttemp. Once that page has loaded its data, each outfield row
 * whose yem_bill equals the changed property triggers a value refresh, and every row is given the
 * #e5e5e5 background. The embedded view's pending actions are then sent along with the host's
 * response.
 */
package yem.wm.cn.weboffice.contemp.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillModel;

import yem.base.common.utils.YEM;
import yem.wm.cn.weboffice.contemp.utils.ContractTemplateUtil;

/**
 * 将字段变化同步到内嵌合同文本模板页面的插件
 */
public class ContractTempCompBillPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IFormView view = this.getView();
        String pageId = this.getPageCache().get("comp_yem_cn_contracttemp");
        // Without a cached page id there is no embedded template page, and nothing happens.
        if (YEM.isNotEmpty(pageId)) {
            IFormView compView = view.getView(pageId);
            BillModel model = (BillModel) compView.getService(IDataModel.class);
            // Pages whose data model has not loaded yet are skipped, because they have no rows to
            // update.
            if (model.isDataLoaded()) {
                DynamicObjectCollection entryRows = compView.getModel().getEntryEntity("yem_cn_outfiledentry");
                for (DynamicObject entity : entryRows) {
                    String yem_bill = entity.getString("yem_bill");
                    if (yem_bill.equals(name)) {
                        ContractTemplateUtil.getFieldValue2UpdateAfter(getView(), compView);
                    }
                    // The background is set for every outfield row, matched or not.
                    ContractTemplateUtil.backgroundColor(entity, "#e5e5e5", getView());
                }
                // Without this call, changes made to the embedded view would not reach the client.
                view.sendFormAction(compView);
            }
        }
    }
}
