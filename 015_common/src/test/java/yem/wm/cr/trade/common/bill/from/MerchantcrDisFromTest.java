/*
 * Drives the MerchantcrDisFrom plugin on the credit mapping configuration bill. The form opens
 * with seven fixed mapping rows. Clicking a row's credit or bill field name opens the
 * yem_cr_fieldselection picker for the matching entity, and the key picked there is written back
 * into the selected row. The pick helper opens that picker from the parent's list of shown forms
 * under FieldSelectionDynamic, so each pick is a round trip between two hosts. The other tests
 * check that the preset rows cannot be deleted, that bill fields need a business object first, and
 * that clearing a name clears its key.
 */
package yem.wm.cr.trade.common.bill.from;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;
import yem.wm.cr.trade.common.bill.dynamic.FieldSelectionDynamic;

/** 客商授信配置：预置 7 行映射，字段选择界面回填。 */
public class MerchantcrDisFromTest {
    /**
     * Mapping entry; its first seven rows are the preset credit fields.
     */
    private static final String ENTRY = "yem_cr_ysxx";

    @Before
    public void setUp() {
        Store.clear();
        // Seeds one ledger row, one test bill, and the business object record that is later set as
        // yem_billtype.
        put("yem_cr_merchantcrtables", "{'id': 1, 'yem_billname': 'TS-001', 'yem_businessamount': 1.0}");
        put("yem_cr_testkeshangsx", "{'id': 1, 'billno': 'TS-001', 'yem_ywamount': 1.0}");
        put("bos_entityobject", "{'id': 'yem_cr_testkeshangsx', 'number': 'yem_cr_testkeshangsx', 'name': '客商授信测试单'}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open() {
        return new FormHost("yem_cr_merchantcrdisp").bill().plugins(MerchantcrDisFrom.class.getName()).open();
    }

    /**
     * Reads one column from every mapping row, in row order.
     */
    private static List<String> column(FormHost h, String key) {
        List<String> l = new ArrayList<>();
        for (DynamicObject row : h.getModel().getEntryEntity(ENTRY)) {
            l.add(row.getString(key));
        }
        return l;
    }

    /** Opens the field picker the parent showed last, picks the row whose key is number and presses OK. */
    private static void pick(FormHost parent, String number) {
        // The last shown form is the one the latest click opened; the tree and search controls are
        // registered so the picker's plugin finds them when it opens.
        FormHost picker = parent.openShown(parent.shownForms().size() - 1, FieldSelectionDynamic.class.getName())
                .control("yem_treeviewap", TreeView.class).control("yem_searchap", Search.class).open();
        // Finds the picker row by its key rather than by position, so the test does not depend on
        // the order in which fields are listed.
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : picker.getModel().getEntryEntity("yem_entryentity")) {
            numbers.add(row.getString("yem_number"));
        }
        EntryGrid grid = picker.control("yem_entryentity");
        grid.selectRows(numbers.indexOf(number));
        picker.click("btnok");
        // Pressing OK must close the picker, and only then does the parent receive the chosen key.
        assertTrue(picker.isClosed());
    }

    @Test
    public void sevenFixedRowsAndFieldsPickedFromBothSides() {
        FormHost h = open();
        assertEquals(List.of("公司", "客户", "供应商", "业务单号", "业务日期", "业务币别", "业务金额"), column(h, "yem_creditfieldname"));
        assertEquals(List.of("org", "yem_customer", "yem_supplier", "yem_billname", "yem_bizdate", "yem_businesscurrency", "yem_businessamount"),
                column(h, "yem_creditfieldlogo"));

        // Row 3 holds the business bill number mapping; selecting it first tells the plugin which
        // row the picked key belongs to.
        h.selectRow(ENTRY, 3);
        h.click("yem_creditfieldname");
        FormShowParameter shown = h.lastShownForm();
        assertEquals("yem_cr_fieldselection", shown.getFormId());
        // Credit fields are picked from the ledger entity yem_cr_merchantcrtables, even before any
        // business object is set.
        assertEquals("yem_cr_merchantcrtables", shown.getCustomParam("entityKey"));
        pick(h, "yem_billname");
        assertEquals("yem_billname", h.value("yem_creditfieldlogo", 3));

        // Bill fields come from the business object, so it is set before the second click and row
        // 3 is selected again.
        h.setValue("yem_billtype", Store.get("bos_entityobject", "yem_cr_testkeshangsx"));
        h.selectRow(ENTRY, 3);
        h.click("yem_billfieldname");
        assertEquals("yem_cr_testkeshangsx", h.lastShownForm().getCustomParam("entityKey"));
        pick(h, "billno");
        assertEquals("billno", h.value("yem_billfieldlogo", 3));
    }

    @Test
    public void fixedRowsCannotBeDeletedButAddedRowsCan() {
        FormHost h = open();
        h.addRow(ENTRY);
        // With eight rows, a request to delete fixed row 6 together with added row 7 is refused as
        // a whole: the count stays at eight and a tip is shown.
        h.getModel().deleteEntryRows(ENTRY, new int[] {6, 7});
        assertEquals(8, h.getModel().getEntryRowCount(ENTRY));
        assertEquals("tip: 映射信息前7行不能删除！", h.messages().get(0));
        // Deleting only the added row goes through.
        h.deleteRow(ENTRY, 7);
        assertEquals(7, h.getModel().getEntryRowCount(ENTRY));
    }

    @Test
    public void billFieldsNeedABusinessObject() {
        FormHost h = open();
        h.click("yem_billfieldname");
        // Without a business object no picker opens, and only the tip is shown.
        assertTrue(h.shownForms().isEmpty());
        assertEquals("tip: 业务对象为空，请先选择业务对象！", h.messages().get(0));
    }

    @Test
    public void clearingAFieldNameClearsItsKey() {
        FormHost h = open();
        // Clearing row 2's name nulls its key, while row 1 keeps its preset key.
        h.setValue("yem_creditfieldname", "", 2);
        assertNull(h.value("yem_creditfieldlogo", 2));
        assertEquals("yem_customer", h.value("yem_creditfieldlogo", 1));
    }
}
