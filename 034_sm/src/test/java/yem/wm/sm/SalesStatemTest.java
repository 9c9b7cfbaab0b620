/*
 * Drives the sales statement bill through a form host stub. setUp loads a contract, its
 * contract-info record, two outbound bills and one audited statement into the in-memory Store.
 * Each test then either opens the bill form with its plugin or runs a registered operation against
 * that data. The main test follows the full path: choosing a contract row fills quantities, the
 * choiceoutbill operation shows the outbound picker, confirming the picker copies rows back and
 * writes settled quantity onto the outbound entries, and divide spreads an amount over those rows.
 * Other tests cover the picker's limit, saving a new bill first, row locking, the fee-row contract
 * filter and the delete check.
 */
package yem.wm.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 销售结算单（按出库单）：合同带数、选出库明细合并并回写已结算数量、暂估金额分摊、终结单删除校验。 */
public class SalesStatemTest {
    private static final String BILL = "yem_sm_salesstatem";
    /**
     * Contract id shared by the contract, contract-info record 501, every outbound entry's
     * mainbillid and statement 301, which ties the fixtures together.
     */
    private static final long CONTRACT = 1000000000101L;

    @Before
    public void setUp() {
        // Store, metadata cache and registered operations are cleared before each test, so no
        // record or operation from an earlier test remains.
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        put("bd_measureunits", "{\"id\": 21, \"name\": \"吨\"}");
        // Contract quantities 60 and 40 total 100, which the main test expects as contract and
        // order quantity; only the first row carries the tax rate 13.
        put("yem_cnb_expcontract", "{\"id\": " + CONTRACT + ", \"billno\": \"CK-1\", \"yem_materialentry\": ["
                + "{\"yem_qty\": 60.0, \"yem_unit\": {\"_entity\": \"bd_measureunits\", \"id\": 21}, \"yem_taxratevalue\": 13.0}, {\"yem_qty\": 40.0}]}");
        put("yem_bd_contractinfor", "{\"id\": 501, \"yem_billid\": " + CONTRACT + ", \"yem_billkey\": \"yem_cnb_expcontract\"}");
        // Outbound bill 201, in status C, with entries of 30 and 70 against the contract; these
        // are the picker rows the main test selects.
        put("im_saloutbill", "{\"id\": 1000000000201, \"billno\": \"CK-OUT\", \"billstatus\": \"C\", \"billentry\": ["
                + "{\"id\": 1000000000211, \"mainbillid\": " + CONTRACT + ", \"qty\": 30.0, \"price\": 10.0, \"amount\": 300.0, \"yem_setqty\": 0.0},"
                + "{\"id\": 1000000000212, \"mainbillid\": " + CONTRACT + ", \"qty\": 70.0, \"price\": 10.0, \"amount\": 700.0, \"yem_setqty\": 0.0}]}");
        put("im_saloutbill", "{\"id\": 1000000000202, \"billstatus\": \"A\", \"billentry\": [{\"id\": 1000000000221, \"mainbillid\": " + CONTRACT + ", \"qty\": 5.0}]}");
        // Statement 301 already settles 10 of entry 211, so the picker offers 30 - 10 = 20 on that
        // entry in the main test.
        put(BILL, "{\"id\": 1000000000301, \"billstatus\": \"C\", \"yem_isfinalsett\": \"B\", \"yem_sm_salesse_htxx\": [{\"yem_constractidht\": " + CONTRACT + "}],"
                + " \"yem_sm_salesse_ckxx\": [{\"yem_entryid\": 1000000000211, \"yem_inqtyunsettled\": 10.0}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Builds the bill form with its plugin, the four contract controls and the head,
     * contract-entry and outbound-entry fields the plugin reads, then loads json as the bill data;
     * fields(null, ...) registers head fields.
     */
    private static FormHost open(String json) {
        return new FormHost(BILL).bill().plugins("yem.wm.sm.bill.salesstatem.form.SalesStatemBillPlugin")
                .control("yem_contractno_dd", TextEdit.class).control("yem_salectnumber", TextEdit.class)
                .control("yem_contractno_xx", BasedataEdit.class).control("yem_salectnumberqt", BasedataEdit.class)
                .fields(null, "yem_fromcurr", "yem_customer", "yem_natureoftrade")
                .fields("yem_sm_salesse_htxx", "yem_contractno_xx", "yem_contractno_dd", "yem_constractidht", "yem_ctquantity",
                        "yem_unitmeasure", "yem_taxrate_dd", "yem_orderquantity", "yem_difqty", "yem_amountorder")
                .fields("yem_sm_salesse_ckxx", "yem_constratnumber", "yem_outbillnumber", "yem_material", "yem_inboundquantity",
                        "yem_inqtyunsettled", "yem_units", "yem_prices", "yem_amounts", "yem_constractid", "yem_outbillid", "yem_entryid")
                .data(json).open();
    }

    /** The picker the bill showed, opened as the host does: its custom params handed over as JSON. */
    private static FormHost picker(FormHost bill) {
        Map<String, Object> params = bill.lastShownForm().getCustomParams();
        // Round-trips the params through JSON so values arrive as plain JSON types;
        // WriteNonStringKeyAsString turns non-string map keys into string keys so such maps still
        // serialise as objects.
        JSONObject json = JSON.parseObject(JSON.toJSONString(params, SerializerFeature.WriteNonStringKeyAsString));
        // The same map is emptied and refilled in place, so the picker reads the converted values
        // through the shown form it already references.
        params.clear();
        params.putAll(json);
        // The last shown form is the picker; it is opened with its own plugin and its entry grid.
        return bill.openShown(bill.shownForms().size() - 1, "yem.wm.sm.bill.salesstatem.dynamic.OutBillFormPlugin")
                .control("yem_entryentity", EntryGrid.class).open();
    }

    private static void eq(String expected, Object actual) {
        // Scale-free comparison: stripTrailingZeros makes 100.00 and 100 both read "100"; a value
        // that is not a BigDecimal fails with ClassCastException.
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    @Test
    public void pickedOutboundRowsMergeWriteBackSettledQtyAndDivideSpreadsTheEstimate() {
        FormHost h = open("{\"id\": 1000000000302, \"billstatus\": \"A\", \"yem_isfinalsett\": \"B\", \"yem_sm_salesse_htxx\": [{\"seq\": 1}]}");
        // Choosing contract-info 501 fills the row from contract CK-1: its number, total quantity
        // 60 + 40 = 100 and the tax rate 13 from its first row.
        h.setValue("yem_contractno_xx", Store.get("yem_bd_contractinfor", 501L), 0);
        assertEquals("CK-1", h.value("yem_contractno_dd", 0));
        eq("100", h.value("yem_ctquantity", 0));
        eq("100", h.value("yem_orderquantity", 0));
        eq("13", h.value("yem_taxrate_dd", 0));

        h.invokeOperation("choiceoutbill");
        FormHost p = picker(h);
        // 20 is entry 211's 30 less the 10 already on statement 301.
        eq("20", p.value("yem_canqty", 0));
        p.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0, 1}, 0);
        // Only row 0's quantity is entered, at its full 20; row 1 keeps the value the picker gave
        // it.
        p.setValue("yem_inqtyunsettled", new BigDecimal("20"), 0);
        p.click("btnok");

        assertEquals(2, h.data().getDynamicObjectCollection("yem_sm_salesse_ckxx").size());
        eq("90", h.value("yem_difqty", 0));
        DynamicObjectCollection out = Store.get("im_saloutbill", 1000000000201L).getDynamicObjectCollection("billentry");
        // Entry 211 ends at 30, the 10 on statement 301 plus the 20 picked now, and entry 212 at
        // its full 70.
        eq("30", out.get(0).get("yem_setqty"));
        eq("70", out.get(1).get("yem_setqty"));

        h.setValue("yem_amountorder", new BigDecimal("1200"), 0);
        // 1200 is spread by settled quantity 20 and 70 out of 90: 1200 × 20 / 90 = 266.67 and 1200
        // × 70 / 90 = 933.33, which add back to 1200; price 933.33 / 70 gives 13.33.
        h.invokeOperation("divide");
        eq("266.67", h.value("yem_amounts", 0));
        eq("933.33", h.value("yem_amounts", 1));
        eq("13.33", h.value("yem_prices", 1));
    }

    @Test
    public void pickerRefusesMoreThanTheSettleableQuantity() {
        FormHost h = open("{\"id\": 1000000000302, \"yem_sm_salesse_htxx\": [{\"seq\": 1}]}");
        h.setValue("yem_contractno_xx", Store.get("yem_bd_contractinfor", 501L), 0);
        h.invokeOperation("choiceoutbill");
        FormHost p = picker(h);
        p.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0}, 0);
        // 21 is one more than the 20 still settleable on entry 211, so confirmation is refused,
        // the picker stays open and nothing reaches the bill.
        p.setValue("yem_inqtyunsettled", new BigDecimal("21"), 0);
        p.click("btnok");
        assertTrue(p.messages().contains("tip: 分录第1行，本次结算数量不能超过，可结算数量！\n"));
        assertFalse(p.isClosed());
        assertTrue(h.data().getDynamicObjectCollection("yem_sm_salesse_ckxx").isEmpty());
    }

    @Test
    public void aNewBillIsSavedBeforeThePickerOpens() {
        // The data has no id, so the bill is unsaved when the picker is requested.
        FormHost h = open("{\"billno\": \"JS-NEW\", \"yem_sm_salesse_htxx\": [{\"seq\": 1}]}");
        h.invokeOperation("choiceoutbill");
        // The picker receives the bill's id as nowId; a positive id that is also found in the
        // Store shows the save ran before the picker opened.
        Object nowId = h.lastShownForm().getCustomParam("nowId");
        assertTrue((Long) nowId > 0);
        assertNotNull(Store.get(BILL, nowId));
    }

    @Test
    public void contractRowsUsedByPriceOrFeeRowsStayLocked() {
        // Row 0 is locked because a price row names its contract id, row 1 because a fee row names
        // its contract number CK-2, so each lock comes through a different field.
        FormHost h = open("{\"yem_sm_salesse_htxx\": [{\"seq\": 1, \"yem_constractidht\": " + CONTRACT + "}, {\"seq\": 2, \"yem_contractno_dd\": \"CK-2\"}],"
                + " \"yem_sm_salesse_djxx\": [{\"yem_contractid_dj\": " + CONTRACT + "}], \"yem_sm_salesse_qtxx\": [{\"yem_salectnumber\": \"CK-2\"}]}");
        assertFalse(h.enabled("yem_contractno_xx#0"));
        assertFalse(h.enabled("yem_contractno_xx#1"));
    }

    @Test
    public void feeRowContractPickerKeepsToTheContractRows() {
        // Contract-info 502 is stored and already set on the fee row, yet no contract row uses it.
        put("yem_bd_contractinfor", "{\"id\": 502, \"yem_billid\": 1000000000102, \"yem_billkey\": \"yem_cnb_expcontract\"}");
        FormHost h = open("{\"yem_sm_salesse_htxx\": [{\"seq\": 1, \"yem_contractno_xx\": {\"_entity\": \"yem_bd_contractinfor\", \"id\": 501}}],"
                + " \"yem_sm_salesse_qtxx\": [{\"yem_salectnumberqt\": {\"_entity\": \"yem_bd_contractinfor\", \"id\": 502}}]}");
        // The fee-row F7 offers only 501, the one record on a contract row.
        List<DynamicObject> rows = h.<BasedataEdit>control("yem_salectnumberqt").f7Rows(0);
        assertEquals(1, rows.size());
        assertEquals(501L, rows.get(0).getLong("id"));
    }

    @Test
    public void aFinalStatementWithOutboundRowsCannotBeDeleted() {
        Operations.register(BILL, "delete", "yem.wm.sm.bill.salesstatem.op.SalesStatemDeleteOpPlugin");
        // Statements 303 and 304 both have an outbound row and differ only in yem_isfinalsett, B
        // versus A.
        put(BILL, "{\"id\": 1000000000303, \"billstatus\": \"A\", \"yem_isfinalsett\": \"B\", \"yem_sm_salesse_ckxx\": [{\"yem_entryid\": 1000000000212}]}");
        put(BILL, "{\"id\": 1000000000304, \"billstatus\": \"A\", \"yem_isfinalsett\": \"A\", \"yem_sm_salesse_ckxx\": [{\"yem_entryid\": 1000000000212}]}");
        OperationResult r = Operations.execute("delete", BILL, new Object[] {1000000000303L}, null);
        // The B statement is refused with the delete plugin's message; the A one is deleted and is
        // gone from the Store.
        assertEquals("出库信息已存在数据，无法删除此单！", r.getMessage());
        assertTrue(Operations.execute("delete", BILL, new Object[] {1000000000304L}, null).isSuccess());
        assertNull(Store.get(BILL, 1000000000304L));
    }
}
