/*
 * After a successful unaudit, reloads each template, clears its new-template flag and every term
 * row's adjust flag, and saves it. A later audit therefore starts with no rows marked as adjusted.
 */
package yem.wm.cn.weboffice.contemp.opplugin.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 合同模板反审核
 **/
public class ContrTempUnAuditPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Skipped entirely when the operation failed, so the bills are left unchanged.
        if(this.getOperationResult().isSuccess()){
            DynamicObject[] dataEntity=e.getDataEntities();
            for (DynamicObject data : dataEntity) {
                // Reloaded by primary key and entity name so the full bill, including its term
                // entry, is updated and saved.
                DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(data.getPkValue(),data.getDataEntityType().getName());
                updateChangenum(bill);
            }
        }
    }

    //反审后重置新模板标记及分录调整标记
    private void updateChangenum(DynamicObject data){
        data.set("yem_newtemplate", false);

        DynamicObjectCollection entryRows = data.getDynamicObjectCollection("yem_cn_htmb_httk");
        for (DynamicObject entity : entryRows) {
            entity.set("yem_adjust", false);
        }
        SaveServiceHelper.save(new DynamicObject[]{data});
    }
}
