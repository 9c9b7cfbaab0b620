/*
 * Drives the payment bill form and its operation plugin through a refund taken against one receipt
 * row. setUp binds one operation class to four operations and stores receipt 102 with a single
 * entry row. payment() opens a payment bill and answers its receipt lookup with that row, so every
 * test starts from a linked payment row. The tests check the lookup filter, the amount carried
 * into the row, the before-submit limit and the write-back to the receipt, read through receipt().
 */
package yem.wm.cn.ident.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 退款：付款单选收款单行，退款不超过可重认定金额，审核/反审核回写收款单退款金额。 */
public class RefundTest {
    /**
     * One class is bound to beforesubmit, submit, audit and unaudit on cas_paybill, so it answers
     * all four.
     */
    private static final String OP = "yem.wm.cn.ident.module.opplugin.op.PaySubmitOp";

    @Before
    public void setUp() {
        // Both registries are emptied first so bills and bindings from one test cannot leak into
        // the next.
        Store.clear();
        Operations.clear();
        for (String op : new String[] {"beforesubmit", "submit", "audit", "unaudit"}) {
            Operations.register("cas_paybill", op, OP);
        }
        // Receipt row 1021 can still take 500; the audit and limit tests derive their numbers from
        // that 500.
        Store.put(Data.fromJson("cas_recbill", JSON.parseObject("{\"id\": 102, \"billno\": \"SK-002\", \"payer\": 7,"
                + " \"entry\": [{\"id\": 1021, \"e_actamt\": 600.0, \"yem_recamt\": 100.0, \"yem_returnamt\": 0.0, \"yem_canrecamt\": 500.0}]}")));
    }

    private static FormHost payment() {
        FormHost h = new FormHost("cas_paybill").bill().plugins("yem.wm.cn.ident.module.form.PayBillPlugin")
                .data("{\"billno\": \"FK-001\", \"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"payee\": 7,"
                        + " \"entry\": [{\"e_actamt\": 0.0, \"yem_canrecamt\": 0.0, \"yem_recbillno\": \"\", \"yem_recid\": 0, \"yem_recentryid\": 0}]}").open();
        // The click opens the receipt lookup, and the closed callback answers it with bill 102,
        // row 1021 of entry, as if that row had been picked.
        h.click("yem_recbillno");
        ListSelectedRow row = new ListSelectedRow(102L);
        row.setBillNo("SK-002");
        row.setEntryEntityKey("entry");
        row.setEntryPrimaryKeyValue(1021L);
        h.closedCallBack("yem_cas_recident", new ListSelectedRowCollection(java.util.Arrays.asList(row)));
        return h;
    }

    /**
     * Reads straight from the store, so it sees what audit or unaudit wrote to the receipt.
     */
    private static BigDecimal receipt(String key) {
        return Store.get("cas_recbill", 102L).getDynamicObjectCollection("entry").get(0).getBigDecimal(key);
    }

    @Test
    public void refundPicksAReceiptRowAndAuditAddsItToTheReturnedAmountUnauditTakesItBack() {
        FormHost h = payment();
        assertEquals("[org = 1, entry.yem_canrecamt > 0, payer = 7]",
                ((ListShowParameter) h.lastShownForm()).getListFilterParameter().getQFilters().toString());
        assertEquals("SK-002", h.value("yem_recbillno", 0));
        h.setValue("e_actamt", new BigDecimal(300), 0);
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) h.value("yem_canrecamt", 0)));
        assertTrue(h.invokeOperation("beforesubmit").isSuccess());
        h.invokeOperation("submit");

        assertTrue(h.invokeOperation("audit").isSuccess());
        // After audit the returned amount is 0+300=300 and the identifiable amount is 500-300=200;
        // unaudit restores 0 and 500.
        assertEquals(0, new BigDecimal(300).compareTo(receipt("yem_returnamt")));
        assertEquals(0, new BigDecimal(200).compareTo(receipt("yem_canrecamt")));
        assertTrue(h.invokeOperation("unaudit").isSuccess());
        assertEquals(0, BigDecimal.ZERO.compareTo(receipt("yem_returnamt")));
        assertEquals(0, new BigDecimal(500).compareTo(receipt("yem_canrecamt")));
    }

    @Test
    public void twoRowsOnOneReceiptRowAreCheckedByTheirSum() {
        FormHost h = payment();
        h.setValue("e_actamt", new BigDecimal(300), 0);
        // Each row alone (300) fits within 500, but both rows point at receipt row 1021 and
        // 300+300=600 exceeds it, so beforesubmit must fail.
        DynamicObject second = h.data().getDynamicObjectCollection("entry").addNew();
        second.set("yem_recbillno", "SK-002");
        second.set("yem_recid", 102L);
        second.set("yem_recentryid", 1021L);
        second.set("e_actamt", new BigDecimal(300));

        assertFalse(h.invokeOperation("beforesubmit").isSuccess());
    }

    @Test
    public void refundAboveTheReceiptsIdentifiableAmountIsRefusedOnlyByTheBeforeSubmitCheck() {
        FormHost h = payment();
        h.setValue("e_actamt", new BigDecimal(600), 0);

        OperationResult r = h.invokeOperation("beforesubmit");
        assertFalse(r.isSuccess());
        assertEquals("付款单据编号为：FK-001，对应的收款单据编号SK-002可重认定金额小于本次退款金额，请检查。", r.getMessage());
        // The limit lives in beforesubmit only: submit run on the same over-limit data still
        // succeeds.
        assertTrue(h.invokeOperation("submit").isSuccess());
    }
}
