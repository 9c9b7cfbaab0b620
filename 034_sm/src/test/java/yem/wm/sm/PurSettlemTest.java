/*
 * Tests the purchase settlement bill form plug-in and its inbound-detail picker against an
 * in-memory store seeded before each test. Each test opens draft bill 9102 through a form host,
 * links contract 3101 via contract record 511, and then drives the contract rows, the picker or
 * pricing callbacks. Checks cover both the form's field values and what the plug-ins wrote back to
 * stored bills. Store, metadata cache and operation registry are static, so setUp must clear them
 * before seeding.
 */
package yem.wm.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 采购结算（按入库单）：合同带数、选入库明细回填并回写入库单已结算数量、合同行金额/税额/运费计算。 */
public class PurSettlemTest {
    /**
     * Entity key of the settlement bill under test; both the host and stored fixtures use it.
     */
    private static final String BILL = "yem_sm_pursettlem";

    @Before
    public void setUp() {
        // Store, metadata cache and operation registry are static, so without these clears one
        // test's rows and registrations would leak into the next.
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        put("bd_material", "{\"id\": 31, \"name\": \"冷轧钢卷\"}");
        put("bd_measureunits", "{\"id\": 21, \"name\": \"吨\"}");
        // the picker's material and unit columns are basedata
        put("yem_sm_selectwarehouse", "{\"id\": 1, \"yem_entryentity\": [{\"yem_material_rk\": {\"_entity\": \"bd_material\", \"id\": 31},"
                + " \"yem_units_rk\": {\"_entity\": \"bd_measureunits\", \"id\": 21}}]}");
        // Contract 3101 has two material rows of 80 and 20, giving the contract quantity of 100;
        // only the first carries a 13% tax rate, which the tax test relies on.
        put("yem_cnb_impcontract", "{\"id\": 3101, \"billno\": \"JK-1\", \"yem_materialentry\": [{\"id\": 31011, \"yem_qty\": 80.0, \"yem_taxratevalue\": 13.0},"
                + " {\"id\": 31012, \"yem_qty\": 20.0}]}");
        // Contract record 511 points at contract 3101 by id and entity key; tests put this record
        // on the contract row.
        put("yem_bd_contractinfor", "{\"id\": 511, \"yem_billid\": 3101, \"yem_billkey\": \"yem_cnb_impcontract\"}");
        // Audited inbound bill 4001 for contract 3101: entry 40011 leaves 50 − 20 = 30 unsettled,
        // while entry 40012 is fully settled (5 of 5).
        put("im_purinbill", "{\"id\": 4001, \"billno\": \"RK-1\", \"billstatus\": \"C\", \"billentry\": ["
                + "{\"id\": 40011, \"mainbillid\": 3101, \"materialmasterid\": 31, \"unit\": 21, \"qty\": 50.0, \"yem_settledquantity\": 20.0, \"priceandtax\": 100.0, \"amountandtax\": 3000.0},"
                + "{\"id\": 40012, \"mainbillid\": 3101, \"materialmasterid\": 31, \"unit\": 21, \"qty\": 5.0, \"yem_settledquantity\": 5.0, \"priceandtax\": 90.0, \"amountandtax\": 450.0}]}");
        // Inbound bill 4002 is only submitted (status B); its 9 is not part of the expected
        // warehouse quantity of 55.
        put("im_purinbill", "{\"id\": 4002, \"billstatus\": \"B\", \"billentry\": [{\"id\": 40021, \"mainbillid\": 3101, \"qty\": 9.0}]}");
        // Audited settlement 9101 already references entry 40011.
        put(BILL, "{\"id\": 9101, \"billstatus\": \"C\", \"yem_jsgl_rkxx\": [{\"yem_entryid_rk\": 40011, \"yem_inqtyunsettled_rk\": 20.0, \"yem_contractid_rk\": 3101}]}");
        put("yem_bd_tradenature", "{\"id\": 41, \"number\": \"MYXZ004_SYS\"}");
        // Draft bill 9102 that open() edits: it has a trade nature, which the contract F7 needs,
        // and one empty contract row.
        put(BILL, "{\"id\": 9102, \"billstatus\": \"A\", \"yem_isfinalsett\": \"B\", \"yem_natureoftrade\": {\"_entity\": \"yem_bd_tradenature\", \"id\": 41},"
                + " \"yem_jsgl_htxx\": [{\"seq\": 1}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Opens bill 9102 with the settlement plug-in, a basedata editor for the contract column and
     * the header, contract-row and inbound-row fields the plug-in reads and writes.
     */
    private static FormHost open() {
        return new FormHost(BILL).bill().plugins("yem.wm.sm.bill.pursettlem.form.PurSettlementBillPlugin")
                .control("yem_contractno_ht", BasedataEdit.class)
                .fields(null, "yem_supplier", "yem_fromcurr")
                .fields("yem_jsgl_htxx", "yem_contractno_ht", "yem_conquantity_ht", "yem_warehousequantity_ht", "yem_unitmeasure_ht",
                        "yem_taxrate_ht", "yem_srcbillno_ht", "yem_srcbillid_ht", "yem_srcentryid_ht", "yem_settleamount_ht", "yem_difqty_ht",
                        "yem_settlementfee_ht", "yem_settlementrate_ht", "yem_taxamount_ht", "yem_amountinclud_ht", "yem_pricesettle_ht",
                        "yem_includedsumamt_ht")
                .fields("yem_jsgl_rkxx", "yem_material_rk", "yem_units_rk", "yem_inboundquantity_rk", "yem_inqtyunsettled_rk",
                        "yem_prices_rk", "yem_amounts_rk", "yem_contractid_rk", "yem_entryid_rk")
                .data(Store.get(BILL, 9102L)).open();
    }

    /**
     * The picker is whichever form the bill showed last; it is opened with its own plug-in and
     * grid so rows can be selected.
     */
    private static FormHost picker(FormHost h) {
        return h.openShown(h.shownForms().size() - 1, "yem.wm.sm.bill.pursettlem.dynamic.SelectedWarehouseDetailsFromPlugin")
                .control("yem_entryentity", EntryGrid.class).fields(null, "yem_isfinalsett").open();
    }

    /**
     * Compares decimals by plain text without trailing zeros, so 100.0 in the data matches "100";
     * a non-BigDecimal value fails with a cast error.
     */
    private static void eq(String expected, Object actual) {
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    @Test
    public void pickedInboundRowsFillTheEntryAndWriteSettledQuantitiesBack() {
        FormHost h = open();
        h.setValue("yem_contractno_ht", Store.get("yem_bd_contractinfor", 511L), 0);
        // 100 = 80 + 20 from the contract's two material rows.
        eq("100", h.value("yem_conquantity_ht", 0));
        // 55 = 50 + 5 from bill 4001's entries.
        eq("55", h.value("yem_warehousequantity_ht", 0));
        h.invokeOperation("chooserkmx");
        FormHost p = picker(h);
        DynamicObjectCollection rows = p.data().getDynamicObjectCollection("yem_entryentity");
        assertEquals(1, rows.size());
        // Only entry 40011 is offered, with 50 − 20 = 30 unsettled; entry 40012 has nothing left
        // and is absent.
        eq("30", rows.get(0).get("yem_inqtyunsettled_rk"));
        p.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0}, 0);
        p.setValue("yem_inqtyunsettled_rk", new BigDecimal("25"), 0);
        p.click("btnok");

        // The 25 entered in the picker arrives as the contract row's difference quantity.
        eq("25", h.value("yem_difqty_ht", 0));
        // 2500 = 25 × the entry's unit price with tax of 100.
        eq("2500", h.value("yem_settleamount_ht", 0));
        DynamicObjectCollection entries = Store.get("im_purinbill", 4001L).getDynamicObjectCollection("billentry");
        // Written back: 20 already settled + 25 now = 45; the unpicked entry 40012 keeps its 5.
        eq("45", entries.get(0).get("yem_settledquantity"));
        eq("5", entries.get(1).get("yem_settledquantity"));
        // Stored bill 9102 ends with exactly one inbound row, the one picked.
        assertEquals(1, Store.get(BILL, 9102L).getDynamicObjectCollection("yem_jsgl_rkxx").size());
    }

    @Test
    public void twoPickedEntriesOfOneInboundBillBothWriteTheirQuantityBack() {
        // Replaces bill 4001 so both entries have quantity left (30 and 10) and both appear in the
        // picker.
        put("im_purinbill", "{\"id\": 4001, \"billno\": \"RK-1\", \"billstatus\": \"C\", \"billentry\": ["
                + "{\"id\": 40011, \"mainbillid\": 3101, \"materialmasterid\": 31, \"unit\": 21, \"qty\": 50.0, \"yem_settledquantity\": 20.0, \"priceandtax\": 100.0},"
                + "{\"id\": 40012, \"mainbillid\": 3101, \"materialmasterid\": 31, \"unit\": 21, \"qty\": 10.0, \"yem_settledquantity\": 0.0, \"priceandtax\": 90.0}]}");
        FormHost h = open();
        h.setValue("yem_contractno_ht", Store.get("yem_bd_contractinfor", 511L), 0);
        h.invokeOperation("chooserkmx");
        FormHost p = picker(h);
        p.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0, 1}, 0);
        p.setValue("yem_inboundquantity_rk", new BigDecimal("48"), 0);
        p.setValue("yem_inboundquantity_rk", new BigDecimal("12"), 1);
        p.click("btnok");

        DynamicObjectCollection entries = Store.get("im_purinbill", 4001L).getDynamicObjectCollection("billentry");
        // Inbound quantities edited on picker rows 0 and 1 are written to the matching entries'
        // qty in the stored inbound bill.
        eq("48", entries.get(0).get("qty"));
        eq("12", entries.get(1).get("qty"));
    }

    @Test
    public void pickerKeepsToTheUnsettledQuantityAndNeedsAPositiveSelection() {
        FormHost h = open();
        h.setValue("yem_contractno_ht", Store.get("yem_bd_contractinfor", 511L), 0);
        h.invokeOperation("chooserkmx");
        FormHost p = picker(h);
        // 31 exceeds the 30 unsettled, so the value is pulled back to 30 with a tip.
        p.setValue("yem_inqtyunsettled_rk", new BigDecimal("31"), 0);
        eq("30", p.value("yem_inqtyunsettled_rk", 0));
        assertTrue(p.messages().contains("tip: 最终结算时,本次结算数量不能大于未结算数量!"));
        p.click("btnok");
        // Confirming with no selected row is refused.
        assertTrue(p.messages().contains("tip: 请至少选择一行入库明细进行回填!"));
        p.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0}, 0);
        p.setValue("yem_inqtyunsettled_rk", BigDecimal.ZERO, 0);
        p.click("btnok");
        // A selected row whose quantity is zero is refused too, and the picker stays open.
        assertTrue(p.messages().contains("tip: 请选择本次结算数量大于0的行!"));
        assertFalse(p.isClosed());
    }

    @Test
    public void pickerPricesWhatAPartlySettledEntryLeavesAtItsLinePrice() {
        // Entry total 5000 for 50 units, of which 20 are settled.
        put("im_purinbill", "{\"id\": 4001, \"billno\": \"RK-1\", \"billstatus\": \"C\", \"billentry\": [{\"id\": 40011, \"mainbillid\": 3101,"
                + " \"materialmasterid\": 31, \"unit\": 21, \"qty\": 50.0, \"yem_settledquantity\": 20.0, \"priceandtax\": 100.0, \"amountandtax\": 5000.0}]}");
        FormHost h = open();
        h.setValue("yem_contractno_ht", Store.get("yem_bd_contractinfor", 511L), 0);
        h.invokeOperation("chooserkmx");
        FormHost p = picker(h);
        eq("100", p.value("yem_prices_rk", 0));
        // The amount is 30 unsettled × price 100 = 3000, not the stored total of 5000.
        eq("3000", p.value("yem_amounts_rk", 0));
    }

    @Test
    public void settlementAmountBacksOutTaxAndFeesAddToTheTotal() {
        FormHost h = open();
        h.setValue("yem_contractno_ht", Store.get("yem_bd_contractinfor", 511L), 0);
        h.setValue("yem_difqty_ht", new BigDecimal("10"), 0);
        h.setValue("yem_settleamount_ht", new BigDecimal("113"), 0);
        // With the contract row's 13% rate: 113 − 113 / 1.13 = 13 tax and 100 without tax.
        eq("13", h.value("yem_taxamount_ht", 0));
        eq("100", h.value("yem_amountinclud_ht", 0));
        // Unit price 113 / 10 = 11.3.
        eq("11.3", h.value("yem_pricesettle_ht", 0));
        h.setValue("yem_settlementfee_ht", new BigDecimal("20"), 0);
        // The 20 fee is added to the 113 settlement amount, giving 133.
        eq("133", h.value("yem_includedsumamt_ht", 0));
    }

    @Test
    public void pickingAContractForThePricingTabFillsItsPricingRows() {
        // Appraisal 801 is tied to contract record 511 and carries the order price 98.
        put("yem_fw_appraise", "{\"id\": 801, \"yem_contractbillnum\": {\"_entity\": \"yem_bd_contractinfor\", \"id\": 511}, \"uav6_orderprice\": 98.0}");
        FormHost h = open();
        h.setValue("yem_contractno_ht", Store.get("yem_bd_contractinfor", 511L), 0);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(3101L));
        // Simulates the contract list closing with contract 3101 selected for the pricing tab.
        h.closedCallBack("yem_purchaconnum_dj", rows);
        DynamicObjectCollection prices = h.data().getDynamicObjectCollection("yem_jsgl_djxx");
        assertEquals(1, prices.size());
        assertEquals(3101L, prices.get(0).getLong("yem_contractid_dj"));
        eq("98", prices.get(0).get("yem_prices_dj"));
    }

    @Test
    public void deletingOneOfTwoContractRowsKeepsTheSupplier() {
        put("bd_supplier", "{\"id\": 101, \"name\": \"宁波钢铁\"}");
        FormHost h = open();
        h.setValue("yem_contractno_ht", Store.get("yem_bd_contractinfor", 511L), 0);
        h.setValue("yem_supplier", Store.get("bd_supplier", 101L));
        // Adds a second contract row and deletes it at once; the first row's contract remains.
        h.deleteRow("yem_jsgl_htxx", h.addRow("yem_jsgl_htxx"));
        assertEquals(101L, ((DynamicObject) h.value("yem_supplier")).getLong("id"));
    }

    @Test
    public void contractF7NeedsTheTradeNature() {
        // Bill 9103 has a contract but no trade nature, unlike 9102.
        put(BILL, "{\"id\": 9103, \"billstatus\": \"A\", \"yem_jsgl_htxx\": [{\"seq\": 1, \"yem_contractno_ht\": {\"_entity\": \"yem_bd_contractinfor\", \"id\": 511}}]}");
        FormHost h = new FormHost(BILL).bill().plugins("yem.wm.sm.bill.pursettlem.form.PurSettlementBillPlugin")
                .control("yem_contractno_ht", BasedataEdit.class).data(Store.get(BILL, 9103L)).open();
        // Opening the contract F7 on row 0 is cancelled because the trade nature is empty.
        assertTrue(h.<BasedataEdit>control("yem_contractno_ht").f7(0).isCancel());
        assertTrue(h.messages().contains("tip: 请先选择贸易性质!"));
    }

    @Test
    public void chooseNeedsAContractAndAContractWithInboundRowsStays() {
        FormHost h = open();
        h.invokeOperation("chooserkmx");
        // Without a contract on the bill, choosing inbound details shows no form and only a tip.
        assertTrue(h.shownForms().isEmpty());
        assertTrue(h.messages().contains("tip: 请先填写合同信息！"));
        h.setValue("yem_contractno_ht", Store.get("yem_bd_contractinfor", 511L), 0);
        int r = h.addRow("yem_jsgl_rkxx");
        h.setValue("yem_contractid_rk", 3101L, r);
        // The only contract row has an inbound row referencing contract 3101, so deleting it is
        // refused and the row stays.
        h.deleteRow("yem_jsgl_htxx", 0);
        assertEquals(1, h.data().getDynamicObjectCollection("yem_jsgl_htxx").size());
        assertTrue(h.messages().contains("tip: 请先删除该合同关联的入库信息！"));
    }
}
