/*
 * Embeds the tag record linked to a saved yem_webofficemodel2 record inside that form, opening the
 * yem_webofficemarks2_edit form read-only in the yem_tabpageap1 tab page.
 */
package yem.wm.cn.weboffice.weboffice2.bill;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class WebOfficeModelBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        Object showBillId = null;

        // 新建时ID为0，无需加载关联的标签单据
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        long pkID = dataEntity.getLong("id");
        // An id of 0 means a new, unsaved record, and nothing is embedded.
        if (pkID > 0) {
            QFilter qFilter = new QFilter("yem_webofficemodel2", "=", pkID);
            // Only the id of the first matching tag record is loaded.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle("yem_webofficemarks2", "id", qFilter.toArray());

            if (bill != null)
                showBillId = bill.getPkValue();

            // 在页签容器中以查看状态打开标签单据
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("yem_webofficemarks2_edit");
            showParameter.setPkId(showBillId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.InContainer);
            showParameter.getOpenStyle().setTargetKey("yem_tabpageap1");
            showParameter.setSendToClient(true);

            this.getView().showForm(showParameter);
        }
    }
}
