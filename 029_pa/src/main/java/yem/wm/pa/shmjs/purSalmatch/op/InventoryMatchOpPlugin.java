/*
 * Records match relations when a bill is submitted and removes them when it is unsubmitted. On
 * submit, the node info built for each entry row of the bill is merged with node info from the
 * purchase bill row that the entry points to through yem_procurebill, yem_procurebillid and
 * yem_procurebillrowid. Each merged map becomes one yem_pa_matchrelation record, and the records
 * are saved bill by bill. On unsubmit, the relations found for each bill are deleted. Submission
 * checks come from InventorySubmitValidatorPlugin, and the fields the submit path reads are
 * requested in onPreparePropertys.
 */
package yem.wm.pa.shmjs.purSalmatch.op;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.wm.pa.shmjs.purSalmatch.op.validators.InventorySubmitValidatorPlugin;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

public class InventoryMatchOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the field keys that DynamicObjectUtil builds for the current bill type to the
        // fields loaded for this operation; the submit path later reads billentry and its
        // yem_procurebill columns from the loaded entities.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Validators added here run in the operation's validation phase, ahead of the transaction
        // hooks below.
        e.addValidator(new InventorySubmitValidatorPlugin());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // 获取操作标识
        String operationKey = e.getOperationKey();

        // 获取操作单据
        DynamicObject[] dataEntity = e.getDataEntities();

        // Only submit and unsubmit do any work. Every other operation key leaves the bills
        // untouched, and unsubmit drops into the default branch after its delete, where nothing
        // more happens.
        switch (operationKey) {
            case "submit":
                this.generateProcurementSalesMatch(e, dataEntity);
                break;
            case "unsubmit":
                this.deleteProcurementSalesMatch(dataEntity);
            default:
                break;
        }
    }

    /**
     * Returns at once when the current bill type has no match configuration. A row is skipped when
     * node info cannot be built for either side or when the purchase bill's type has no
     * configuration, so a bill can save fewer relations than it has entry rows.
     */
    private void generateProcurementSalesMatch(BeforeOperationArgs e, DynamicObject[] dataEntities) {

        // 获取当前单据类型
        String billName = this.billEntityType.getName();

        // 查询销售单生成匹配关系配置
        DynamicObject salesConfig = MatchInventoryUtils.getMatchBillConfig(billName);
        if (Objects.isNull(salesConfig)) return;

        // 遍历单据
        for (DynamicObject entity : dataEntities) {

            // 创建集合
            List<DynamicObject> saveMatchRelation = new ArrayList<>();

            // 获取单据单据分录
            DynamicObjectCollection billentry = entity.getDynamicObjectCollection("billentry");

            // 遍历分录
            for (DynamicObject row : billentry) {

                // 生成销售节点信息
                Map<String, Object> salesRelationship = MatchInventoryUtils.createNodeInfo(salesConfig, entity, row.getLong("id"));
                // Sales-side node info comes from this bill and row; without it the row cannot
                // form a pair.
                if (salesRelationship == null) continue;

                // 采购单标识
                String procurebill = row.getString("yem_procurebill");

                // 采购单id
                long procurebillid = row.getLong("yem_procurebillid");

                // 采购单分录
                long procurebillrowid = row.getLong("yem_procurebillrowid");

                // 查询采购单
                QFilter filter = new QFilter("id", "=", procurebillid);
                // The purchase bill is loaded under its own entity key, so its type name, not the
                // current bill's, selects the purchase configuration below.
                DynamicObject purchaseEntity = BusinessDataServiceHelper.loadSingle(procurebill, filter.toArray());

                // 查询采购匹配关系配置
                DynamicObject purchaseConfig = MatchInventoryUtils.getMatchBillConfig(purchaseEntity.getDataEntityType().getName());
                if (Objects.isNull(purchaseConfig)) continue;

                Map<String, Object> purchaseRelationship = MatchInventoryUtils.createNodeInfo(purchaseConfig, purchaseEntity, procurebillrowid);

                if (purchaseRelationship == null) continue;
                // Sales keys are copied over the purchase map, so the sales value wins on any key
                // present in both.
                purchaseRelationship.putAll(salesRelationship);

                // 保存匹配关系
                DynamicObject xs = MatchInventoryUtils.createMatchRelation(purchaseRelationship, "XS", "\u7528\u6237\u624b\u52a8\u5339\u914d\u3002");
                // Relations built here are typed XS and carry a fixed remark text.
                saveMatchRelation.add(xs);
            }

            // One save covers all of a bill's relations. A failure cancels the operation, and the
            // exception stops any bills not yet processed; relations already saved for earlier
            // bills are not undone here.
            OperationResult saveResult = SaveServiceHelper.saveOperate(
                    "save", "yem_pa_matchrelation",
                    saveMatchRelation.toArray(new DynamicObject[0]),
                    OperateOption.create()
            );

            if (!saveResult.isSuccess()) {
                e.setCancel(true);
                throw new KDBizException("\u4fdd\u5b58\u5339\u914d\u5173\u7cfb\u5931\u8d25!");
            }
        }
    }

    /**
     * Works on the bill as a whole: the query passes the bill id with 0 in place of an entry id.
     * The primary keys of the relations it returns are passed to a single delete call per bill.
     */
    private void deleteProcurementSalesMatch(DynamicObject[] dataEntities) {
        // 获取当前单据类型
        String billName = this.billEntityType.getName();

        for (DynamicObject entity : dataEntities) {

            // 查询当前单据匹配关系
            List<DynamicObject> matchRelation = MatchInventoryUtils.queryMatchRelation(false, billName, entity.getLong("id"), 0L);
            if (!matchRelation.isEmpty()) {
                List<Object> matchRelationIdList = matchRelation.stream().map(DataEntityBase::getPkValue).collect(Collectors.toList());
                if (!matchRelationIdList.isEmpty()) {
                    DeleteServiceHelper.delete(MetadataServiceHelper.getDataEntityType("yem_pa_matchrelation"), matchRelationIdList.toArray());
                }
            }
        }
    }
}
