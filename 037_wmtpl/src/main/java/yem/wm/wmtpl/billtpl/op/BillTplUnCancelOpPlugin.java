/*
 * Uncancel operation plugin that loads the cancel reason field. After a bizuncancel transaction,
 * it sets that field to an empty string on every processed bill and saves them together. It uses
 * no extension point and keeps no state.
 */
package yem.wm.wmtpl.billtpl.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BillTplUnCancelOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_cancelreason");  // 作废原因字段
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();

        // Only bizuncancel clears the reason; any other operation key falls to default and saves
        // nothing.
        switch (operationKey) {
            case "bizuncancel":
                // 清空作废原因
                cleanRecordCancelReason(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 清空作废原因
     */
    private void cleanRecordCancelReason(DynamicObject[] dataEntities) {
        OperateOption option = this.getOption();

        List<DynamicObject> saveList = new ArrayList<>();
        // The reason is cleared on every bill whatever the operation options hold, and an empty
        // entity array skips the save.
        for (DynamicObject obj : dataEntities) {
            obj.set("yem_cancelreason", "");
            saveList.add(obj);
        }

        if (!saveList.isEmpty()) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
    }
}
