/*
 * Drives the invoice verification bill through its form plug-ins and operations. The store holds
 * two import contracts, their inbound and payable bills, and bill 9202 with two contract rows.
 * open() loads 9202 and answers the contract F7 for each row, which fills the inbound, paid and
 * pending quantities. invoices() then returns two collected invoices, which are spread over those
 * rows. Later tests submit, back-fill final flags, unaudit and delete invoice rows, and read
 * results from the form, the store and the recorded messages.
 */
package yem.wm.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;
import yem.wm.sm.bill.invoiceverification.form.InvoiceVerificationFormPlugin;

/** 收票用计：合同行带入库/已收票/待收票数量，归集发票按数量分摊（金额、税额按比例），提交超量确认，回填最终发票，反审核删下游暂存单。 */
public class InvoiceVerificationTest {
    private static final String BILL = "yem_invoice_verification";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        Settings.clear();
        // Any call to the rim FpzsService save method answers with errcode 0000, whatever its
        // arguments.
        Settings.bizService("imc", "rim", "FpzsService", "save", args -> Map.of("errcode", "0000"));
        put("bos_org", "{\"id\": 1, \"fisaccounting\": true}");
        put("yem_cnb_impcontract", "{\"id\": 3101, \"billno\": \"JK-1\"}");
        put("yem_cnb_impcontract", "{\"id\": 3102, \"billno\": \"JK-2\"}");
        put("yem_bd_contractinfor", "{\"id\": 511, \"name\": \"JK-1\", \"yem_billid\": 3101, \"yem_billkey\": \"yem_cnb_impcontract\"}");
        put("yem_bd_contractinfor", "{\"id\": 512, \"name\": \"JK-2\", \"yem_billid\": 3102, \"yem_billkey\": \"yem_cnb_impcontract\"}");
        // Audited inbounds give JK-1 60 + 40 = 100 and JK-2 50, which become the yem_pur_qty of
        // the two rows.
        put("im_purinbill", "{\"id\": 4001, \"billstatus\": \"C\", \"billentry\": [{\"mainbillid\": 3101, \"qty\": 60.0}, {\"mainbillid\": 3101, \"qty\": 40.0}]}");
        put("im_purinbill", "{\"id\": 4002, \"billstatus\": \"C\", \"billentry\": [{\"mainbillid\": 3102, \"qty\": 50.0}]}");
        put("bd_billtype", "{\"id\": 71, \"number\": \"ApFin_pur_BT_S\"}");
        put("bd_billtype", "{\"id\": 72, \"number\": \"ApFin_purfee_BT_S\"}");
        // Only the payable of bill type ApFin_pur_BT_S counts: JK-1's paid quantity is 30, not 30
        // + 99 with the fee-type bill 4502.
        put("ap_finapbill", "{\"id\": 4501, \"billstatus\": \"C\", \"billtypeid\": {\"_entity\": \"bd_billtype\", \"id\": 71}, \"detailentry\": [{\"corebillno\": \"JK-1\", \"quantity\": 30.0}]}");
        put("ap_finapbill", "{\"id\": 4502, \"billstatus\": \"C\", \"billtypeid\": {\"_entity\": \"bd_billtype\", \"id\": 72}, \"detailentry\": [{\"corebillno\": \"JK-1\", \"quantity\": 99.0}]}");
        // This is another verification bill that already cites JK-1 with 60, yet JK-1's pending
        // quantity is still 100 − 30 = 70. It is also the source of the downstream bill that
        // unaudit leaves alone.
        put(BILL, "{\"id\": 9201, \"billstatus\": \"B\", \"yem_dt_purchase_dd\": [{\"yem_contractno_dd\": {\"_entity\": \"yem_bd_contractinfor\", \"id\": 511}, \"yem_quantityofinvoice\": 60.0}]}");
        // The bill under test has status A and two contract rows with no contract yet; open()
        // fills them.
        put(BILL, "{\"id\": 9202, \"billno\": \"SP-1\", \"billstatus\": \"A\", \"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_iscreatesettpur\": true,"
                + " \"yem_dt_purchase_dd\": [{\"yem_isfinalinvoice\": \"B\", \"yem_isfinalsett\": \"A\"}, {\"yem_isfinalinvoice\": \"B\", \"yem_isfinalsett\": \"A\"}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * yem_dt_purchase_sn is registered as a sub-entry of the invoice grid. The field lists name
     * what each entry exposes to the plug-ins.
     */
    private static FormHost open() {
        FormHost h = new FormHost(BILL).bill()
                .plugins("yem.wm.sm.bill.invoiceverification.form.InvoiceVerificationFormPlugin",
                        "yem.wm.sm.bill.invoiceverification.form.GatherInvoiceVerFormPlugin")
                .control("yem_contractno_dd", BasedataEdit.class).control("yem_dt_purchase_fp", EntryGrid.class)
                .control("yem_invoice_no", TextEdit.class).subEntry("yem_dt_purchase_sn", "yem_dt_purchase_fp")
                .fields(null, "yem_supplier", "yem_isreverse")
                .fields("yem_dt_purchase_dd", "yem_contractno_dd", "yem_pur_qty", "yem_pay_qty", "yem_unrecognized_qty", "yem_material_dd",
                        "yem_unitmeasure", "yem_quantityofinvoice", "yem_amountofnvoice", "yem_amttax_p")
                .fields("yem_dt_purchase_fp", "yem_invoicetypenew", "yem_invoice_no", "yem_invoice_date", "yem_intotalamount", "yem_alltaxrate",
                        "yem_serialno", "yem_totaltaxamount", "yem_num", "yem_srcbillid_fp", "yem_unit_fp")
                .data(Store.get(BILL, 9202L)).open();
        // the contract F7 list answers the plug-in that opened it
        for (int row = 0; row < 2; row++) {
            // Row 0 gets contract info 511 (JK-1) and row 1 gets 512 (JK-2). The row is selected
            // first so the callback writes into that row.
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            rows.add(new ListSelectedRow(511L + row));
            h.selectRow("yem_dt_purchase_dd", row);
            h.plugin(InvoiceVerificationFormPlugin.class).closedCallBack(new ClosedCallBackEvent(h.getView(), "yem_contractno_dd", rows));
        }
        return h;
    }

    private static void invoices(FormHost h) {
        // Two invoices of 60 and 30 units: 90 units, 10170 in total and 1170 in tax to spread.
        h.closedCallBack("mark", JSON.parseObject("{\"invoiceData\": ["
                + "{\"serialNo\": \"FP-11\", \"expenseStatus\": \"1\", \"invoiceDate\": \"2026-04-01\", \"totalAmount\": 6780.0, \"totalTaxAmount\": 780.0, \"items\": [{\"num\": 60.0}]},"
                + "{\"serialNo\": \"FP-12\", \"expenseStatus\": \"1\", \"invoiceDate\": \"2026-04-02\", \"totalAmount\": 3390.0, \"totalTaxAmount\": 390.0, \"items\": [{\"num\": 30.0}]}]}"));
    }

    private static void eq(String expected, Object actual) {
        // Compares the stripped plain string, so scale does not matter: 70.00 and 70 both read as
        // 70.
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    @Test
    public void invoicesAreSpreadOverTheContractRowsByPendingQuantity() {
        FormHost h = open();
        eq("100", h.value("yem_pur_qty", 0));
        eq("30", h.value("yem_pay_qty", 0));
        // Pending is inbound minus paid: 100 − 30 = 70 for JK-1 and 50 − 0 = 50 for JK-2.
        eq("70", h.value("yem_unrecognized_qty", 0));
        eq("50", h.value("yem_unrecognized_qty", 1));
        invoices(h);
        // The 90 units fill the rows in order: row 0 takes its whole 70 and row 1 the remaining
        // 20.
        eq("70", h.value("yem_quantityofinvoice", 0));
        eq("20", h.value("yem_quantityofinvoice", 1));
        // Amount and tax follow each row's share of the quantity: 10170 × 70/90 = 7910, 10170 ×
        // 20/90 = 2260, 1170 × 70/90 = 910 and 1170 × 20/90 = 260.
        eq("7910", h.value("yem_amountofnvoice", 0));
        eq("2260", h.value("yem_amountofnvoice", 1));
        eq("910", h.value("yem_amttax_p", 0));
        eq("260", h.value("yem_amttax_p", 1));
        // After collecting, the stored bill 9202 already holds both invoice rows.
        assertEquals(2, Store.get(BILL, 9202L).getDynamicObjectCollection("yem_dt_purchase_fp").size());
    }

    @Test
    public void aFinalInvoiceRowTakesItsWholePendingQuantityFirst() {
        FormHost h = open();
        invoices(h);
        // Marking row 1 as final lets it take its whole pending 50 first, and row 0 gets the
        // remaining 90 − 50 = 40.
        h.setValue("yem_isfinalinvoice", "A", 1);
        eq("40", h.value("yem_quantityofinvoice", 0));
        eq("50", h.value("yem_quantityofinvoice", 1));
    }

    @Test
    public void submitAsksWhenInvoicedQuantityPassesTheInboundQuantity() {
        Operations.register(BILL, "submit", "yem.wm.sm.bill.invoiceverification.op.InvoiceVerificationSubmitOp");
        FormHost h = open();
        invoices(h);
        // The submit op does not submit at once: the bill stays A and a submit_check confirmation
        // is recorded.
        h.invokeOperation("submit");
        assertEquals("A", Store.get(BILL, 9202L).getString("billstatus"));
        assertTrue(h.messages().contains("confirm: [submit_check] 合同信息第1行累计收票对应实物数量大于累计入库数量，是否继续？\n"));
        // Answering No leaves the bill at A; only Yes completes the submit to B.
        h.confirm("submit_check", MessageBoxResult.No);
        assertEquals("A", Store.get(BILL, 9202L).getString("billstatus"));
        h.confirm("submit_check", MessageBoxResult.Yes);
        assertEquals("B", Store.get(BILL, 9202L).getString("billstatus"));
    }

    @Test
    public void finalFlagsAreBackFilledAndUnauditRemovesTheDraftDownstreamBill() {
        FormHost h = open();
        h.invokeOperation("save");
        h.invokeOperation("backfillfinalinvoice");
        // The back-fill dialog is the first shown form. Setting its row 0 to A returns the flags
        // of both rows, and the stored row 0 takes the new flag.
        FormHost d = h.openShown(0, "yem.wm.sm.bill.invoiceverification.dynamic.BackfillFinalinvoicEdit").open();
        d.setValue("yem_isfinalinvoice", "A", 0);
        d.click("btnok");
        assertEquals(List.of("A", "B"), d.returnData());
        assertEquals("A", Store.get(BILL, 9202L).getDynamicObjectCollection("yem_dt_purchase_dd").get(0).getString("yem_isfinalinvoice"));

        // A downstream bill in status A whose source is 9202.
        put("yem_dt_purchase", "{\"id\": 9301, \"billstatus\": \"A\", \"yem_sourcebillid\": 9202}");
        Operations.register(BILL, "unaudit", "yem.wm.sm.bill.invoiceverification.op.InvoiceVerificationUnAuditOp");
        Operations.execute("submit", BILL, new Object[] {9202L}, null);
        Operations.execute("audit", BILL, new Object[] {9202L}, null);
        // Added after the audit: a downstream bill in status B whose source is the other
        // verification bill, 9201.
        put("yem_dt_purchase", "{\"id\": 9302, \"billstatus\": \"B\", \"yem_sourcebillid\": 9201}");
        Operations.execute("unaudit", BILL, new Object[] {9202L}, null);
        assertNull(Store.get("yem_dt_purchase", 9301L));
        assertNotNull(Store.get("yem_dt_purchase", 9302L));
    }

    @Test
    public void collectingOnAnUnsavedBillOpensNothing() {
        // The data has no id, so the bill is unsaved, and only the collecting plug-in is loaded.
        FormHost h = new FormHost(BILL).bill().plugins("yem.wm.sm.bill.invoiceverification.form.GatherInvoiceVerFormPlugin")
                .control("yem_dt_purchase_fp", EntryGrid.class).control("yem_invoice_no", TextEdit.class)
                .data("{\"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_dt_purchase_dd\": [{\"yem_isfinalinvoice\": \"B\"}]}").open();
        h.itemClick("yem_advcontoolbarap9", "yem_gatherinvoice");
        assertTrue(h.shownForms().isEmpty());
        assertTrue(h.messages().contains("tip: 请先选择保存单据"));
    }

    @Test
    public void aDeleteRefusedForABookedInvoiceUnlinksNoneOfItsRows() {
        FormHost h = open();
        invoices(h);
        // FP-11 has expense status 1 and a relation to expense 9202. FP-12 has status 65, and the
        // next test shows that this status blocks its deletion.
        put("rim_invoice", "{\"id\": 61, \"serial_no\": \"FP-11\", \"expense_status\": \"1\"}");
        put("rim_invoice", "{\"id\": 62, \"serial_no\": \"FP-12\", \"expense_status\": \"65\"}");
        put("rim_expense_relation", "{\"id\": 63, \"serial_no\": \"FP-11\", \"expense_id\": \"9202\"}");
        // Deleting both rows at once is refused as a whole because of FP-12: no row goes, and
        // FP-11's relation 63 stays.
        h.getModel().deleteEntryRows("yem_dt_purchase_fp", new int[] {0, 1});
        assertEquals(2, h.data().getDynamicObjectCollection("yem_dt_purchase_fp").size());
        assertNotNull(Store.get("rim_expense_relation", 63L));
    }

    @Test
    public void aBookedInvoiceRowCannotBeDeleted() {
        FormHost h = open();
        invoices(h);
        put("rim_invoice", "{\"id\": 62, \"serial_no\": \"FP-12\", \"expense_status\": \"65\"}");
        // Row 1 holds FP-12, so the delete is refused with the booked-invoice error.
        h.deleteRow("yem_dt_purchase_fp", 1);
        assertEquals(2, h.data().getDynamicObjectCollection("yem_dt_purchase_fp").size());
        assertTrue(h.messages().contains("error: 发票流水号:FP-12的发票已入账，无法取消!\n"));
        // Removing FP-11's 60 units leaves only FP-12's 30, spread again from the top: row 0 gets
        // 30 and row 1 gets nothing.
        h.deleteRow("yem_dt_purchase_fp", 0);
        eq("30", h.value("yem_quantityofinvoice", 0));
        eq("0", h.value("yem_quantityofinvoice", 1));
    }
}
