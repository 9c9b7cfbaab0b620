/*
 * When the testnewcreate operation finishes, this plugin builds a new record of the same entity
 * type as the open form's data and fills in fixed number and name values, status, enable flag, and
 * the current org and user ids from YEM. It then saves the record and shows its number in a
 * message.
 */
package yem.wm.gs.trsnport.unknow.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;

public class TestNewCreateBill extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (key.equals("testnewcreate")) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String entityName = dataEntity.getDataEntityType().getName();
            // Only the entity name is taken from the open record and none of its field values are
            // copied, so every run builds a record numbered and named cs001.
            DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            newDynamicObject.set("number", "cs001");
            newDynamicObject.set("name", "cs001");
            newDynamicObject.set("enable", "1");
            newDynamicObject.set("status", "C");
            newDynamicObject.set("createorg", YEM.getCurrentOrgId());
            newDynamicObject.set("creator", YEM.getCurrentUserId());
            newDynamicObject.set("useorg", YEM.getCurrentOrgId());
            newDynamicObject.set("org", YEM.getCurrentOrgId());
            // The record is saved as a one-element array, and the message after it reads the
            // number back from the in-memory object rather than from a save result.
            SaveServiceHelper.save(new DynamicObject[]{newDynamicObject});
            this.getView().showMessage("新增单据成功,单据编号为："+newDynamicObject.get("number"),
                    "", MessageTypes.Default);
        }
    }
}
