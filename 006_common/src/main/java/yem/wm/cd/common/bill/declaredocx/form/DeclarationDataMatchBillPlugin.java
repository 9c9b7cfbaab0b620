/*
 * Opens the declaration matching form when the match operation runs on a declaration bill. Before
 * the operation runs, it checks that the bill has been saved. It then passes the bill id and bill
 * number to the new form as parameters.
 */
package yem.wm.cd.common.bill.declaredocx.form;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

import yem.base.common.utils.YEM;
import yem.wm.customs.common.utils.DynamicFormUtils;

public class DeclarationDataMatchBillPlugin extends AbstractBillPlugIn {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        FormOperate source = (FormOperate)e.getSource();
        String key = source.getOperateKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        DynamicObject dataEntity = model.getDataEntity();
        // Only this operation key is handled; every other operation passes through untouched.
        if ("yem_bgxp_bgpp".equals(key)) {
            Object id = dataEntity.get("id");
            // A bill that has never been saved has an empty id, so the form is not opened and the
            // user gets an error instead.
            if (YEM.isEmpty(id)) {
                view.showErrorNotification("必须先保存报关单！");
                return;
            }

            // The id is read as a Long and sent as a string, because the parameter map holds only
            // strings.
            Long daclID = (Long) model.getValue("id");
            String billno = (String) model.getValue("billno");
            Map<String, String> dataMap = Maps.newHashMap();
            dataMap.put("yem_declid", daclID.toString());
            dataMap.put("yem_declnum", billno);
            // This plugin and the operation key are passed along with the parameters.
            DynamicFormUtils.open(view, "yem_cd_declmatch", dataMap, this, key);
        }
    }

}
