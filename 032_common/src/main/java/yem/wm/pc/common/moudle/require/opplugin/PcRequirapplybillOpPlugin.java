/*
 * Guards and carries out the unaudit of a requirement application bill. The validator rejects each
 * bill whose linked task pool records are not all in demand state A. On unaudit, the transaction
 * hook then deletes the task pool records and then the purchase requisitions that point back to
 * the selected bills, inside one required transaction. The fields added in onPreparePropertys give
 * both steps the bill's id and billno.
 */
package yem.wm.pc.common.moudle.require.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

/*
*需求申请单反审核逻辑的插件
*/
public class PcRequirapplybillOpPlugin extends AbstractOperationServicePlugIn {
    /**
     * Form key of the task pool records. Both the validator and the delete step query this form by
     * its yem_srcbillid field, which they match against the source bill's primary key as a string.
     */
    private String subBillnoName = "yem_pc_reqpooltpl";// 任务池子单据

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // billno must be among the loaded fields because the validator's error message reads it
        // for the bill that fails.
        List<String> fields = args.getFieldKeys();
        fields.add("id");
        fields.add("billno");
        fields.add("yem_pc_xqsq_wlmx");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                List<QFilter> qFilters = new ArrayList<>();
                List<String> pkIds = new ArrayList<>();
                for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                    // The filter list is reused across bills, so it is cleared on each pass;
                    // otherwise one bill's primary key filter would carry into the next bill's
                    // queries.
                    qFilters.clear();
                    DynamicObject billData = extendedDataEntity.getDataEntity();
                    qFilters.add(new QFilter("yem_srcbillid", "=", billData.getPkValue().toString()));
                    DynamicObject[] allReqpolltpl
                            = BusinessDataServiceHelper.load(subBillnoName, "id", qFilters.toArray(new QFilter[qFilters.size()]));

                    // The second query adds the state A filter to the first, so it returns a
                    // subset of the first, and equal counts mean every linked record is in state
                    // A. For example, 3 linked records with only 2 in state A gives 2 != 3 and
                    // blocks this bill. A bill with no linked records gives 0 == 0 and passes.
                    qFilters.add(new QFilter("yem_demandstate", "=", "A"));
                    DynamicObject[] undoReqpolltpl
                            = BusinessDataServiceHelper.load(subBillnoName, "id", qFilters.toArray(new QFilter[qFilters.size()]));

                    if (undoReqpolltpl.length != allReqpolltpl.length) {
                        this.addErrorMessage(extendedDataEntity,
                                String.format(ResManager.loadKDString("PR号为%s的分录行所对应任务池单据存在已分配，不允许反审核", "PscRequirapplybillOpPlugin_0", "yem-pur", new Object[0])
                                        , billData.getString("billno")));
                    }
                }
            }
        });
    }

    /*
     *需求申请单反审核时删除下游单据数据
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operationKey = e.getOperationKey();
        // Only the unaudit key deletes downstream data; every other operation key falls to default
        // and does nothing here.
        switch (operationKey) {
            case "unaudit":
                // A failed delete cancels the unaudit and rolls back the deletes already made.
                try (TXHandle tx = TX.required()) {
                    deleteSubBillnoData(e);
                    if (e.isCancel()) {
                        tx.markRollback();
                    }
                }
                break;
            default:
                break;
        }
    }

    /*
     *删除任务池单据与采购申请单数据
     * @param e  需求申请单反审核参数
     */
    private void deleteSubBillnoData(BeforeOperationArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        List<QFilter> qFilters = new ArrayList<>();
        List<String> pkIds = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            pkIds.add(row.getPkValue().toString());
        }
        qFilters.clear();
        // 删除任务池单据数据
        String selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast(subBillnoName);
        // Every field of the task pool form is loaded, and all records whose yem_srcbillid matches
        // any selected bill are removed in a single delete operation.
        DynamicObject[] load = BusinessDataServiceHelper.load(subBillnoName, selectfieldsFast,
                new QFilter[]{new QFilter("yem_srcbillid", "in", pkIds)});
        OperationResult result = OperationServiceHelper.executeOperate("delete", subBillnoName, load);
        // On failure the method returns early, so purchase requisitions are not touched and the
        // caller rolls back.
        if (!result.isSuccess()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMessage());
            return;
        }

        // 删除采购申请单数据
        List<QFilter> qFilterscgsq = new ArrayList<>();
        List<Long> pkIdscgsq = new ArrayList<>();
        for (DynamicObject row : dataEntities) {
            // Here the primary key is cast to Long because yem_sourcebillid is matched against
            // numeric ids, unlike the string ids used for the task pool. A key of any other type
            // throws ClassCastException.
            pkIdscgsq.add((Long) row.getPkValue());
        }
        qFilterscgsq.clear();
        selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast("yem_pc_purrequisition");
        load = BusinessDataServiceHelper.load("yem_pc_purrequisition", selectfieldsFast,
                new QFilter[]{new QFilter("yem_sourcebillid", "in", pkIdscgsq)});
        result = OperationServiceHelper.executeOperate("delete", "yem_pc_purrequisition", load);
        // A failure here also cancels the unaudit, and the rollback in
        // beforeExecuteOperationTransaction undoes the task pool deletes made above.
        if (!result.isSuccess()) {
            e.setCancel(true);
            e.setCancelMessage(result.getMessage());
        }
    }
}
