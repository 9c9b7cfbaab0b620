/*
 * Drives the letter-of-credit bill plugin and its credit-number dialog plugin through FormHost
 * against the in-memory Store. The tests cover the import-contract picker and the filter it builds
 * from fields on the bill, and how the bail ratio and bail amount follow each other against the
 * issued total. They also cover the dialog's checks, how its OK writes the number back and saves,
 * and how cancel leaves the bill unchanged. Most tests open the stored bill 6001, so saves can be
 * checked by reading Store again.
 */
package yem.wm.lc.common.letterofcredit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.field.TextEdit;
import kd.bos.list.ListShowParameter;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 信用证：选进口合同、保证金比例与金额联动、回填信用证号弹窗。 */
public class LetterOfCreditTest {
    private static final String BILL = "yem.wm.lc.common.letterofcredit.letterofcreditle.form.LetteroFCreditleBillPlugin";
    private static final String DIALOG = "yem.wm.lc.common.letterofcredit.dynamic.BacklcnoFormPlugin";
    private static final String LC = "yem_lc_letterofcreditle";

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bd_currency", "{\"id\": 601, \"number\": \"USD\"}");
        put("yem_bd_tradeproperty", "{\"id\": 901, \"number\": \"GT\"}");
        put("bd_supplier", "{\"id\": 501, \"name\": \"澳洲矿业有限公司\"}");
        // The contract has status C, currency 601 and an amount of 120000, so it matches the
        // filter built from bill 6001.
        put("yem_cng_impcontract", "{\"id\": 5001, \"billno\": \"JKHT-001\", \"billstatus\": \"C\","
                + " \"yem_fromcurr\": {\"_entity\": \"bd_currency\", \"id\": 601}, \"yem_supplier\": {\"_entity\": \"bd_supplier\", \"id\": 501},"
                + " \"yem_amount\": 120000.0, \"yem_exrate\": 7.1234}");
        // Bill 6001 has an issued total of 100000 and two material rows with empty contract text.
        // The tests use it for the ratio arithmetic, the dialog's prefilled amount and the
        // row-targeted contract pick.
        put(LC, "{\"id\": 6001, \"billno\": \"XYZ-001\", \"yem_fromcurr\": {\"_entity\": \"bd_currency\", \"id\": 601},"
                + " \"yem_tradeproperty\": {\"_entity\": \"yem_bd_tradeproperty\", \"id\": 901}, \"yem_issamtsum\": 100000.0,"
                + " \"yem_validdatenew\": \"2025-06-30\", \"yem_materialinfo\": [{\"yem_contract\": \"\"}, {\"yem_contract\": \"\"}]}");
    }

    /**
     * Passing null opens the stored bill 6001, so an OK in the dialog saves onto the record the
     * test reads back. A JSON string opens a new bill that lacks the stored fields.
     */
    private static FormHost open(String data) {
        FormHost h = new FormHost(LC).bill().plugins(BILL).control("yem_contract", TextEdit.class);
        return (data == null ? h.data(Store.get(LC, 6001L)) : h.data(data)).open();
    }

    /**
     * Builds the selection that the list returns when it closes, holding a single primary key.
     */
    private static ListSelectedRowCollection picked(long id) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.add(new ListSelectedRow(id));
        return rows;
    }

    /**
     * The backnumber operation shows the dialog, and the newest shown form is then hosted with the
     * dialog plugin so that its buttons can be clicked.
     */
    private static FormHost dialog(FormHost bill) {
        bill.invokeOperation("backnumber");
        return bill.openShown(bill.shownForms().size() - 1, DIALOG).open();
    }

    /**
     * Callers compare BigDecimal values with compareTo, so 120000 and 120000.0 count as equal
     * whatever their scale.
     */
    private static BigDecimal dec(Object v) {
        return (BigDecimal) v;
    }

    @Test
    public void contractGoesIntoTheCurrentRowAndTheDialogBackfillsAndSavesTheCredit() {
        FormHost h = open(null);
        // Selecting row 1 before clicking makes it the row that receives the picked contract.
        h.selectRow("yem_materialinfo", 1);
        h.click("yem_contract");
        ListShowParameter list = (ListShowParameter) h.lastShownForm();
        assertEquals("yem_cng_impcontract", list.getBillFormId());
        // The currency 601 and trade property 901 clauses come from bill 6001's own fields.
        assertEquals("[billstatus = 'C', yem_fromcurr.id = 601, yem_tradeproperty.id = 901, yem_cng_paycollplan.yem_rapstyleid.number = 'JSFS08']",
                list.getListFilterParameter().getQFilters().toString());
        h.closedCallBack("yem_cng_impcontract", picked(5001L));
        assertEquals("JKHT-001", h.value("yem_contract", 1));
        assertEquals(5001L, h.value("yem_constractid", 1));
        // The contract amount of 120000 is copied into yem_ctamount.
        assertEquals(0, new BigDecimal("120000").compareTo(dec(h.value("yem_ctamount", 1))));
        // Row 0 keeps its empty contract, so only the selected row changes.
        assertEquals("", h.value("yem_contract", 0));

        FormHost d = dialog(h);
        assertEquals(ShowType.Modal, h.lastShownForm().getOpenStyle().getShowType());
        // The dialog opens with the bill's issued total of 100000.
        assertEquals(0, new BigDecimal("100000").compareTo(dec(d.value("yem_issamtsum"))));
        d.setValue("yem_creditno", "LC2025-0001");
        // Using the bill's own valid date as the issue date passes the check that the issue date
        // is not later than the valid date.
        d.setValue("yem_issdate", h.value("yem_validdatenew"));
        d.setValue("yem_issamtsum", new BigDecimal("98000"));
        d.click("btnok");
        assertTrue(d.isClosed());
        assertEquals("LC2025-0001", h.value("yem_creditno"));
        // Reading Store again shows the OK saved the credit number, the new amount of 98000 and
        // the row 1 contract together.
        DynamicObject saved = Store.get(LC, 6001L);
        assertEquals("LC2025-0001", saved.getString("yem_creditno"));
        assertEquals(0, new BigDecimal("98000").compareTo(saved.getBigDecimal("yem_issamtsum")));
        assertEquals("JKHT-001", saved.getDynamicObjectCollection("yem_materialinfo").get(1).getString("yem_contract"));
    }

    @Test
    public void contractListFiltersOnlyOnFieldsTheBillHasAndIgnoresAnEmptyPick() {
        // This bill has no currency or trade property, so those two clauses drop out and only the
        // status and payment-method clauses remain.
        FormHost h = open("{\"billno\": \"XYZ-002\", \"yem_materialinfo\": [{\"yem_contract\": \"\"}]}");
        h.click("yem_contract");
        assertEquals("[billstatus = 'C', yem_cng_paycollplan.yem_rapstyleid.number = 'JSFS08']",
                ((ListShowParameter) h.lastShownForm()).getListFilterParameter().getQFilters().toString());
        // Neither an empty selection nor a key of 0 fills the row.
        h.closedCallBack("yem_cng_impcontract", new ListSelectedRowCollection());
        h.closedCallBack("yem_cng_impcontract", picked(0L));
        assertEquals("", h.value("yem_contract", 0));
    }

    @Test
    public void bailRatioAndAmountFollowEachOtherAgainstTheIssuedTotal() {
        FormHost h = open(null);
        // 20% of 100000 gives 20000, shown at scale 4.
        h.setValue("yem_bailproportions", new BigDecimal("20"));
        assertEquals(new BigDecimal("20000.0000"), h.value("yem_bailamtsum"));
        // 15000 / 100000 × 100 gives a ratio of 15, again at scale 4.
        h.setValue("yem_bailamtsum", new BigDecimal("15000"));
        assertEquals(new BigDecimal("15.0000"), h.value("yem_bailproportions"));
        // 比例取四位小数后不再反算金额，输入的金额保留
        h.setValue("yem_bailamtsum", new BigDecimal("12345.67"));
        assertEquals(new BigDecimal("12.3500"), h.value("yem_bailproportions"));
        assertEquals(new BigDecimal("12345.67"), h.value("yem_bailamtsum"));

        // 开证金额为0：金额算成0（未变，不再反算），比例保留
        FormHost zero = open("{\"yem_issamtsum\": 0.0}");
        zero.setValue("yem_bailproportions", new BigDecimal("20"));
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(zero.value("yem_bailamtsum"))));
        assertEquals(0, new BigDecimal("20").compareTo(dec(zero.value("yem_bailproportions"))));
    }

    @Test
    public void dialogChecksNumberThenIssueDateThenItsOrderAndCancelLeavesTheBill() {
        FormHost h = open(null);
        FormHost d = dialog(h);
        // OK with nothing filled stops at the empty credit number first.
        d.click("btnok");
        d.setValue("yem_creditno", "LC-1");
        // With the number set, the missing issue date is reported next.
        d.click("btnok");
        // This issue date falls after bill 6001's valid date.
        d.setValue("yem_issdate", Data.fromJson("x", JSON.parseObject("{\"d\": \"2025-07-15\"}")).getDate("d"));
        d.click("btnok");
        // Three OK clicks yield four messages, and the date-order message appears twice.
        assertEquals(List.of("message: 信用证号不能为空", "message: 开证日期不能为空", "message: 开证日期不能大于当期有效日期",
                "message: 开证日期不能大于当期有效日期"), d.messages());
        assertFalse(d.isClosed());

        d.click("btncancel");
        assertTrue(d.isClosed());
        // Cancel closes the dialog without writing the number to the open bill or to the stored
        // record.
        assertNull(h.value("yem_creditno"));
        assertNull(Store.get(LC, 6001L).get("yem_creditno"));
    }
}
