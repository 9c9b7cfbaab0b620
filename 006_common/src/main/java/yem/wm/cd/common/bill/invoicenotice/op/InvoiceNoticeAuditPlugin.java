/*
 * After the operation's transaction, bills of yem_cd_invoicenotice are pushed to
 * yem_cd_supinvoicenotice through one fixed conversion rule, and each generated target bill is
 * saved. This happens only when the yem_ts app parameter yem_isgensupinnotify is the string "Y".
 * afterExecuteOperationTransaction hands the whole batch to
 * pushGenerateVendorInvoicingNotification, which checks isDoPush, builds one push over all primary
 * keys, loads the targets with their referenced data and saves them one by one. A failed push, or
 * the first failed save, throws KDBizException and stops the loop.
 */
package yem.wm.cd.common.bill.invoicenotice.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;

public class InvoiceNoticeAuditPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Asks for every field of the bill entity type, so the entities reaching the later events
        // carry all properties and not only the default set.
        e.getFieldKeys().addAll(billEntityType.getFields().keySet());
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] entities = e.getDataEntities();
        // The whole batch goes into one push call, so one failure aborts the push for every bill
        // in the operation.
        pushGenerateVendorInvoicingNotification(entities);
    }

    /**
     * 下推供应商开票通知单
     * @param entities 源单DynamicObject[]
     */
    private void pushGenerateVendorInvoicingNotification(DynamicObject[] entities) {
        // 当不需要下推时，则直接退出
        if(!isDoPush()) {
            return;
        }

        // 构建下推参数
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // Each source bill becomes one selected row keyed only by its primary key.
        for (DynamicObject entity : entities) {
            ListSelectedRow selectedRow = new ListSelectedRow(entity.getPkValue());
            selectedRows.add(selectedRow);
        }

        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("yem_cd_invoicenotice");
        pushArgs.setTargetEntityNumber("yem_cd_supinvoicenotice");
        pushArgs.setHasRight(false);
        pushArgs.setRuleId("2265403674215867392");
        pushArgs.setBuildConvReport(true);
        pushArgs.setSelectedRows(selectedRows);

        // 执行下推并保存数据
        ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
        if(pushResult.isSuccess()) {
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("yem_cd_supinvoicenotice");
            // The anonymous provider fills the reference fields of the loaded targets through
            // BusinessDataReader.loadRefence, so the save below works on fully populated objects.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }

            }, targetMainType);

            // 执行保存并抛出异常提示
            OperateOption saveOption = OperateOption.create();
            // Warnings and interactive prompts are ignored, so the save can run without a user,
            // while strict validation is on; each flag is passed as the string "true".
            saveOption.setVariableValue("ignorewarn", String.valueOf(true));
            saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            saveOption.setVariableValue("strictvalidation", String.valueOf(true));

            // Each target is saved in its own call, so the exception carries the message of the
            // first bill that failed and later targets are not attempted.
            for (DynamicObject target : targetBillObjs) {
                OperationResult saveResult = SaveServiceHelper.saveOperate(
                        "yem_cd_supinvoicenotice",
                        new DynamicObject[]{target},
                        saveOption
                );

                if(!saveResult.isSuccess()) {
                    throw new KDBizException("下推单据保存失败：" + saveResult.getMessage());
                }
            }

        } else {
            String message = pushResult.getMessage();
            throw new KDBizException("下推失败：" + message);
        }
    }

    /**
     * 获取基础应用参数yem_isgensupinnotify，是否自动生成供应商开票通知单
     * @return 是否自动生成供应商开票通知单
     */
    private boolean isDoPush() {
        // Only a String equal to "Y" enables the push; null, empty, any other string or a
        // non-String value returns false.
        Object params = SystemParamUtil.getAppParam("yem_ts", "yem_isgensupinnotify");
        if(YEM.isEmpty(params)) {
            return false;
        }

        if (params instanceof String) {
            return "Y".equals(String.valueOf(params));
        } else {
            return false;
        }

    }
}
