/*
 * Operation plugin on a payment bill whose entries point to receipt bill entries through
 * `yem_recid` and `yem_recentryid`. During `beforesubmit` it rejects a bill whose summed
 * `e_actamt` for one receipt entry exceeds that entry's `yem_canrecamt`. After the audit
 * transaction it adds each payment entry's `e_actamt` to the linked receipt entry's
 * `yem_returnamt`; after unaudit it subtracts it. In both cases it recomputes `yem_canrecamt` and
 * saves the receipt bill.
 */
package yem.wm.cn.ident.module.opplugin.op;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 付款重认定回写
 */
public class PaySubmitOp extends AbstractOperationServicePlugIn {

    /**
     * These fields must be loaded for both the validator and `backRec` to read them from the data
     * entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("yem_recid");
        fieldKeys.add("yem_recentryid");
        fieldKeys.add("e_actamt");
        fieldKeys.add("yem_recbillno");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is registered only when the operation key is `beforesubmit`; audit and
        // unaudit run without it.
        String key = (String) operateMeta.get("key");

        if ("beforesubmit".equals(key)) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    for (ExtendedDataEntity extendedData : this.getDataEntities()) {
                        DynamicObject dataEntity = extendedData.getDataEntity();
                        DynamicObjectCollection entryRow = dataEntity.getDynamicObjectCollection("entry");
                        // The running totals are per payment bill and keyed by receipt entry id.
                        // Rows in other payment bills do not count toward the limit.
                        Map<Long, BigDecimal> usedAmt = new HashMap<>();
                        for (DynamicObject row : entryRow) {
                            List<QFilter> qFilters = new ArrayList<>();
                            qFilters.add(new QFilter("id", "=", row.getLong("yem_recid")));
                            qFilters.add(new QFilter("entry.id", "=", row.getLong("yem_recentryid")));
                            // The current `yem_canrecamt` is read from the receipt bill for the
                            // exact bill id and entry id. If the query does not return exactly one
                            // row, that payment row is skipped without a message.
                            DynamicObjectCollection bills = QueryServiceHelper.query("cas_recbill", "entry.yem_canrecamt yem_canrecamt", qFilters.toArray(new QFilter[0]));
                            if (bills.size() == 1) {
                                BigDecimal canrecamt = bills.get(0).getBigDecimal("yem_canrecamt");
                                // The summed refund amount of the rows linked to this receipt entry
                                // may not exceed yem_canrecamt; an equal amount is allowed.
                                BigDecimal sumAmt = usedAmt.merge(row.getLong("yem_recentryid"), row.getBigDecimal("e_actamt"), BigDecimal::add);
                                // For example, with `canrecamt` 100 and two rows of 60 and 50 for
                                // the same entry, the running sum reaches 110 on the second row,
                                // so a message is added.
                                if (canrecamt.compareTo(sumAmt) < 0) {
                                    this.addMessage(extendedData, String.format("付款单据编号为：%s，对应的收款单据编号%s可重认定金额小于本次退款金额，请检查。", dataEntity.getString("billno"), row.getString("yem_recbillno")));
                                }
                            }

                        }
                    }
                }
            });
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Each data entity is dispatched by operation key; any key other than audit or unaudit
        // does nothing.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            switch (e.getOperationKey()) {
                case "audit":
                    backRec(dataEntity, true);
                    break;
                case "unaudit":
                    backRec(dataEntity, false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 回写收款金额
     *
     * @param dataEntity 付款单据dy
     * @param isadd      是否是审核
     */
    private void backRec(DynamicObject dataEntity, boolean isadd) {
        DynamicObjectCollection entryRow = dataEntity.getDynamicObjectCollection("entry");
        for (DynamicObject entry : entryRow) {
            Long recid = entry.getLong("yem_recid");
            long recentryid = entry.getLong("yem_recentryid");
            // The receipt bill is loaded once per payment entry. A missing bill causes that entry
            // to be skipped.
            DynamicObject recbill = BusinessDataServiceHelper.loadSingleFromCache(recid, "cas_recbill");
            if (recbill != null) {
                DynamicObjectCollection recEntryRow = recbill.getDynamicObjectCollection("entry");
                for (DynamicObject recEntry : recEntryRow) {
                    if (recEntry.getLong("id") == recentryid) {
                        BigDecimal e_actamt = entry.getBigDecimal("e_actamt");
                        // On unaudit the amount is negated, so the same addition reverses what
                        // audit wrote.
                        e_actamt = isadd ? e_actamt : BigDecimal.ZERO.subtract(e_actamt);
                        e_actamt = e_actamt.add(recEntry.getBigDecimal("yem_returnamt"));
                        recEntry.set("yem_returnamt", e_actamt);
                        BigDecimal actamt = recEntry.getBigDecimal("e_actamt");
                        BigDecimal recamt = recEntry.getBigDecimal("yem_recamt");
                        // `yem_canrecamt` = `e_actamt - yem_recamt - new yem_returnamt`. For
                        // example, 100 - 30 with a return going from 20 to 70 on audit gives 0;
                        // unaudit of the same 50 restores the return to 20 and the available
                        // amount to 50.
                        recEntry.set("yem_canrecamt", actamt.subtract(recamt).subtract(e_actamt));
                    }
                }
                // The whole receipt bill is saved once for each payment entry that references it,
                // even if no entry id matched.
                SaveServiceHelper.save(new DynamicObject[]{recbill});
            }
        }
    }

}
