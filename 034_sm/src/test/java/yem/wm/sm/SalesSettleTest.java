/*
 * Tests the sales settlement plug-in against one sales order, XS-1, with two goods lines, and four
 * contract-info records that differ in status, bill key and customer. open() accepts either a JSON
 * string or a stored DynamicObject. bill() creates the stored bill on first use, so a test can
 * preload its own version. The tests cover: filling the header from the contract, rebuilding goods
 * from picked details with per-contract totals and fees, refusing zero amounts, filtering the
 * contract F7, and guarding unsaved bills and referenced contract rows.
 */
package yem.wm.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 销售结算（按合同）：合同F7过滤、合同带出表头、结算明细选择后重建商品信息并按合同汇总、引用中的合同行不可删。 */
public class SalesSettleTest {
    static final String BILL = "yem_sm_salessettle";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        put("bd_customer", "{\"id\": 101, \"name\": \"华东贸易\"}");
        put("yem_bd_contracttype", "{\"id\": 51, \"number\": \"yem_cnb_salorder\"}");
        // Two goods lines: 10 units at 1000 net and 1130 gross, and 5 units at 400 net and 452
        // gross. yem_sourcebillno YD-1 becomes the agreement number.
        put("yem_cnb_salorder", "{\"id\": 3001, \"billno\": \"XS-1\", \"yem_sourcebillno\": \"YD-1\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 101},"
                + " \"yem_materialentry\": [{\"id\": 30011, \"yem_qty\": 10.0, \"yem_amt\": 1000.0, \"yem_taxrateamt\": 130.0, \"yem_amttax\": 1130.0},"
                + " {\"id\": 30012, \"yem_qty\": 5.0, \"yem_amt\": 400.0, \"yem_taxrateamt\": 52.0, \"yem_amttax\": 452.0}]}");
        put("yem_bd_contractinfor", "{\"id\": 501, \"yem_billid\": 3001, \"yem_billkey\": \"yem_cnb_salorder\", \"yem_billstatus\": \"C\","
                + " \"yem_cusorsupp\": {\"_entity\": \"bd_customer\", \"id\": 101}}");
        // Status B and no customer: the contract F7 does not offer this one.
        put("yem_bd_contractinfor", "{\"id\": 502, \"yem_billid\": 3002, \"yem_billkey\": \"yem_cnb_salorder\", \"yem_billstatus\": \"B\"}");
        put("yem_bd_contractinfor", "{\"id\": 503, \"yem_billid\": 3003, \"yem_billkey\": \"yem_cnb_salorder\", \"yem_billstatus\": \"C\","
                + " \"yem_cusorsupp\": {\"_entity\": \"bd_customer\", \"id\": 101}}");
        // This one is audited and for the same customer, but its bill key is yem_cnb_expcontract
        // instead of the contract type's yem_cnb_salorder, so the F7 leaves it out.
        put("yem_bd_contractinfor", "{\"id\": 504, \"yem_billid\": 3004, \"yem_billkey\": \"yem_cnb_expcontract\", \"yem_billstatus\": \"C\","
                + " \"yem_cusorsupp\": {\"_entity\": \"bd_customer\", \"id\": 101}}");
    }

    static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * A String is parsed as a new bill with no id; anything else is cast to DynamicObject, so
     * another type throws ClassCastException.
     */
    private static FormHost open(Object data) {
        return new FormHost(BILL).bill().plugins("yem.wm.sm.bill.salesstate.form.SalesStateBillPlugin")
                .control("yem_contractno_dd", BasedataEdit.class).control("yem_contractno_fy", BasedataEdit.class)
                .fields(null, "yem_natureoftrade", "yem_customer", "yem_fromcurr", "yem_customer_re")
                .fields("yem_sm_xsjs_htxx", "yem_contractno_dd", "yem_contractid_dd", "yem_agreementno_dd", "yem_unit_dd", "yem_qty_dd",
                        "yem_secondqty_dd", "yem_amount_dd", "yem_taxinamount_dd", "yem_taxamount_dd")
                .fields("yem_sm_xsjs_spxx", "yem_contractno", "yem_qty", "yem_secondqty", "yem_amt", "yem_amttax", "yem_taxrateamt",
                        "yem_contractid", "yem_contractentryid")
                .fields("yem_sm_xsjs_fyxx", "yem_contractid_fy", "yem_feeamt", "yem_feeamttax", "yem_taxamountfee")
                .data(data instanceof String ? Data.fromJson(BILL, JSON.parseObject((String) data)) : (DynamicObject) data).open();
    }

    /** The stored bill (its basedata as the store holds them). */
    private static DynamicObject bill(long id) {
        // Creates the bill only when it is absent, so a test that stored its own version first, as
        // the one using 6002 does, keeps it.
        if (Store.get(BILL, id) == null) {
            put(BILL, "{\"id\": " + id + ", \"billstatus\": \"A\", \"yem_contracttype\": {\"_entity\": \"yem_bd_contracttype\", \"id\": 51},"
                    + " \"yem_ispurdetsett\": \"A\", \"yem_sm_xsjs_htxx\": [{\"seq\": 1}]}");
        }
        return Store.get(BILL, id);
    }

    private static void eq(String expected, Object actual) {
        // Ignores scale: 1400.00 and 1400 both read as 1400.
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    @Test
    public void pickedDetailsRebuildTheGoodsAndTotalPerContract() {
        FormHost h = open(bill(6001L));
        h.setValue("yem_contractno_dd", Store.get("yem_bd_contractinfor", 501L), 0);
        h.setValue("yem_contractid_dd", 3001L, 0);
        assertEquals("YD-1", h.value("yem_agreementno_dd", 0));
        // The contract info's customer is copied to the header field yem_customer_re.
        assertEquals(101L, ((DynamicObject) h.value("yem_customer_re")).getLong("id"));

        h.invokeOperation("choicedetails");
        // Sales settlement gives the details dialog business type s, where purchase uses p.
        assertEquals("s", h.lastShownForm().getCustomParam("yem_businesstype"));
        FormHost d = h.openShown(0, "yem.wm.sm.dynamic.SettlementDetailsFormPlugin").control("yem_entryentity", EntryGrid.class).open();
        assertEquals(2, d.data().getDynamicObjectCollection("yem_entryentity").size());
        d.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0, 1}, 0);
        // Row 1 is cut from 5 to 4 units; its amounts stay 400 and 452, as the totals below show.
        d.setValue("yem_qty", new BigDecimal("4"), 1);
        d.click("btnok");

        assertEquals(2, Store.get(BILL, 6001L).getDynamicObjectCollection("yem_sm_xsjs_spxx").size());
        // Totals per contract: quantity 10 + 4 = 14, net 1000 + 400 = 1400, gross 1130 + 452 =
        // 1582.
        eq("14", h.value("yem_qty_dd", 0));
        eq("1400", h.value("yem_amount_dd", 0));
        eq("1582", h.value("yem_taxinamount_dd", 0));
        h.addRow("yem_sm_xsjs_fyxx");
        h.setValue("yem_contractid_fy", 3001L, 0);
        h.setValue("yem_feeamt", new BigDecimal("200"), 0);
        // A fee of 200 on contract 3001 adds to its net amount: 1400 + 200 = 1600.
        eq("1600", h.value("yem_amount_dd", 0));
    }

    @Test
    public void detailsWithZeroAmountsAreRefusedAndPreselectedRowsKeepTheirValues() {
        // The bill is stored with contract 501 and a goods row for entry 30012 of 3 units at zero
        // amounts.
        put(BILL, "{\"id\": 6002, \"billstatus\": \"A\", \"yem_contracttype\": {\"_entity\": \"yem_bd_contracttype\", \"id\": 51}, \"yem_ispurdetsett\": \"A\","
                + " \"yem_sm_xsjs_htxx\": [{\"yem_contractno_dd\": {\"_entity\": \"yem_bd_contractinfor\", \"id\": 501}}],"
                + " \"yem_sm_xsjs_spxx\": [{\"yem_contractentryid\": 30012, \"yem_qty\": 3.0, \"yem_amt\": 0.0, \"yem_amttax\": 0.0}]}");
        FormHost h = open(bill(6002L));
        h.invokeOperation("choicedetails");
        FormHost d = h.openShown(0, "yem.wm.sm.dynamic.SettlementDetailsFormPlugin").control("yem_entryentity", EntryGrid.class).open();
        // The dialog preselects row 1, the line of entry 30012, and shows the stored 3 units
        // instead of the order's 5.
        assertEquals(1, d.<EntryGrid>control("yem_entryentity").getSelectRows()[0]);
        eq("3", d.value("yem_qty", 1));
        d.click("btnok");
        // Zero amounts count as empty: the net and gross checks both fail for row 2, and the
        // dialog stays open.
        assertEquals(List.of("message: 结算明细第2行，不含税金额不能为空!\r\n结算明细第2行，含税金额不能为空!\r\n"), d.messages());
        assertFalse(d.isClosed());
    }

    @Test
    public void contractF7KeepsAuditedUnchosenContractsOfTheContractType() {
        FormHost h = open(bill(6003L));
        h.setValue("yem_contractno_dd", Store.get("yem_bd_contractinfor", 501L), 0);
        h.addRow("yem_sm_xsjs_htxx");
        List<Long> ids = h.<BasedataEdit>control("yem_contractno_dd").f7Rows(1).stream().map(r -> r.getLong("id")).collect(Collectors.toList());
        // Only 503 remains: 501 is already chosen on row 0, 502 does not have status C, and 504
        // has another bill key.
        assertEquals(List.of(503L), ids);
    }

    @Test
    public void aNewBillMustBeSavedBeforeChoosingDetailsAndReferencedContractsStay() {
        // With no id the bill is new, and its fee row refers to contract 3001 on the only contract
        // row.
        FormHost h = open("{\"yem_sm_xsjs_htxx\": [{\"seq\": 1, \"yem_contractid_dd\": 3001}], \"yem_sm_xsjs_fyxx\": [{\"yem_contractid_fy\": 3001}]}");
        h.invokeOperation("choicedetails");
        assertTrue(h.shownForms().isEmpty());
        // On an unsaved bill, choosing details opens no dialog and reports an error.
        assertTrue(h.messages().contains("error: 选择出库明细前，请先保存当前单据！"));
        h.deleteRow("yem_sm_xsjs_htxx", 0);
        assertEquals(1, h.data().getDynamicObjectCollection("yem_sm_xsjs_htxx").size());
        // The fee row's reference blocks the delete, so the contract row stays.
        assertTrue(h.messages().contains("tip: 当前合同信息已被费用信息引用，请先删除对应费用信息!\r\n"));
    }
}
