/*
 * On audit of a record document, reverses and reissues the receipt or payment bills its rows refer
 * to, then writes the recorded amounts back onto the original bill rows.
 * beforeExecuteOperationTransaction runs mainLogic in a required transaction for each audited
 * document not flagged as beginning data. Per referenced bill, mainLogic calls createRedBill,
 * createBlueBill and backIdentAmt in that order. The red and blue bills are deep clones of the
 * original whose entries are rebuilt from the document's entry-level rows, matched by bill entry
 * id. setCreateValue numbers each one before it is submitted, audited and saved; any failure
 * throws KDBizException and rolls the whole transaction back.
 */
package yem.wm.cn.ident.module.opplugin.op;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;

public class RecordAuditOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {

            // Replaces the operation's entity with a copy loaded by id and entity name, so the
            // fields read below come from that loaded copy rather than from the operation's
            // prepared field set.
            dataEntity = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getLong("id"),
                    dataEntity.getDataEntityType().getName());
            // Documents marked as beginning data are audited without creating or changing any
            // bills.
            if (!dataEntity.getBoolean("yem_isbeginning")) {
                // Each document gets its own required transaction; marking rollback before
                // rethrowing undoes every bill already submitted, audited or saved for that
                // document when a later step fails.
                try (TXHandle tx = TX.required()) {
                    try {
                        mainLogic(dataEntity);
                    } catch (Throwable t) {
                        tx.markRollback();
                        throw t;
                    }
                }
            }
        }
    }

    private void mainLogic(DynamicObject dataEntity) {
        String datatype = dataEntity.getString("yem_datatype");
        // Type "1" works on receipt bills (cas_recbill) and "2" on payment bills (cas_paybill);
        // any other type leaves all bills untouched.
        if (datatype.equals("1") || datatype.equals("2")) {
            DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_ysfkxx");
            // Keys give the distinct bills to process. The grouped rows are only read again for
            // the bill number shown in error messages.
            Map<Long, List<DynamicObject>> groupByBillId =
                    collection.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_recpayid")));

            for (Long billId : groupByBillId.keySet()) {

                // Red, blue and write-back run per bill in this order. backIdentAmt reloads the
                // original bill itself, and the clones made by the first two do not change it.
                createRedBill(billId, groupByBillId, datatype, dataEntity);
                createBlueBill(billId, groupByBillId, datatype, dataEntity);
                backIdentAmt(billId, dataEntity, datatype);

            }
        }
    }

    /**
     * Adds the recorded amounts to the original bill's received amount and recomputes the
     * remaining amount. Example: e_actamt 1000, yem_recamt 200, yem_returnamt 50 and record rows
     * of 100 and 150 give yem_recamt 450 and yem_canrecamt 1000 - 450 - 50 = 500.
     */
    private void backIdentAmt(Long billId, DynamicObject dataEntity, String datatype) {
        String billKey = "1".equals(datatype) ? "cas_recbill" : "cas_paybill";
        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
        // Groups every entry-level row of the document, not only this bill's. Matching against the
        // bill's own entry ids below limits the work to this bill.
        Map<Long, List<DynamicObject>> groupByEntryId =
                entryRows.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_recpayentryidx")));
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, billKey);
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("entry");

        for (DynamicObject row : rows) {
            Long entryId = row.getLong("id");
            if (groupByEntryId.containsKey(entryId)) {
                BigDecimal amt = groupByEntryId.get(entryId).stream().map(x -> x.getBigDecimal("yem_recpayamtx"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                amt = row.getBigDecimal("yem_recamt").add(amt);
                row.set("yem_recamt", amt);
                BigDecimal e_actamt = row.getBigDecimal("e_actamt");
                BigDecimal yem_returnamt = row.getBigDecimal("yem_returnamt");
                row.set("yem_canrecamt", e_actamt.subtract(amt).subtract(yem_returnamt));
            }
        }
        // Saved directly, without submit or audit, so only the changed amounts are persisted on
        // the original bill.
        SaveServiceHelper.save(new DynamicObject[] {bill});
    }

    /**
     * Builds the blue bill: one entry per record row, so an original entry with record rows of 100
     * and 150 becomes two entries of 100 and 150. Together these reissue what the red bill
     * reverses.
     */
    private void createBlueBill(Long billId, Map<Long, List<DynamicObject>> groupByBillId, String datatype,
            DynamicObject dataEntity) {

        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
        Map<Long, List<DynamicObject>> groupByEntryId =
                entryRows.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_recpayentryidx")));

        String billKey = "1".equals(datatype) ? "cas_recbill" : "cas_paybill";
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, billKey);
        // Deep clone keeps the header of the original. The entries are then cleared so that only
        // the rows built below are carried.
        DynamicObject createblue = (DynamicObject) OrmUtils.clone(bill, bill.getDataEntityType(), true, true);
        DynamicObjectCollection entryBlueRow = createblue.getDynamicObjectCollection("entry");
        DynamicObjectCollection entryRow = bill.getDynamicObjectCollection("entry");
        entryBlueRow.clear();

        BigDecimal amtSumTotal = BigDecimal.ZERO;
        BigDecimal amtSumBaseTotal = BigDecimal.ZERO;
        DynamicObject natureType = null;
        String natureKey = "cas_recbill".equals(billKey) ? "yem_rectypenew" : "yem_paytypenew";

        List<DynamicObject> newRows = new ArrayList<>();
        for (DynamicObject entry : entryRow) {
            Long entryId = entry.getLong("id");
            if (groupByEntryId.containsKey(entryId)) {
                List<DynamicObject> recordRows = groupByEntryId.get(entryId);
                // Overwritten for each matched entry, so the header nature type ends up taken from
                // the first record row of the last matched entry, or stays null if none matched.
                natureType = recordRows.get(0).getDynamicObject(natureKey);
                for (DynamicObject recordRow : recordRows) {
                    // Each new row starts as a copy of the original entry, so fields not set below
                    // keep the original entry's values.
                    DynamicObject addNew = (DynamicObject) OrmUtils.clone(entry, entry.getDataEntityType(), true, true);
                    BigDecimal recpayamtx = recordRow.getBigDecimal("yem_recpayamtx");
                    amtSumTotal = amtSumTotal.add(recpayamtx);
                    addNew.set("1".equals(datatype) ? "e_receivableamt" : "e_payableamt", recpayamtx);
                    addNew.set("e_actamt", recpayamtx);
                    addNew.set("e_unlockamt", recpayamtx);
                    addNew.set("e_unsettledamt", recpayamtx);
                    addNew.set("yem_canrecamt", recpayamtx);

                    addNew.set("yem_recamt", BigDecimal.ZERO);
                    addNew.set("yem_returnamt", BigDecimal.ZERO);
                    BigDecimal curramt = recordRow.getBigDecimal("yem_curramt");
                    amtSumBaseTotal = amtSumBaseTotal.add(curramt);
                    addNew.set("1".equals(datatype) ? "e_receivablelocamt" : "e_payablelocamt", curramt);
                    addNew.set("e_localamt", curramt);
                    addNew.set("e_unsettledlocalamt", curramt);

                    // Only receipt bills get a nature type per entry. Payment bills get it once on
                    // the header, further down.
                    if ("cas_recbill".equals(billKey)) {
                        addNew.set("yem_naturetype_e", recordRow.get("yem_rectypenew"));
                    }

                    addNew.set("e_expenseitem", recordRow.get("yem_paymentx"));
                    // 如果生成付货或应收新单据时录入了出货单信息
                    DynamicObject salebillno = recordRow.getDynamicObject("yem_salebillnox");
                    if (salebillno != null) {
                        salebillno = BusinessDataServiceHelper.loadSingleFromCache(salebillno.getLong("id"),
                                salebillno.getDynamicObjectType().getName());
                        addNew.set("yem_salebillno", salebillno);
                        addNew.set("e_corebilltype", salebillno.getString("yem_billkey"));
                        addNew.set("e_corebillid", salebillno.getLong("yem_billid"));
                        addNew.set("e_corebillno", salebillno.getString("yem_billno"));
                    }
                    // 如果生成付货新单据时录入了销售合同信息
                    DynamicObject saleagree = recordRow.getDynamicObject("yem_saleagreex");
                    // Runs after the sale bill block, so when both references are filled the core
                    // bill fields come from the sales agreement.
                    if (saleagree != null) {
                        saleagree = BusinessDataServiceHelper.loadSingleFromCache(saleagree.getLong("id"),
                                saleagree.getDynamicObjectType().getName());
                        addNew.set("yem_saleagree", saleagree);
                        addNew.set("e_corebilltype", saleagree.getString("yem_billkey"));
                        addNew.set("e_corebillid", saleagree.getLong("yem_billid"));
                        addNew.set("e_corebillno", saleagree.getString("yem_billno"));
                    }

                    // Source links are cleared so the new row is not tied to the original bill's
                    // source document.
                    addNew.set("e_sourcebillid", 0L);
                    addNew.set("e_sourcebillentryid", 0L);
                    newRows.add(addNew);
                }
            }
        }

        entryBlueRow.addAll(newRows);
        setCreateValue(createblue, amtSumTotal, amtSumBaseTotal, billKey, billId, bill);
        if ("cas_paybill".equals(billKey))
            createblue.set("yem_naturetype", natureType);
        createblue.set("yem_recordbillno", dataEntity.getString("billno"));
        OperateOption option = YEM.getOption();
        option.setVariableValue("coderule_billno_from_init", "");
        option.setVariableValue("coderule_recycle", "");
        option.setVariableValue("WF", "TRUE");
        // Audit is attempted only after a successful submit. Either failure throws, which rolls
        // back the red bill already created for this bill.
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", billKey,
                new DynamicObject[] {createblue}, option);
        if (submitResult.isSuccess()) {
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", billKey,
                    new DynamicObject[] {createblue}, YEM.getOption());
            if (!auditResult.isSuccess()) {
                // The message names the yem_recpaybillno of the first document row grouped under
                // this bill.
                throw new KDBizException(String.format("单据编号为%s：审核蓝字单据失败，失败原因为%s",
                        groupByBillId.get(billId).get(0).getString("yem_recpaybillno"), YEM.getOpErrorMsgNoTitle(auditResult)));
            } else {
                // After a successful audit, billstatus is set to "D" and saved on the in-memory
                // clone.
                createblue.set("billstatus", "D");
                SaveServiceHelper.save(new DynamicObject[] {createblue});
            }
        } else {
            throw new KDBizException(String.format("单据编号为%s：提交蓝字单据失败，失败原因为%s",
                    groupByBillId.get(billId).get(0).getString("yem_recpaybillno"), YEM.getOpErrorMsgNoTitle(submitResult)));
        }
    }

    /**
     * Fills the header shared by red and blue bills: today's business date, the original bill's
     * business date as yem_actdate, totals from the caller and cleared source fields. It then
     * assigns a bill number and the starting status.
     */
    private void setCreateValue(DynamicObject newBill, BigDecimal amtSumTotal, BigDecimal amtSumBaseTotal,
            String billKey, Long billId, DynamicObject bill) {

        // 新单据日期为当前日期
        newBill.set("bizdate", new Date());
        // 实际日期为原单据日期
        newBill.set("yem_actdate", bill.getDate("bizdate"));
        newBill.set("cas_recbill".equals(billKey) ? "actrecamt" : "actpayamt", amtSumTotal);
        newBill.set("unsettleamount", amtSumTotal);
        newBill.set("localamt", amtSumBaseTotal);
        newBill.set("unsettleamountbase", amtSumBaseTotal);
        newBill.set("localamt", amtSumBaseTotal);
        newBill.set("unsettleamountbase", amtSumBaseTotal);
        newBill.set("sourcebilltype", "");
        newBill.set("sourcebillnumber", "");
        newBill.set("sourcebillid", 0L);

        // The number comes from the bill type's code rule when one exists and yields a non-empty
        // value. Otherwise it falls back to a 14-digit yyyyMMddHHmmss timestamp of the current
        // time.
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(billKey, newBill, null);
        String generateNumber = null;
        if (codeRule != null) {
            generateNumber = CodeRuleServiceHelper.getNumber(codeRule, newBill);
        }
        if (StringUtils.isEmpty(generateNumber)) {
            generateNumber = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        }
        // yem_isrecord marks the bill as one generated here. billstatus "A" is the state it is
        // submitted from.
        newBill.set("yem_isrecord", true);
        newBill.set("billno", generateNumber);
        newBill.set("billstatus", "A");
    }

    /**
     * Builds the red bill: one entry per matched original entry, carrying the negated sum of its
     * record rows. Example: record rows of 100 and 150 against one entry give a single row of -250
     * and a header total of -250.
     */
    private void createRedBill(Long billId, Map<Long, List<DynamicObject>> groupByBillId, String datatype,
            DynamicObject dataEntity) {

        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
        Map<Long, List<DynamicObject>> groupByEntryId =
                entryRows.stream().collect(Collectors.groupingBy(x -> x.getLong("yem_recpayentryidx")));

        // 创建红字单据
        String billKey = "1".equals(datatype) ? "cas_recbill" : "cas_paybill";
        DynamicObject bill = BusinessDataServiceHelper.loadSingleFromCache(billId, billKey);
        DynamicObject createRed = (DynamicObject) OrmUtils.clone(bill, bill.getDataEntityType(), true, true);
        DynamicObjectCollection entryRedRow = createRed.getDynamicObjectCollection("entry");
        DynamicObjectCollection entryRow = bill.getDynamicObjectCollection("entry");
        entryRedRow.clear();
        BigDecimal amtSumTotal = BigDecimal.ZERO;
        BigDecimal amtSumBaseTotal = BigDecimal.ZERO;

        List<DynamicObject> addList = new ArrayList<>();
        for (DynamicObject entry : entryRow) {
            if (groupByEntryId.containsKey(entry.getLong("id"))) {
                DynamicObject addNew = (DynamicObject) OrmUtils.clone(entry, entry.getDataEntityType(), true, true);
                // Subtracting from zero negates the sum. With no matching rows the sum stays zero.
                BigDecimal amtSum = BigDecimal.ZERO.subtract(
                        groupByEntryId.get(entry.getLong("id")).stream().map(x -> x.getBigDecimal("yem_recpayamtx"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add));
                addNew.set("e_actamt", amtSum);
                addNew.set("1".equals(datatype) ? "e_receivableamt" : "e_payableamt", amtSum);
                addNew.set("yem_canrecamt", amtSum);
                addNew.set("e_unlockamt", amtSum);
                addNew.set("e_unsettledamt", amtSum);
                amtSumTotal = amtSumTotal.add(amtSum);

                addNew.set("yem_recamt", BigDecimal.ZERO);
                addNew.set("yem_returnamt", BigDecimal.ZERO);
                // Local-currency amounts are negated the same way, from yem_curramt instead of
                // yem_recpayamtx.
                BigDecimal amtSumBase = BigDecimal.ZERO.subtract(
                        groupByEntryId.get(entry.getLong("id")).stream().map(x -> x.getBigDecimal("yem_curramt"))
                                .reduce(BigDecimal.ZERO, BigDecimal::add));
                addNew.set("1".equals(datatype) ? "e_receivablelocamt" : "e_payablelocamt", amtSumBase);
                addNew.set("e_localamt", amtSumBase);
                addNew.set("e_unsettledlocalamt", amtSumBase);
                amtSumBaseTotal = amtSumBaseTotal.add(amtSumBase);

                addNew.set("e_sourcebillid", 0L);
                addNew.set("e_sourcebillentryid", 0L);
                addList.add(addNew);
            }
        }
        // When no entry matches, the red bill keeps an empty entry list and zero totals but is
        // still numbered and submitted.
        if (addList.size() > 0) {
            entryRedRow.addAll(addList);
        }
        setCreateValue(createRed, amtSumTotal, amtSumBaseTotal, billKey, billId, bill);
        createRed.set("yem_recordbillno", dataEntity.getString("billno"));
        OperateOption option = YEM.getOption();
        option.setVariableValue("coderule_billno_from_init", "");
        option.setVariableValue("coderule_recycle", "");
        option.setVariableValue("WF", "TRUE");

        // 红字单据签审
        OperationResult submitResult = OperationServiceHelper.executeOperate("submit", billKey,
                new DynamicObject[] {createRed}, option);
        if (submitResult.isSuccess()) {
            // Unlike createBlueBill, the audit here reuses the submit option with its variables
            // already set.
            OperationResult auditResult = OperationServiceHelper.executeOperate("audit", billKey,
                    new DynamicObject[] {createRed}, option);
            if (!auditResult.isSuccess()) {
                throw new KDBizException(String.format("单据编号为%s：审核红字单据失败，失败原因为%s",
                        groupByBillId.get(billId).get(0).getString("yem_recpaybillno"), YEM.getOpErrorMsgNoTitle(auditResult)));
            } else {
                createRed.set("billstatus", "D");
                SaveServiceHelper.save(new DynamicObject[] {createRed});
            }
        } else {
            // A failed submit stops before the blue bill and the write-back, and the rollback in
            // the caller discards earlier work for this document.
            throw new KDBizException(String.format("单据编号为%s：提交红字单据失败，失败原因为%s",
                    groupByBillId.get(billId).get(0).getString("yem_recpaybillno"), YEM.getOpErrorMsgNoTitle(submitResult)));
        }
    }

}
