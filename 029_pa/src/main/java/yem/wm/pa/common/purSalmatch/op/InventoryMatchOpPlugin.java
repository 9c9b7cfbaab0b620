/*
 * Builds and removes purchase-sales match relations when a bill is submitted or unsubmitted.
 * Before the operation transaction, "submit" turns each entry row into one "yem_pa_matchrelation"
 * record. That record combines node info from the bill with node info from the purchase bill row
 * that the entry references, and each bill's records are saved in one batch. "unsubmit" deletes
 * every relation found for the bill. Field keys are extended first so the entry fields read here
 * are loaded, and a submit validator is attached.
 */
package yem.wm.pa.common.purSalmatch.op;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.wm.pa.common.purSalmatch.op.validators.InventorySubmitValidatorPlugin;
import yem.wm.pa.common.utils.MatchInventoryUtils;

/**
 * @Title:InventoryMatchOpPlugin 采销匹配提交、撤销提交操作处理函数
 */
public class InventoryMatchOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Operation plugins only load requested fields, so this adds the bill's keys, including
        // billentry and its yem_procurebill* fields.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    /** 添加提交校验器
     * @param e AddValidatorsEventArgs
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator is added without checking the operation key, so it is attached for every
        // operation bound to this plugin.
        e.addValidator(new InventorySubmitValidatorPlugin());
    }


    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Both branches run before the transaction; an exception thrown here aborts the operation.
        switch (e.getOperationKey()) {
            case "submit":
                this.generateProcurementSalesMatch(e, e.getDataEntities());
                break;
            case "unsubmit":
                this.deleteProcurementSalesMatch(e.getDataEntities());
                break;
            default: break;
        }
    }

    /**
     * 生成采购与销售的对应的关系
     * @param e
     * @param dataEntities
     */
    private void generateProcurementSalesMatch(BeforeOperationArgs e, DynamicObject[] dataEntities) {
        String billName = this.billEntityType.getName();
        // A bill type with no match configuration creates no relations on submit.
        DynamicObject salesConfig = MatchInventoryUtils.getMatchBillConfig(billName);
        if (Objects.isNull(salesConfig)) {
            return;
        }
        // 遍历单据
        for (DynamicObject entity : dataEntities) {
            // One list per bill; the save below runs for each bill even when the list is empty.
            List<DynamicObject> saveMatchRelation = new ArrayList<>();
            DynamicObjectCollection billentry = entity.getDynamicObjectCollection("billentry");
            // 再取分录
            for (DynamicObject row : billentry) {
                // 获取销售节点信息
                Map<String, Object> salesRelationship = MatchInventoryUtils.createNodeInfo(salesConfig, entity, row.getLong("id"));
                if (salesRelationship == null) {
                    continue;
                }
                // 根据采购单, 查询采购配置单据
                String procurebill = row.getString("yem_procurebill");
                // Each entry row stores the purchase bill's entity name, its id and the matching
                // purchase row id.
                long procurebillid = row.getLong("yem_procurebillid");
                long procurebillrowid = row.getLong("yem_procurebillrowid");
                QFilter filter = new QFilter("id",QCP.equals, procurebillid);
                DynamicObject purchaseEntity = BusinessDataServiceHelper.loadSingle(procurebill, filter.toArray());
                // The purchase bill must have its own match configuration; otherwise the row is
                // skipped.
                DynamicObject purchaseConfig = MatchInventoryUtils.getMatchBillConfig(purchaseEntity.getDataEntityType().getName());
                if (Objects.isNull(purchaseConfig)) {
                    continue;
                }
                // 获取采购节点信息
                Map<String, Object> purchaseRelationship = MatchInventoryUtils.createNodeInfo(purchaseConfig, purchaseEntity, procurebillrowid);
                if (purchaseRelationship == null) {
                    continue;
                }
                // 采购和销售节点合并
                purchaseRelationship.putAll(salesRelationship);
                // Each merged map becomes one relation typed "XS" with a fixed manual-match
                // remark.
                DynamicObject xs = MatchInventoryUtils.createMatchRelation(purchaseRelationship, "XS", "用户手动匹配。");
                saveMatchRelation.add(xs);
            }
            // 将采购销售关系进行保存
            OperationResult saveResult = SaveServiceHelper.saveOperate("save",
                "yem_pa_matchrelation", saveMatchRelation.toArray(new DynamicObject[0]),
                OperateOption.create());
            // A failed save cancels the operation and throws, stopping the submit with that
            // message.
            if (!saveResult.isSuccess()) {
                e.setCancel(true);
                throw new KDBizException("保存匹配关系失败!");
            }
        }
    }

    /**
     * 删除上游与当前单据的对应关系
     * @param dataEntities 数据集
     */
    private void deleteProcurementSalesMatch(DynamicObject[] dataEntities) {
        String billName = this.billEntityType.getName();
        for (DynamicObject entity : dataEntities) {
            // Relations are looked up by bill name and id with 0L as the row argument; every one
            // returned is deleted by primary key.
            List<DynamicObject> matchRelation = MatchInventoryUtils.queryMatchRelation(false, billName, entity.getLong("id"), 0L);
            if (!matchRelation.isEmpty()) {
                List<Object> matchRelationIdList = matchRelation.stream().map(DataEntityBase::getPkValue)
                    .collect(Collectors.toList());
                if (!matchRelationIdList.isEmpty()) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("yem_pa_matchrelation"), matchRelationIdList.toArray());
                }
            }
        }
    }

}
