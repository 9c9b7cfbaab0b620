/*
 * Generates match relations for a bill on submit by inheriting them from the relations already
 * held by each entry row's upstream row, and revokes them on delete. Both paths first load the
 * match configuration for the current bill type and do nothing without one. On submit, matching
 * runs only when the configuration's yem_inheritupstream is A. All bills are then processed in one
 * required transaction, and each bill saves reversal relations row by row, then its new relations,
 * then itself with the updated yem_matchqty. The configuration group number CG selects the
 * purchase side, and any other group number selects the sales side.
 */
package yem.wm.pa.shmjs.purSalmatch.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.purSalmatch.op.validators.SubmitValidatorPlugin;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * Description: 采购与销售生成匹配关系单
 **/
public class MatchInventoryOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the extra field keys for the current bill type, so the configured entry and its
        // yem_matchqty column are present on the entities.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(billEntityType.getName(), true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // SubmitValidatorPlugin is registered for this operation's validation phase.
        e.addValidator(new SubmitValidatorPlugin());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        final String key = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();

        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(billEntityType.getName());
        // The configuration check comes before the switch, so a bill type without configuration is
        // neither matched on submit nor unmatched on delete.
        if (YEM.isEmpty(matchConfig)) return;
        switch (key) {
            case "submit":
                // 是否默认继承上游
                boolean isDefaultInherit = this.isDefaultInheritVerify(matchConfig);
                // A configuration that does not inherit upstream skips matching for all the
                // submitted bills.
                if (!isDefaultInherit) return;

                // 循环构建用户数据
                // The bills are matched in one transaction, so a failed save of the relations also
                // rolls back the reversal relations saved before it.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        for (DynamicObject entity : entities) {
                            purchaseSalesMatch(entity, matchConfig);
                        }
                    } catch (Throwable t) {
                        // Because Throwable is caught rather than Exception, errors also mark the
                        // transaction for rollback; rethrowing keeps the original failure for the
                        // caller.
                        txHandle.markRollback();
                        throw t;
                    }
                }
                break;

            case "delete":
                // Bills are unmatched one after another, and the first failed revocation throws
                // and leaves the remaining bills untouched.
                for (DynamicObject entity : entities) {
                    this.deleteOperation(entity, matchConfig);
                }
                break;
            default:
                break;
        }
    }

    /**
     * 删除操作
     *
     * @param entity 操作单据
     */
    private void deleteOperation(DynamicObject entity, DynamicObject matchConfig) {
        // 单据Id
        final long entityId = entity.getLong("id");

        // 获取操作的单据分录
        String entryName = matchConfig.getString("yem_matchentry");

        // 获取单据分录
        DynamicObjectCollection billEntry = entity.getDynamicObjectCollection(entryName);

        // 获取单据名称
        String name = entity.getDataEntityType().getName();

        // 循环构建子节点数据并验证数据
        for (DynamicObject row : billEntry) {
            // 获取单据分录Id
            final long rowId = row.getLong("id");

            // 根据单据Id与单据分录Id查询匹配关系数据
            List<DynamicObject> matchRelationList = MatchInventoryUtils.queryMatchRelation(false, name, entityId, rowId);

            // 为空,则直接继续下一轮循环
            if (matchRelationList.isEmpty()) continue;

            // 调用匹配关系撤销方法
            Boolean result = MatchInventoryUtils.unMatchRelation(false, name, entityId, rowId);
            // Revokes only rows that still have relations, passing the sales flag (false) for both
            // the lookup and the revocation. A false result aborts the delete with a fixed error
            // message, and rows revoked earlier in the loop are not restored here.
            if (!result) throw new KDBizException("\u5220\u9664\u5931\u8d25: \u64a4\u9500\u5339\u914d\u5173\u7cfb\u5931\u8d25\uff01");
        }
    }

    /**
     * 是否默认继承上游单据
     *
     * @param matchConfig 匹配关系配置项
     * @return 验证结果 true : 继承 false：不继承
     */
    private boolean isDefaultInheritVerify(DynamicObject matchConfig) {
        // 继承上游配置
        String isInheritup = matchConfig.getString("yem_inheritupstream");
        // Only the exact code A counts as inheriting; null or any other value returns false.
        return "A".equals(isInheritup);
    }

    /**
     * 生成采购销售匹配关系
     */
    private void purchaseSalesMatch(DynamicObject entity, DynamicObject matchConfig) {
        // 获取单据分录名称
        String entryName = matchConfig.getString("yem_matchentry");

        // 获取单据id
        final long entityId = entity.getLong("id");
        // 获取单据类型
        String name = billEntityType.getName();

        // 获取操作的单据分录
        DynamicObjectCollection billentry = entity.getDynamicObjectCollection(entryName);

        // 保存匹配关系
        List<DynamicObject> saveMatchRelation = new ArrayList<>();

        // 匹配数量
        Map<Long, BigDecimal> qtyMap = new HashMap<>();

        // 循环构建子节点数据并验证数据
        for (DynamicObject billRow : billentry) {
            // 获取单据分录Id
            final long rowId = billRow.getLong("id");

            // 生成基础信息数据
            Map<String, Object> data = MatchInventoryUtils.createNodeInfo(matchConfig, entity, rowId);
            // For each row, sums the quantities of its existing relations. When that sum is below
            // the row's yem_pqty, the remainder is split across the source row's relations in
            // query order, and each share gets a new relation and a reversal relation. Rows
            // without node info are skipped and get no entry in qtyMap.
            if (data == null) continue;

            // 是否采购
            DynamicObject group = matchConfig.getDynamicObject("group");
            String groupNumber = group.getString("number");
            // The side is fixed by the configuration, so every row of the bill uses the same isPur
            // value and key suffix.
            boolean isPur = "CG".equals(groupNumber);

            // 获取匹配数量
            BigDecimal qty = (BigDecimal) data.get("yem_pqty");

            // 已匹配数量
            List<DynamicObject> matchRelations = MatchInventoryUtils.queryMatchRelation(isPur, name, entityId, rowId);
            BigDecimal matchqty = BigDecimal.ZERO;
            if (!matchRelations.isEmpty()) {
                // The already matched quantity is the sum of yem_newmatchqty over this row's
                // relations; with none it stays zero. For example, qty 10 with 10 matched skips
                // the row, while 10 with 2 matched leaves 8.
                matchqty = matchRelations.stream()
                        .map(row -> row.getBigDecimal("yem_newmatchqty"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            // The total before matching is kept so that yem_matchqty can be restored if the final
            // save fails.
            qtyMap.put(rowId, matchqty);

            // 如果匹配数量大于等于需匹配数量
            if (qty.compareTo(matchqty) <= 0) continue;

            // 获取来源单据
            String srcbillkey = (String) data.get("yem_srcbillkey_" + (isPur ? "p" : "s"));
            // The source row is read from the p or s suffixed keys of the node info, following the
            // side chosen above.
            Long srcbillid = (Long) data.get("yem_srcbillid_" + (isPur ? "p" : "s"));
            Long srcbillentryid = (Long) data.get("yem_srcbillentryid_" + (isPur ? "p" : "s"));

            // Only relations already held by the source row can be inherited; without any, the row
            // is left as it is.
            List<DynamicObject> srcMatchRelations = MatchInventoryUtils.queryMatchRelation(isPur, srcbillkey, srcbillid, srcbillentryid);
            if (srcMatchRelations.isEmpty()) continue;

            // 剩余匹配数量
            BigDecimal remainingQty = qty.subtract(matchqty);

            // 验证匹配的预占库存是否满足
            if (!MatchInventoryUtils.isAvailableInventory(srcbillkey, srcbillid, srcbillentryid, remainingQty)) continue;

            // 是否尚未匹配
            boolean isExist = remainingQty.compareTo(qty) == 0;

            List<DynamicObject> saveComputMatchRelation = new ArrayList<>();
            // Past the reserved-inventory check, rowStart marks where this row's new relations
            // begin in saveMatchRelation, so they can be cut out if its reversal save fails.
            int rowStart = saveMatchRelation.size();

            // 循环构建匹配关系数据
            for (DynamicObject srcRelation : srcMatchRelations) {
                // 剩余数量已分配完则跳过
                if (remainingQty.compareTo(BigDecimal.ZERO) <= 0) continue;

                // 来源匹配关系的匹配数量
                BigDecimal newmatchqty = srcRelation.getBigDecimal("yem_newmatchqty");

                // 生成匹配关系
                if (isPur) {
                    Map<String, Object> salesRelation = new HashMap<>();
                    // The new relation's sales business node is taken from the source relation's
                    // yem_businessnode_p field, and the remaining sales-side fields are copied
                    // unchanged.
                    salesRelation.put("yem_businessnode_s", srcRelation.get("yem_businessnode_p"));

                    salesRelation.put("yem_computbillkeysale", srcRelation.get("yem_computbillkeysale"));
                    salesRelation.put("yem_computbillidsale", srcRelation.get("yem_computbillidsale"));
                    salesRelation.put("yem_computingidsale", srcRelation.get("yem_computingidsale"));

                    salesRelation.put("yem_salebill", srcRelation.get("yem_salebill"));
                    salesRelation.put("yem_salebillno", srcRelation.get("yem_salebillno"));
                    salesRelation.put("yem_salebillid", srcRelation.get("yem_salebillid"));
                    salesRelation.put("yem_salebillrowid", srcRelation.get("yem_salebillrowid"));

                    salesRelation.put("yem_mainbillkey_s", srcRelation.get("yem_mainbillkey_s"));
                    salesRelation.put("yem_mainbillno_s", srcRelation.get("yem_mainbillno_s"));
                    salesRelation.put("yem_mainbillid_s", srcRelation.get("yem_mainbillid_s"));
                    salesRelation.put("yem_mainbillentryid_s", srcRelation.get("yem_mainbillentryid_s"));

                    salesRelation.put("yem_srcbillkey_s", srcRelation.get("yem_srcbillkey_s"));
                    salesRelation.put("yem_srcbillno_s", srcRelation.get("yem_srcbillno_s"));
                    salesRelation.put("yem_srcbillid_s", srcRelation.get("yem_srcbillid_s"));
                    salesRelation.put("yem_srcbillentryid_s", srcRelation.get("yem_srcbillentryid_s"));

                    // The current row's node info is applied after the copied fields, so its
                    // values override any copied key with the same name; the same order is used on
                    // the sales branch.
                    salesRelation.putAll(data);
                    // Each share is the smaller of the quantity still left and the source
                    // relation's yem_newmatchqty; for example, 8 left against source relations of
                    // 5 and 6 gives shares of 5 and 3.
                    salesRelation.put("yem_pqty", remainingQty.compareTo(newmatchqty) > 0 ? newmatchqty : remainingQty);

                    // 保存匹配关系
                    DynamicObject cg = MatchInventoryUtils.createMatchRelation(salesRelation, "CG", "\u63d0\u4ea4\u81ea\u52a8\u5339\u914d\u3002");
                    // Purchase-side matches are typed CG with a fixed remark.
                    saveMatchRelation.add(cg);
                } else {
                    Map<String, Object> purchaseRelation = new HashMap<>();
                    purchaseRelation.put("yem_businessnode_p", srcRelation.get("yem_businessnode_p"));
                    purchaseRelation.put("yem_computingidpur", srcRelation.get("yem_computingidpur"));

                    purchaseRelation.put("yem_procurebill", srcRelation.get("yem_procurebill"));
                    purchaseRelation.put("yem_procurebillno", srcRelation.get("yem_procurebillno"));
                    purchaseRelation.put("yem_procurebillid", srcRelation.get("yem_procurebillid"));
                    purchaseRelation.put("yem_procurebillrowid", srcRelation.get("yem_procurebillrowid"));

                    purchaseRelation.put("yem_mainbillkey_p", srcRelation.get("yem_mainbillkey_p"));
                    purchaseRelation.put("yem_mainbillno_p", srcRelation.get("yem_mainbillno_p"));
                    purchaseRelation.put("yem_mainbillid_p", srcRelation.get("yem_mainbillid_p"));
                    purchaseRelation.put("yem_mainbillentryid_p", srcRelation.get("yem_mainbillentryid_p"));

                    purchaseRelation.put("yem_srcbillkey_p", srcRelation.get("yem_srcbillkey_p"));
                    purchaseRelation.put("yem_srcbillno_p", srcRelation.get("yem_srcbillno_p"));
                    purchaseRelation.put("yem_srcbillid_p", srcRelation.get("yem_srcbillid_p"));
                    purchaseRelation.put("yem_srcbillentryid_p", srcRelation.get("yem_srcbillentryid_p"));

                    purchaseRelation.putAll(data);
                    purchaseRelation.put("yem_pqty", remainingQty.compareTo(newmatchqty) > 0 ? newmatchqty : remainingQty);

                    // 保存匹配关系
                    DynamicObject xs = MatchInventoryUtils.createMatchRelation(purchaseRelation, "XS", "\u63d0\u4ea4\u81ea\u52a8\u5339\u914d\u3002");
                    // Sales-side matches are typed XS with the same remark.
                    saveMatchRelation.add(xs);
                }

                // 生成反冲关系
                DynamicObject minusMatchRelation = MatchInventoryUtils.createMinusMatchRelation(
                        isPur,
                        srcRelation.getLong("id"),
                        remainingQty.compareTo(newmatchqty) > 0 ? newmatchqty : remainingQty,
                        name, entityId, rowId,
                        "\u63d0\u4ea4\u81ea\u52a8\u5339\u914d\u3002"
                );
                // Each share also gets a reversal relation with the same quantity, built against
                // the source relation's id and pointing back to this bill and row; reversals are
                // saved per row below.
                saveComputMatchRelation.add(minusMatchRelation);

                // Sets yem_matchqty to qty minus what was left plus this share, which is matchqty
                // plus every share so far: with qty 10, matchqty 2 and shares of 5 then 3, it
                // becomes 7 and then 10.
                billRow.set("yem_matchqty", qty.subtract(remainingQty).add(remainingQty.compareTo(newmatchqty) > 0 ? newmatchqty : remainingQty));
                // Subtracting the full source quantity can take the remainder below zero (3 minus
                // 6 gives -3), and the zero check at the top of the loop then treats the row as
                // done.
                remainingQty = remainingQty.subtract(newmatchqty);
            }

            if (saveComputMatchRelation.isEmpty()) continue;
            // A row's reversals are saved before any of the bill's new relations.
            OperationResult minusResult = SaveServiceHelper.saveOperate(
                    "save",
                    "yem_pa_matchrelation",
                    saveComputMatchRelation.toArray(new DynamicObject[0]),
                    OperateOption.create()
            );
            // A row whose reversal relations were not saved keeps neither its new relations nor
            // its new match quantity.
            if (!minusResult.isSuccess()) {
                saveMatchRelation.subList(rowStart, saveMatchRelation.size()).clear();
                billRow.set("yem_matchqty", matchqty);
            }
        }

        // When no row produced a relation, nothing is saved, not even the bill.
        if (saveMatchRelation.isEmpty()) return;
        // The new relations of all rows are saved in one call.
        OperationResult saveResult = SaveServiceHelper.saveOperate(
                "save",
                "yem_pa_matchrelation",
                saveMatchRelation.toArray(new DynamicObject[0]),
                OperateOption.create()
        );

        if (!saveResult.isSuccess()) {
            // Resets every row's yem_matchqty to its total before matching and throws. On success
            // the bill itself is saved afterwards, so the new yem_matchqty values are stored.
            billentry.forEach(billRow -> billRow.set("yem_matchqty", qtyMap.get(billRow.getLong("id"))));
            throw new KDBizException("\u751f\u6210\u5339\u914d\u5173\u7cfb\u5931\u8d25!");
        }

        // 更新单据
        SaveServiceHelper.saveOperate("save", name, new DynamicObject[]{entity}, OperateOption.create());
    }

}
