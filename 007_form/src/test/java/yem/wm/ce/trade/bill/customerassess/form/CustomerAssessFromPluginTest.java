/*
 * Drives the customer assessment form plugin through a stubbed form host, backed by an in-memory
 * store that is seeded before each test, and checks model values and control state after each user
 * action. Each test opens its own host carrying the plugin, a text edit for the access field and a
 * tree grid for the entry. It then sets fields, clicks the button or fires a close callback, and
 * reads the results back. The seeded scheme (two weighted groups with rubric children) underlies
 * every weighted-total number. The two access bills underlie every backfill, which the tests look
 * up by bill number.
 */
package yem.wm.ce.trade.bill.customerassess.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 客户评估单：客商准入回填、评估方案填充树形分录、加权计算总分。 */
public class CustomerAssessFromPluginTest {
    /**
     * Key of the tree entry the scheme fills; score() and the enabled-state keys of the form
     * "yem_score#row" both address rows of this entry.
     */
    private static final String ENTRY = "yem_ce_cr_trentryentity";

    @Before
    public void setUp() {
        // Store is static and shared, so it is emptied before reseeding; otherwise rows put by one
        // test, such as scheme 2, would still be there in the next.
        Store.clear();
        // The two access bills differ in every backfilled field, so switching from one to the
        // other shows each field being overwritten rather than kept.
        put("yem_cs_customeraccess", "{\"id\": 1, \"billno\": \"KSZR-001\", \"yem_suppliertype\": \"A\", \"yem_moreclienttype\": \"B\","
                + " \"yem_societycreditcode\": \"91310000MA1FL0001X\", \"yem_merchantstname\": \"东海贸易\"}");
        put("yem_cs_customeraccess", "{\"id\": 2, \"billno\": \"KSZR-002\", \"yem_suppliertype\": \"B\", \"yem_moreclienttype\": \"C\","
                + " \"yem_societycreditcode\": \"91440300MA5G00002Y\", \"yem_merchantstname\": \"南山物流\"}");
        // Rubrics 21 to 23 are the targets of the scheme's child rows; the indicator of 21 is
        // expected in yem_descindicator of tree row 1.
        put("yem_scoringrubrics", "{\"id\": 21, \"name\": \"注册资本\", \"yem_indicator\": \"注册资本规模\"}");
        put("yem_scoringrubrics", "{\"id\": 22, \"name\": \"付款记录\", \"yem_indicator\": \"历史付款\"}");
        put("yem_scoringrubrics", "{\"id\": 23, \"name\": \"交付\", \"yem_indicator\": \"准时交付率\"}");
        // 财务组 60%（两项各 50%），服务组 40%（一项 100%，组本身非必评）
        put("yem_ce_scoringscheme", "{\"id\": 1, \"name\": \"标准方案\", \"yem_ce_sp_treeentry\": ["
                + "{\"id\": 101, \"pid\": 0, \"yem_scoreindexgroup\": {\"id\": 11, \"name\": \"财务\"}, \"yem_weight\": 60.0, \"yem_scorerequired\": true},"
                + "{\"id\": 102, \"pid\": 101, \"yem_scoringrubrics\": {\"id\": 21}, \"yem_weight\": 50.0, \"yem_scorerequired\": true},"
                + "{\"id\": 103, \"pid\": 101, \"yem_scoringrubrics\": {\"id\": 22}, \"yem_weight\": 50.0, \"yem_scorerequired\": true},"
                + "{\"id\": 104, \"pid\": 0, \"yem_scoreindexgroup\": {\"id\": 12, \"name\": \"服务\"}, \"yem_weight\": 40.0, \"yem_scorerequired\": false},"
                + "{\"id\": 105, \"pid\": 104, \"yem_scoringrubrics\": {\"id\": 23}, \"yem_weight\": 100.0, \"yem_scorerequired\": true}]}");
    }

    /**
     * Parses the JSON text with fastjson and stores the object built from it under the entity key,
     * so later Store.get calls by entity and id find it.
     */
    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * A bill carrying only a number, so every other field starts empty.
     */
    private static FormHost open() {
        return open("{\"billno\": \"KHPG-001\"}");
    }

    /**
     * Builds a new host on each call, so no form state passes between tests; controls are
     * registered before open() so the plugin finds them.
     */
    private static FormHost open(String data) {
        return new FormHost("yem_ce_customerassess").bill()
                .plugins(CustomerAssessFromPlugin.class.getName())
                .control("yem_customeraccess", TextEdit.class)
                .control(ENTRY, TreeEntryGrid.class)
                .data(data).open();
    }

    /**
     * For a group row this reads the score the plugin derived from its children, not one that was
     * entered.
     */
    private static BigDecimal score(FormHost h, int row) {
        return h.getModel().getEntryEntity(ENTRY).get(row).getBigDecimal("yem_score");
    }

    private static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "90" matches 90.00; the message shows both values, and a
        // non-BigDecimal actual fails with a ClassCastException.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void schemeFillsTreeAndScoresGiveWeightedTotal() {
        FormHost h = open();
        // Setting the scheme is the only trigger for building the tree; no separate fill call is
        // made.
        h.setValue("yem_scoringscheme", Store.get("yem_ce_scoringscheme", 1L));

        DynamicObjectCollection rows = h.getModel().getEntryEntity(ENTRY);
        // Two group rows plus three rubric rows, kept in the scheme's order.
        assertEquals(5, rows.size());
        // 组行在前，其评分项作为子行跟在组行之后
        assertEquals(0L, rows.get(0).getLong("pid"));
        // Child rows point at the primary key of their group row within this entry, not at the
        // scheme's own row ids 101 and 104.
        assertEquals(rows.get(0).getPkValue(), rows.get(1).get("pid"));
        assertEquals(rows.get(0).getPkValue(), rows.get(2).get("pid"));
        assertEquals(0L, rows.get(3).getLong("pid"));
        assertEquals(rows.get(3).getPkValue(), rows.get(4).get("pid"));
        assertEquals("注册资本规模", rows.get(1).getString("yem_descindicator"));
        assertEquals(12L, rows.get(3).getDynamicObject("yem_scoreindexgroup").getPkValue());
        // The tree is expected to be expanded after the fill.
        assertFalse(((TreeEntryGrid) h.control(ENTRY)).isCollapse());

        // Row 1 is the first rubric (weight 50) of the finance group in row 0.
        h.setValue("yem_score", new BigDecimal("90"), 1);
        // 未评的同组项不计入：财务组 0.5×90 / 0.5 = 90，总分 0.6×90 = 54
        assertDecimal("90", score(h, 0));
        assertDecimal("54", h.value("yem_totalscore"));

        h.setValue("yem_score", new BigDecimal("60"), 2);
        h.setValue("yem_score", new BigDecimal("85"), 4);
        // Finance: (0.5×90 + 0.5×60) / (0.5 + 0.5) = 75; service row 3: 1.0×85 / 1.0 = 85.
        assertDecimal("75", score(h, 0));
        assertDecimal("85", score(h, 3));
        // 0.6×75 + 0.4×85 = 79
        assertDecimal("79", h.value("yem_totalscore"));
        // 组行的评分列锁定
        assertEquals(Boolean.FALSE, h.enabled("yem_score#0"));
        assertEquals(Boolean.FALSE, h.enabled("yem_score#3"));
        // null means the plugin set no enabled state on a required rubric row, so it stays
        // editable.
        assertEquals(null, h.enabled("yem_score#1"));
    }

    @Test
    public void changingSchemeRebuildsEntryAndClearingItEmptiesIt() {
        FormHost h = open();
        h.setValue("yem_scoringscheme", Store.get("yem_ce_scoringscheme", 1L));
        // Row 4 is the only service rubric: the service group gets 80 and the total is 0.4×80 =
        // 32, with finance left unscored.
        h.setValue("yem_score", new BigDecimal("80"), 4);
        assertDecimal("32", h.value("yem_totalscore"));

        // Scheme 2 has one group of weight 100 whose only child is not required.
        put("yem_ce_scoringscheme", "{\"id\": 2, \"name\": \"简易方案\", \"yem_ce_sp_treeentry\": ["
                + "{\"id\": 201, \"pid\": 0, \"yem_scoreindexgroup\": {\"id\": 12}, \"yem_weight\": 100.0, \"yem_scorerequired\": true},"
                + "{\"id\": 202, \"pid\": 201, \"yem_scoringrubrics\": {\"id\": 23}, \"yem_weight\": 100.0, \"yem_scorerequired\": false}]}");
        h.setValue("yem_scoringscheme", Store.get("yem_ce_scoringscheme", 2L));
        // Two rows, not seven: the entry is rebuilt, not appended to.
        assertEquals(2, h.getModel().getEntryEntity(ENTRY).size());
        // 旧方案的得分不带入新方案；非必评的子行也锁定
        assertDecimal("0", h.value("yem_totalscore"));
        assertEquals(Boolean.FALSE, h.enabled("yem_score#1"));

        // Clearing the scheme empties the entry and resets the total to zero rather than leaving
        // the last value.
        h.setValue("yem_scoringscheme", null);
        assertEquals(0, h.getModel().getEntryEntity(ENTRY).size());
        assertDecimal("0", h.value("yem_totalscore"));
    }

    @Test
    public void customerAccessBackfillsAndValuationTypeClearsOrRefills() {
        FormHost h = open();
        // The access field holds a bill number, matched against billno of the stored access bills.
        h.setValue("yem_customeraccess", "KSZR-001");
        assertEquals("A", h.value("yem_suppliertype"));
        assertEquals("B", h.value("yem_moreclienttype"));
        assertEquals("91310000MA1FL0001X", h.value("yem_societycreditcode"));
        assertEquals("东海贸易", h.value("yem_merchantstname"));

        // 没有该单号的客商准入单：四个字段清空
        h.setValue("yem_customeraccess", "KSZR-404");
        // Cleared fields read back as empty strings, not null.
        assertEquals("", h.value("yem_suppliertype"));
        assertEquals("", h.value("yem_merchantstname"));

        h.setValue("yem_customeraccess", "KSZR-002");
        // Valuation type B clears the access number together with the fields it had backfilled.
        h.setValue("yem_valuationtype", "B");
        assertEquals("", h.value("yem_customeraccess"));
        assertEquals("", h.value("yem_societycreditcode"));
    }

    @Test
    public void valuationTypeABackfillsFromTheAccessBillAlreadyOnTheBill() {
        // The access number is loaded with the data, and opening alone is expected to backfill
        // nothing.
        FormHost h = open("{\"billno\": \"KHPG-002\", \"yem_customeraccess\": \"KSZR-002\"}");
        assertEquals("", h.value("yem_merchantstname"));
        // Choosing valuation type A backfills from the access number already on the bill.
        h.setValue("yem_valuationtype", "A");
        assertEquals("南山物流", h.value("yem_merchantstname"));
        assertEquals("C", h.value("yem_moreclienttype"));
    }

    @Test
    public void buttonOpensSingleSelectListAndPickedBillIsBackfilled() {
        FormHost h = open();
        ((TextEdit) h.control("yem_customeraccess")).clickButton();
        ListShowParameter list = (ListShowParameter) h.lastShownForm();
        assertEquals("yem_cs_customeraccess", list.getBillFormId());
        assertTrue(list.isLookUp());
        assertFalse(list.isMultiSelect());
        // The callback action id equals the field key, so closedCallBack below is routed by the
        // same key.
        assertEquals("yem_customeraccess", list.getCloseCallBack().getActionId());

        // 未选任何行关闭：不改值
        h.closedCallBack("yem_customeraccess", new ListSelectedRowCollection());
        // Read straight from the data entity, the field is still empty after an empty selection.
        assertEquals("", h.getModel().getDataEntity().getString("yem_customeraccess"));

        // The picked row carries pk 2 and bill number KSZR-002, matching stored access bill 2.
        ListSelectedRow picked = new ListSelectedRow(2L);
        picked.setBillNo("KSZR-002");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(picked);
        h.closedCallBack("yem_customeraccess", rows);
        assertEquals("KSZR-002", h.value("yem_customeraccess"));
        assertEquals("91440300MA5G00002Y", h.value("yem_societycreditcode"));
        assertEquals("B", h.value("yem_suppliertype"));
    }
}
