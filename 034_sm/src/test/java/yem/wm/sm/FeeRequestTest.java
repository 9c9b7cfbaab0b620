/*
 * Tests a fee request bill form and its delete operation on the in-memory host. Collected invoices
 * arrive through a closed callback carrying an invoiceData list. The form plugin drops used ones,
 * sends the rest to a registered invoice-cloud service, and writes accepted ones into the invoice
 * entry and its item sub-entry. setUp seeds the invoice types, unit, customs record and stored
 * invoices the plugin looks up, and most tests open bill 8001 through open().
 */
package yem.wm.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 费用请款单：归集发票填发票分录，已用发票剔除，删行解除关联（已入账不可删），有发票不可删单。 */
public class FeeRequestTest {
    private static final String BILL = "yem_sm_pursalefeerequest";
    private static final String ENTRY = "yem_jsgl_fysj_fpxx";
    /**
     * Serial numbers the service was called with, in call order. As an instance field it starts
     * empty in each test, because JUnit creates a new instance per test method.
     */
    private final List<String> registered = new ArrayList<>();

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        Settings.clear();
        put("bos_org", "{\"id\": 1, \"name\": \"宁波外贸公司\", \"fisaccounting\": true, \"ftaxregnum\": \"9133\"}");
        put("er_invoicetype", "{\"id\": 11, \"number\": \"01\", \"name\": \"增值税专用发票\", \"enable\": \"1\"}");
        put("er_invoicetype", "{\"id\": 17, \"number\": \"17\", \"name\": \"海关缴款书\", \"enable\": \"1\"}");
        put("bd_measureunits", "{\"id\": 21, \"name\": \"千克\"}");
        put("rim_inv_custom", "{\"id\": 51, \"serial_no\": \"HG-3\", \"items\": [{\"unit\": \"千克\", \"tax_rate\": 0.09}]}");
        // FP-1 and FP-2 are both tied to FY-1 but with expense_status 60 and 65, which the
        // row-delete test relies on. HG-3 has no expense data and pairs with the rim_inv_custom
        // record of the same serial.
        put("rim_invoice", "{\"id\": 61, \"serial_no\": \"FP-1\", \"expense_num\": \"FY-1\", \"expense_status\": \"60\"}");
        put("rim_invoice", "{\"id\": 62, \"serial_no\": \"FP-2\", \"expense_num\": \"FY-1\", \"expense_status\": \"65\"}");
        put("rim_invoice", "{\"id\": 63, \"serial_no\": \"HG-3\"}");
        put(BILL, "{\"id\": 8001, \"billno\": \"FY-1\", \"billstatus\": \"A\", \"org\": {\"_entity\": \"bos_org\", \"id\": 1}}");
        // 发票云归集服务：登记过的流水号才能归集
        Settings.bizService("imc", "rim", "FpzsService", "save", args -> {
            // Each serial is recorded before it is checked, and the first one with no rim_invoice
            // row returns errcode 1001 at once, so later serials in that call are neither checked
            // nor recorded; otherwise 0000 is returned.
            List<?> invoices = (List<?>) ((Map<?, ?>) args[0]).get("invoiceData");
            for (Object inv : invoices) {
                String serialNo = (String) ((Map<?, ?>) inv).get("serialNo");
                registered.add(serialNo);
                if (Store.rows("rim_invoice").stream().noneMatch(r -> serialNo.equals(r.getString("serial_no")))) {
                    return Map.of("errcode", "1001", "description", "发票不存在");
                }
            }
            return Map.of("errcode", "0000");
        });
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Declares yem_jsgl_fysj_fpmx as a sub-entry of the invoice entry so item rows can nest under
     * each invoice row, then opens bill 8001 as stored.
     */
    private static FormHost open() {
        return new FormHost(BILL).bill().plugins("yem.wm.sm.bill.pursalefeerequest.form.PursaleFeeRequestBillPlugin")
                .control("yem_contractno", TextEdit.class).control("yem_advcontoolbarap1", Toolbar.class)
                .control("yem_bd_contractinfor", BasedataEdit.class).control(ENTRY, EntryGrid.class)
                .subEntry("yem_jsgl_fysj_fpmx", ENTRY).data(Store.get(BILL, 8001L)).open();
    }

    /**
     * Wraps comma-separated invoice objects in the invoiceData map shape the plugin reads from the
     * callback.
     */
    private static Object invoices(String json) {
        return JSON.parseObject("{\"invoiceData\": [" + json + "]}");
    }

    /**
     * FP-9 has expenseStatus 2 and is dropped before the service call, which is why registered
     * holds only FP-1 and a used-invoice tip appears. FP-1's type 01 resolves to er_invoicetype
     * 11, and its taxRate 0.13 is stored on the item as 13. Reading from Store shows the filled
     * bill was saved.
     */
    @Test
    public void collectedInvoicesFillTheEntryAndUsedOnesAreLeftOut() {
        FormHost h = open();
        h.invokeOperation("takeinvoice");
        assertEquals("rim_fpzs_main", h.lastShownForm().getFormId());
        h.closedCallBack("mark", invoices("{\"serialNo\": \"FP-1\", \"expenseStatus\": \"1\", \"invoiceType\": \"01\", \"invoiceDate\": \"2026-03-05\","
                + " \"totalAmount\": 226.0, \"items\": [{\"goodsName\": \"运费\", \"num\": 2.0, \"taxRate\": 0.13, \"taxAmount\": 26.0}]},"
                + "{\"serialNo\": \"FP-9\", \"expenseStatus\": \"2\"}"));
        DynamicObjectCollection rows = Store.get(BILL, 8001L).getDynamicObjectCollection(ENTRY);
        assertEquals(1, rows.size());
        assertEquals("增值税专用发票", rows.get(0).getDynamicObject("yem_invoicetypenew").getString("name"));
        DynamicObject item = rows.get(0).getDynamicObjectCollection("yem_jsgl_fysj_fpmx").get(0);
        assertEquals(0, item.getBigDecimal("yem_taxrate_sn").compareTo(new java.math.BigDecimal("13")));
        assertTrue(h.messages().contains("tip: 选中发票包含【已用发票】!"));
        assertEquals(List.of("FP-1"), registered);
    }

    /**
     * HG-3 has no items, so its one item row takes the unit 千克 from its rim_inv_custom record,
     * resolved to bd_measureunits 21, and tax amount 90 from totalTaxAmount. XX-0 has no
     * rim_invoice row, so the service answers 1001 and that invoice is left out with the error
     * tip.
     */
    @Test
    public void customsInvoiceWithoutItemsTakesItsCustomsRecordAndRefusedOnesAreDropped() {
        FormHost h = open();
        h.closedCallBack("mark", invoices("{\"serialNo\": \"HG-3\", \"expenseStatus\": \"1\", \"invoiceType\": \"17\", \"invoiceDate\": \"2026-03-06\", \"totalTaxAmount\": 90.0},"
                + "{\"serialNo\": \"XX-0\", \"expenseStatus\": \"1\", \"invoiceType\": \"01\", \"invoiceDate\": \"2026-03-07\"}"));
        DynamicObjectCollection rows = h.data().getDynamicObjectCollection(ENTRY);
        assertEquals(1, rows.size());
        DynamicObject item = rows.get(0).getDynamicObjectCollection("yem_jsgl_fysj_fpmx").get(0);
        assertEquals("千克", item.getDynamicObject("yem_unit_sn").getString("name"));
        assertEquals(0, item.getBigDecimal("yem_taxamount_sn").compareTo(new java.math.BigDecimal("90")));
        assertTrue(h.messages().contains("tip: update is error! 发票不存在(1001)\n"));
    }

    /**
     * Row 1 holds FP-2, whose stored status 65 blocks the delete, so both rows stay and an error
     * is shown. Deleting row 0 (FP-1, status 60) removes it from the saved bill and blanks invoice
     * 61's expense_num.
     */
    @Test
    public void deletingARowUnlinksItsInvoiceButABookedInvoiceStays() {
        FormHost h = open();
        h.closedCallBack("mark", invoices("{\"serialNo\": \"FP-1\", \"expenseStatus\": \"1\", \"invoiceDate\": \"2026-03-01\"},"
                + " {\"serialNo\": \"FP-2\", \"expenseStatus\": \"1\", \"invoiceDate\": \"2026-03-02\"}"));
        h.deleteRow(ENTRY, 1);
        assertEquals(2, h.data().getDynamicObjectCollection(ENTRY).size());
        assertTrue(h.messages().contains("error: 发票流水号:FP-2的发票已入账，无法取消!\n"));
        h.deleteRow(ENTRY, 0);
        assertEquals(1, Store.get(BILL, 8001L).getDynamicObjectCollection(ENTRY).size());
        assertEquals("", Store.get("rim_invoice", 61L).getString("expense_num"));
    }

    /**
     * Bills 8002 and 8001 are deleted together. 8002 has an invoice row and is refused with the
     * message, while 8001 has none and goes, so the result fails yet lists one success id.
     */
    @Test
    public void aBillWithInvoicesCannotBeDeleted() {
        Operations.register(BILL, "delete", "yem.wm.sm.bill.pursalefeerequest.op.PursaleFeeRequestDeleteOp");
        put(BILL, "{\"id\": 8002, \"billstatus\": \"A\", \"" + ENTRY + "\": [{\"yem_serialno\": \"FP-1\"}]}");
        OperationResult r = Operations.execute("delete", BILL, new Object[] {8002L, 8001L}, null);
        assertFalse(r.isSuccess());
        assertEquals("发票信息存在数据，无法删除！", r.getMessage());
        // only the bill with invoices is kept; the other one is deleted
        assertEquals(Arrays.asList(8001L), r.getSuccessPkIds());
        assertNotNull(Store.get(BILL, 8002L));
        assertNull(Store.get(BILL, 8001L));
    }

    /**
     * With the third-party flag set, the contract F7 keeps only contract info rows whose
     * yem_billkey equals the number of contract type 71. So 511 is listed and 512 is not. Bill
     * 8001 is put again so open() reads it with these header values.
     */
    @Test
    public void thirdPartyCounterpartF7KeepsToTheContractType() {
        put("yem_bd_contracttype", "{\"id\": 71, \"number\": \"yem_cnb_impcontract\"}");
        put("yem_bd_contractinfor", "{\"id\": 511, \"yem_billkey\": \"yem_cnb_impcontract\"}");
        put("yem_bd_contractinfor", "{\"id\": 512, \"yem_billkey\": \"yem_cnb_expcontract\"}");
        put(BILL, "{\"id\": 8001, \"billstatus\": \"A\", \"yem_isthirdparty\": true,"
                + " \"yem_bd_contracttype\": {\"_entity\": \"yem_bd_contracttype\", \"id\": 71},"
                + " \"yem_bd_contractinfor\": {\"_entity\": \"yem_bd_contractinfor\", \"id\": 511}}");
        List<Object> ids = new ArrayList<>();
        open().<BasedataEdit>control("yem_bd_contractinfor").f7Rows(-1).forEach(o -> ids.add(o.getPkValue()));
        assertEquals(Arrays.asList(511L), ids);
    }

    /**
     * The bill is built from JSON with no id, as an unsaved bill, so takeinvoice stops with a
     * save-first tip and shows no form.
     */
    @Test
    public void takingInvoicesOnANewBillAsksToSaveFirst() {
        FormHost h = new FormHost(BILL).bill().plugins("yem.wm.sm.bill.pursalefeerequest.form.PursaleFeeRequestBillPlugin")
                .control("yem_contractno", TextEdit.class).control("yem_advcontoolbarap1", Toolbar.class)
                .control("yem_bd_contractinfor", BasedataEdit.class).data("{\"org\": {\"_entity\": \"bos_org\", \"id\": 1}}").open();
        h.invokeOperation("takeinvoice");
        assertTrue(h.messages().contains("tip: 保存当前单据再进行集采!"));
        assertTrue(h.shownForms().isEmpty());
    }
}
