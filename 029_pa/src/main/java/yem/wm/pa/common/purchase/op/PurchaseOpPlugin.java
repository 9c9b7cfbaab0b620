/*
 * Keeps purchase-sale match relation records (yem_pa_matchrelation) in step with a business bill
 * when the bill is audited or unaudited. After the operation transaction, each entry row is linked
 * to its upstream relation through field keys read from this bill type's match configuration. On
 * audit, the upstream relation passes to the current row, either whole or split by quantity. The
 * previous holder is pushed onto the relation's history entry yem_pa_cxppgx_cxjc. On unaudit, the
 * quantity goes back to an upstream relation on the same sale row, or the last history row is
 * popped to restore the previous holder. Each failed save or delete raises a KDBizException.
 */
package yem.wm.pa.common.purchase.op;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.wm.pa.common.purchase.op.validators.UnauditValidatorPlugin;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * @Description: 采销服务组-采销批量维护关系-操作插件
 */

public class PurchaseOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * Adds the field keys that DynamicObjectUtil.addFieldKey returns for this bill type to the
     * loaded properties. This lets the entry, source and quantity fields named in the match
     * configuration be read after the transaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // Registers UnauditValidatorPlugin next to any validators the base class adds.
        e.addValidator(new UnauditValidatorPlugin());
    }

    /**
     * 在操作事务之后处理的逻辑
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // The match configuration is looked up for every operation key, but it is used only for
        // audit and unaudit.
        String operationKey = e.getOperationKey();
        // 获取对应的单据配置
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(this.billEntityType.getName());
        // 判断是否为审核或者是反审核操作
        if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {

            // Bills are handled one at a time. An exception thrown for one bill stops processing
            // of all bills after it.
            for (DynamicObject entity : e.getDataEntities()) {
                purchaseSaleOperation(entity, matchConfig, operationKey);
            }
        }
    }

    /**
     * 关系列表操作数据以新增/修改/删除的形式进行
     * 审核：判断来源业务单据是否存在匹配关系数据, 若存在执行 -> 正向新增/修改
     * 反审核：判断当前业务单据是否存在匹配关系数据, 若存在执行 -> 反审核逆向修改
     *
     * @param entity        业务单据对象
     * @param matchConfig   单据配置动态对象
     * @param operationKey  操作标识
     */
    private void purchaseSaleOperation(DynamicObject entity, DynamicObject matchConfig, String operationKey) {
        // 获取单据配置中匹配分录标识
        String entryName = matchConfig.getString("yem_matchentry");
        // 获取实体编码
        String name = this.billEntityType.getName();
        // 获取业务单据id
        long id = entity.getLong("id");
        // 获取业务单号
        String number = entity.getString("billno");
        // 获取业务单上流业务单key
        String srcnum = matchConfig.getString("yem_srcnum");
        // Configured keys carry a prefix before the first dot, so "entry.srcbill" becomes
        // "srcbill". With no dot, indexOf returns -1, so the whole string is kept. The next three
        // keys are trimmed the same way.
        srcnum = srcnum.substring(srcnum.indexOf(".") + 1);
        // 获取业务单上流业务单号
        String srcbillnonum = matchConfig.getString("yem_srcbillnonum");
        srcbillnonum = srcbillnonum.substring(srcbillnonum.indexOf(".") + 1);
        // 获取业务单上流业务单id
        String srcidnum = matchConfig.getString("yem_srcidnum");
        srcidnum = srcidnum.substring(srcidnum.indexOf(".") + 1);
        // 获取业务单上流业务单分录id
        String srcentityidnum = matchConfig.getString("yem_srcentityidnum");
        srcentityidnum = srcentityidnum.substring(srcentityidnum.indexOf(".") + 1);

        // 获取业务单据分录数据集合
        DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryName);
        // Rows are processed in entry order. Each row is matched on its own against the relation
        // of the upstream row it came from.
        for (DynamicObject row : entry) {
            long entryId = row.getLong("id");
            // The upstream bill key, id and entry id are read from this row through the trimmed
            // configured keys. They select the upstream relations to query.
            String srcbillkey = row.getString(srcnum);
            long srcbillid = row.getLong(srcidnum);
            long srcentryid = row.getLong(srcentityidnum);
            // 查询上游单据匹配关系
            List<DynamicObject> srcMatchRelationList = MatchInventoryUtils.queryMatchRelation(true, srcbillkey, srcbillid, srcentryid);
            // The upstream query runs for both operations. Audit uses its first result, while
            // unaudit passes the whole list on so that a relation on the same sale row can be
            // found.
            switch (operationKey) {
                case "audit":
                    // 操作一执行审核操作
                    if (srcMatchRelationList.isEmpty()) {
                        // This continue sits inside the switch, so it moves to the next entry row.
                        // On audit, a row with no upstream relation is left untouched.
                        continue;
                    }
                    // Only the first upstream relation is used, even when the query returns
                    // several.
                    DynamicObject srcmatchRelation = srcMatchRelationList.get(0);
                    // 审核操作
                    auditOperation(row, srcmatchRelation, matchConfig, number, id, entryId);
                    break;
                case "unaudit":
                    // 查询当前业务单据匹配关系
                    List<DynamicObject> matchRelationList = MatchInventoryUtils.queryMatchRelation(true, name, id, entryId);
                    // On unaudit, the relation this bill row currently holds is looked up by this
                    // bill's entity name, id and entry id. Rows without one are skipped.
                    if (matchRelationList.isEmpty()) {
                        continue;
                    }
                    DynamicObject matchRelation = matchRelationList.get(0);
                    // 操作一反审核
                    unauditOperation(row, matchRelation, srcMatchRelationList, matchConfig);
                    break;
            }
        }
    }

    /**
     * 操作纬度的审核操作
     *
     * @param row               业务单据单据分录
     * @param matchRelation     上游业务单据采销匹配关系
     * @param matchConfig       单据配置动态对象
     * @param number            当前业务单据编号
     * @param id                当前业务单据id
     * @param entryId           当前业务单据分录id
     */
    private void auditOperation(DynamicObject row, DynamicObject matchRelation, DynamicObject matchConfig,
                                String number, long id, long entryId) {
        // 获取业务单据数量纬度
        String qtyName = matchConfig.getString("yem_qtyfiledkeys");
        // qty is this row's quantity and newmatchqty is the upstream relation's remaining
        // quantity. Take newmatchqty 10: with qty 10 or 12, the whole relation moves and keeps
        // quantity 10. With qty 4, the relation splits into a parent left at 6 and a new copy of 4
        // moved to this row.
        qtyName = qtyName.substring(qtyName.indexOf(".") + 1);
        // 获取当前匹配关系-可匹配数量(上游单据)
        BigDecimal newmatchqty = matchRelation.getBigDecimal("yem_newmatchqty");
        // 获取业务单据单据指定纬度后的数量
        BigDecimal qty = row.getBigDecimal(qtyName);
        // 判断单据变动的数量与本次操作单据数量进行对比进行正向新增/修改
        if (qty.compareTo(newmatchqty) >= 0) {
            // 本次操作可进行新增/修改
            DynamicObject newMatchRelation = relationshipPositiveModification(matchRelation, matchConfig, null, number, id, entryId);
            // 保存关系
            OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation",
                    new DynamicObject[]{newMatchRelation}, OperateOption.create());
            // A failed save throws, which stops the remaining rows and bills.
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采销匹配关系: %s，修改异常", newMatchRelation.getString("billno")));
            }
        } else {
            // 本次数量小于可匹配数量，拆分匹配关系
            // 修改上游单据数值，新增数据
            // 先复制一份匹配关系进行更新
            DynamicObject copyMatchRelation = BusinessDataServiceHelper.newDynamicObject("yem_pa_matchrelation");
            // Copies the upstream relation's values into a fresh relation object. This copy
            // becomes the part moved to this row.
            DynamicObjectUtils.copy(matchRelation, copyMatchRelation);
            // 生成单据编号
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule("yem_pa_matchrelation", copyMatchRelation, String.valueOf(YEM.getCurrentOrgId()));
            // The copy gets its own number from the code rule for yem_pa_matchrelation, evaluated
            // for the current organisation.
            copyMatchRelation.set("billno", CodeRuleServiceHelper.getNumber(codeRule, copyMatchRelation));
            // 修改父类数据
            matchRelation.set("yem_newmatchqty", newmatchqty.subtract(qty));
            // Both the available and matched quantities of the parent are set to the remainder,
            // e.g. 10 - 4 = 6.
            matchRelation.set("yem_matchqty", newmatchqty.subtract(qty));


            // 正向修改子类数据, 先新保存子类型数据，再保存父类型数据
            DynamicObject newCopyMatchRelation = relationshipPositiveModification(copyMatchRelation, matchConfig, qty, number, id, entryId);
            // 保存子数据
            OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation",
                    new DynamicObject[]{newCopyMatchRelation}, OperateOption.create());
            // The copy is saved before the parent. If this save fails, the exception is raised
            // before the parent's reduced quantity is written.
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采销匹配关系: %s，修改异常", matchRelation.getString("billno")));
            }

            // 保存父数据
            result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation",
                    new DynamicObject[]{matchRelation}, OperateOption.create());
            // The parent is saved second, holding only the remaining quantity.
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采销匹配关系: %s，修改异常", matchRelation.getString("billno")));
            }
        }
    }

    /**
     * 匹配关系 正向修改(新增/修改)逻辑
     *
     * @param matchRelation 采销匹配关系对象( 处于上游的业务单据 )
     * @param matchConfig   单据配置对象
     * @param qty           本次操作使用数量，若为空则不修改数量
     * @param number        本次操作业务单据编号
     * @param id            本次操作业务单据id
     * @param entryId       本次操作业务单据分录id
     * @return DynamicObject matchRelation 被修改采销匹配关系对象
     */
    private DynamicObject relationshipPositiveModification(DynamicObject matchRelation, DynamicObject matchConfig, BigDecimal qty,
                                                           String number, long id, long entryId) {
        // 修改可用数量以及已使用数量
        if (qty != null) {
            // A null qty means the whole relation moves, so both quantities keep their current
            // values.
            matchRelation.set("yem_newmatchqty", qty);
            matchRelation.set("yem_matchqty", qty);
        }
        // 修改匹配关系更新日期
        matchRelation.set("yem_matchtime", new Date());
        // 更新库存节点
        matchRelation.set("yem_businessnode_p", matchConfig.getDynamicObject("yem_inventorynode"));

        // The current holder is captured before its fields are overwritten, because it becomes
        // both the new history row and the source fields below. getString is called on
        // procureConfig, so the relation needs an existing yem_procurebill value.
        DynamicObject procureConfig = matchRelation.getDynamicObject("yem_procurebill");
        String procurebillno = matchRelation.getString("yem_procurebillno");
        long procurebillid = matchRelation.getLong("yem_procurebillid");
        long procurebillrowid = matchRelation.getLong("yem_procurebillrowid");

        // 更新为当前业务单据
        matchRelation.set("yem_procurebill", matchConfig);
        // The holder now points at this bill. yem_procurebill takes the match configuration object
        // itself, together with this bill's number, id and entry row id.
        matchRelation.set("yem_procurebillno", number);
        matchRelation.set("yem_procurebillid", id);
        matchRelation.set("yem_procurebillrowid", entryId);

        // 增加采购业务单据列表分录
        DynamicObjectCollection cxjcEntry = matchRelation.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");
        // The history entry works as a stack. Each audit appends the previous holder, and
        // relationshipReverseModification pops the last row to undo it.
        DynamicObject newRow = cxjcEntry.addNew();
        // 采购单据编码
        newRow.set("yem_srcbillkey_p_j", procureConfig.getString("number"));
        // 采购单据业务单号
        newRow.set("yem_srcbillno_p_j", procurebillno);
        // 采购单据id
        newRow.set("yem_srcbillid_p_j", procurebillid);
        // 采购单据业务单分录id
        newRow.set("yem_srcbillentryid_p_j", procurebillrowid);
        // 采购单据动态对象
        newRow.set("yem_procurebill_j", procureConfig);

        // 采购单据编码
        matchRelation.set("yem_srcbillkey_p", procureConfig.getString("number"));
        // 采购单据业务单号
        matchRelation.set("yem_srcbillno_p", procurebillno);
        // 采购单据id
        matchRelation.set("yem_srcbillid_p", procurebillid);
        // 采购单据业务单分录id
        matchRelation.set("yem_srcbillentryid_p", procurebillrowid);

        // Returns the same object it modified, and the caller saves it.
        return matchRelation;
    }

    /**
     * 反审核 操作 扣减业务单据操作
     *
     * @param row               当前业务单据分录
     * @param matchRelation     当前业务单据的采销匹配关系
     * @param matchRelationList 当前来源业务单据的采销匹配关系(上游)
     * @param matchConfig       单据配置动态对象
     */
    private void unauditOperation(DynamicObject row, DynamicObject matchRelation, List<DynamicObject> matchRelationList, DynamicObject matchConfig) {
        // 获取业务单据数量纬度
        String qtyName = matchConfig.getString("yem_qtyfiledkeys");
        qtyName = qtyName.substring(qtyName.indexOf(".") + 1);
        // 获取当前匹配关系-可匹配数量
        BigDecimal newmatchqty = matchRelation.getBigDecimal("yem_newmatchqty");
        // 获取业务单据单据指定纬度后的数量
        BigDecimal qty = row.getBigDecimal(qtyName);

        // 匹配关系采购分录集合
        DynamicObjectCollection cxjcEntry = matchRelation.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");
        // An empty history means no audit has handed this relation over. There is no holder to
        // restore, so nothing is saved.
        if (cxjcEntry.isEmpty()) {
            // 空值数据不必执行反审核操作
            return;
        }

        // 只保留同一销售行的上游匹配关系
        long saleBillRowId = matchRelation.getLong("yem_salebillrowid");
        // Keeps only the upstream relations whose yem_salebillrowid equals this relation's.
        // Relations for other sale rows are ignored when deciding where the quantity goes.
        matchRelationList = matchRelationList.stream().filter(single -> single.getLong("yem_salebillrowid") == saleBillRowId).collect(Collectors.toList());
        if (!matchRelationList.isEmpty()) {
            // 上游存在同一销售行的匹配关系：数量补回上游匹配关系
            DynamicObject srcMatchRelation = matchRelationList.get(0);
            BigDecimal srcNewmatchqty = srcMatchRelation.getBigDecimal("yem_newmatchqty");
            // Adds this relation's remaining quantity back to the first matching upstream
            // relation. For example, upstream 6 plus 4 sets both quantities to 10.
            srcMatchRelation.set("yem_newmatchqty", srcNewmatchqty.add(newmatchqty));
            srcMatchRelation.set("yem_matchqty", srcNewmatchqty.add(newmatchqty));

            // 1.保存上游锁定数量补回至上游单据匹配关系
            OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation",
                    new DynamicObject[]{srcMatchRelation}, OperateOption.create());
            // The upstream save comes first. If it fails, the exception is raised before the
            // delete, so this relation remains.
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采销匹配关系: %s，修改异常", srcMatchRelation.getString("billno")));
            }
            // 2.保存后删除当前匹配关系
            result = OperationServiceHelper.executeOperate("delete", "yem_pa_matchrelation",
                    new DynamicObject[]{matchRelation}, OperateOption.create());
            // Once its quantity is merged upstream, this relation is deleted rather than rolled
            // back through its history.
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采销匹配关系: %s，删除异常", matchRelation.getString("billno")));
            }
        } else {
            // 上游不存在匹配关系：逆向修改当前匹配关系
            DynamicObject newMatchRelation = relationshipReverseModification(matchRelation);
            // 更新匹配关系表
            OperationResult result = OperationServiceHelper.executeOperate("save", "yem_pa_matchrelation",
                    new DynamicObject[]{newMatchRelation}, OperateOption.create());
            // With no upstream relation on the same sale row, the relation steps back one holder
            // through relationshipReverseModification and is saved.
            if (!result.isSuccess()) {
                throw new KDBizException(String.format("采销匹配关系: %s，修改异常", newMatchRelation.getString("billno")));
            }
        }
    }

    /**
     * 反向修改(减)逻辑
     *
     * @param matchRelation 采销匹配关系对象( 处于下游的业务单据 )
     * @return DynamicObject matchRelation 被修改采销匹配关系对象
     */
    private DynamicObject relationshipReverseModification(DynamicObject matchRelation) {
        // 修改匹配关系更新日期
        matchRelation.set("yem_matchtime", new Date());

        // 匹配关系采购分录集合
        DynamicObjectCollection cxjcEntry = matchRelation.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");

        // 取数据集合末行数据
        DynamicObject lastRow = cxjcEntry.get(cxjcEntry.size() - 1);
        // 删除末行数据，其信息已存于lastRow中
        cxjcEntry.remove(lastRow);
        // 上游单据动态对象
        DynamicObject procurebill = lastRow.getDynamicObject("yem_procurebill_j");
        // 上游单据业务单号
        String srcbillno = lastRow.getString("yem_srcbillno_p_j");
        // 上游单据id
        long srcbillid = lastRow.getLong("yem_srcbillid_p_j");
        // 上游单据业务单分录号
        long srcbillentryid = lastRow.getLong("yem_srcbillentryid_p_j");

        // The popped row names the previous holder, and its bill object, number, id and row id
        // become the current holder again. The caller returns early on an empty history, so taking
        // the last row always finds one.
        matchRelation.set("yem_procurebill", procurebill);
        matchRelation.set("yem_procurebillno", srcbillno);
        matchRelation.set("yem_procurebillid", srcbillid);
        matchRelation.set("yem_procurebillrowid", srcbillentryid);
        // 恢复库存节点
        procurebill = BusinessDataServiceHelper.loadSingle(procurebill.getPkValue(), procurebill.getDynamicObjectType().getName());
        // The holder's bill object is reloaded by its primary key and entity type. Its
        // yem_inventorynode then restores the business node.
        matchRelation.set("yem_businessnode_p", procurebill.getDynamicObject("yem_inventorynode"));

        // 判断是否存在下一级分录数据

        if (cxjcEntry.size() - 1 >= 0) {
            //存在下一级数据
            DynamicObject lastBeforeRow = cxjcEntry.get(cxjcEntry.size() - 1);

            // 业务单据key
            matchRelation.set("yem_srcbillkey_p", lastBeforeRow.getString("yem_srcbillkey_p_j"));
            // 业务单据号
            matchRelation.set("yem_srcbillno_p", lastBeforeRow.getString("yem_srcbillno_p_j"));
            // 业务单据id
            matchRelation.set("yem_srcbillid_p", lastBeforeRow.getLong("yem_srcbillid_p_j"));
            // 业务单据分录id
            matchRelation.set("yem_srcbillentryid_p", lastBeforeRow.getLong("yem_srcbillentryid_p_j"));
        } else {
            // 无下一级数据时来源信息置空
            // 业务单据key
            matchRelation.set("yem_srcbillkey_p", null);
            // 业务单据号
            matchRelation.set("yem_srcbillno_p", null);
            // 业务单据id
            matchRelation.set("yem_srcbillid_p", null);
            // 业务单据分录id
            matchRelation.set("yem_srcbillentryid_p", null);
        }
        // After the pop, the new last row, if any, supplies the source fields; otherwise they are
        // cleared. For example, history [A, B] with holder C becomes holder B with source A, and a
        // second unaudit gives holder A with no source.
        return matchRelation;
    }
}
