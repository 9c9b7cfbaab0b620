/*
 * Tests the inventory-bill match configuration form run by InventoryBillPlugin. The open helper
 * builds a bill host with group CG, match entry billentry and one blank dimension row, and adds an
 * im_purinbill node document only when asked. libs reads the match-field-library numbers back from
 * the dimension rows, sorted. The first test checks the rows for the purchase group, picks a field
 * through the child picker form so its id lands in row 0, then switches the group and checks the
 * new set of rows. The second test shows that the picker does not open without a node document.
 */
package yem.wm.pa.trade.bill.inventorybills.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import stubs.host.FormHost;
import stubs.host.Store;
import yem.wm.pa.PaWorld;

/** 匹配配置：按节点单据列出分录、按匹配端带出匹配维度行，字段选择回写名称与标识。 */
public class InventoryBillTest {

    @Before
    public void setUp() {
        // Loads the shared test world before every test; the second group, looked up later with
        // Store.get, comes from this data.
        PaWorld.load();
    }

    private static FormHost open(boolean withNodeDoc) {
        // When withNodeDoc is false the fragment is empty, so the data has no yem_nodedoc key at
        // all; the leading comma keeps the JSON valid when the fragment follows the group entry.
        String nodedoc = withNodeDoc ? ", \"yem_nodedoc\": {\"_entity\": \"bos_entityobject\", \"id\": \"im_purinbill\", \"number\": \"im_purinbill\"}" : "";
        // Every control the plugin touches is registered by key and type; the seeded dimension row
        // has a blank name and id, so row 0 exists for the picker to write into.
        return new FormHost("yem_pa_inventorybills").bill().plugins(InventoryBillPlugin.class.getName())
                .control("yem_filtergridap", FilterGrid.class).control("yem_matchentry", ComboEdit.class)
                .control("yem_nodedoc", BasedataEdit.class).control("yem_inventorynode", BasedataEdit.class)
                .control("yem_entityfieldname", TextEdit.class)
                .data("{\"number\": \"im_purinbill\", \"yem_filtergird\": \"\", \"yem_matchentry\": \"billentry\","
                        + " \"group\": {\"_entity\": \"yem_pa_nodegroup\", \"id\": 1, \"number\": \"CG\"}" + nodedoc
                        + ", \"yem_pa_cxppdjpz_ppwd\": [{\"yem_entityfieldname\": \"\", \"yem_entityfieldid\": \"\"}]}")
                .open();
    }

    private static List<String> libs(FormHost form) {
        List<String> out = new ArrayList<>();
        for (DynamicObject row : form.data().getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd")) {
            // Rows with no library reference are skipped, so a blank row adds nothing to the list.
            if (row.getDynamicObject("yem_matchfieldlib") != null) {
                out.add(row.getString("yem_matchfieldlib.number"));
            }
        }
        // A null comparator means natural String order, so the assertions compare against a sorted
        // literal no matter how the plugin ordered the rows.
        out.sort(null);
        return out;
    }

    @Test
    public void newConfigGetsItsEntriesAndDimensionRowsAndPicksAField() {
        FormHost form = open(true);
        assertEquals("billentry", form.value("yem_matchentry"));
        // 采购端：采购侧(A)与公共(C)字段
        assertEquals("[yem_batchno, yem_billentryid, yem_billno, yem_materiel, yem_unit, yem_warehouse]", libs(form).toString());
        // f7Rows(-1) asks for the header field's F7 rows; exactly one inventory node is offered.
        assertEquals(1, ((BasedataEdit) form.control("yem_inventorynode")).f7Rows(-1).size());

        form.selectRow("yem_pa_cxppdjpz_ppwd", 0);
        form.click("yem_entityfieldname");
        // Attaches to the first form shown by the click and registers the tree, search box and
        // entry grid that the picker plugin works with.
        FormHost picker = form.openShown(0, "yem.wm.pa.common.fieldselection.dynamic.FieldSelectionFormPlugin")
                .control("yem_treeviewap", TreeView.class).control("yem_searchap", Search.class).control("yem_entryentity", EntryGrid.class)
                .open();
        DynamicObjectCollection fields = picker.data().getDynamicObjectCollection("yem_entryentity");
        // Stays -1 if no row has the number billentry.material; the containsKey check below then
        // fails.
        int material = -1;
        for (int i = 0; i < fields.size(); i++) {
            if ("billentry.material".equals(fields.get(i).getString("yem_number"))) {
                material = i;
            }
        }
        ((Search) picker.control("yem_searchap")).enter("material");
        // Searching marks matching rows with a back colour, and the material row's index must be
        // among the coloured rows.
        assertTrue(((EntryGrid) picker.control("yem_entryentity")).getRowBackcolors().containsKey(material));
        ((EntryGrid) picker.control("yem_entryentity")).selectRows(new int[] {material}, material);
        // Confirming and then closing back to the parent is what hands the chosen field to the
        // parent form, which writes it into the selected row 0.
        picker.click("btnok");
        picker.closeToParent();
        assertEquals("billentry.material", form.value("yem_entityfieldid", 0));

        // 匹配端改为销售：清空重建为销售侧(B)与公共(C)字段
        form.setValue("group", Store.get("yem_pa_nodegroup", 2L));
        // With group 2 the list drops yem_batchno, yem_billno and yem_warehouse, keeps the shared
        // fields and gains yem_org.
        assertEquals("[yem_billentryid, yem_materiel, yem_org, yem_unit]", libs(form).toString());
    }

    @Test
    public void pickerNeedsANodeDocument() {
        FormHost form = open(false);
        form.click("yem_entityfieldname");
        // The refusal arrives as an error message and the list of shown forms stays empty.
        assertEquals("error: 请先选择节点单据", form.messages().get(0));
        assertTrue(form.shownForms().isEmpty());
    }
}
