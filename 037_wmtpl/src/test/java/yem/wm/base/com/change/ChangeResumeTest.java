/*
 * Tests the change-history screens of a contract against one recorded change. Setup stores source
 * contract 8001, its zero snapshot 8500 and change bill 8501. It also writes the snapshot's resume
 * row by hand and saves 8501 through the registered save plugin, which adds the resume row with
 * change number 1 and the detail record of differences. The first test drives the history form and
 * the list it shows, then the highlight comparison. The second opens the detail record in its own
 * form. The third calls the source bill's history operation before and after the numbered resume
 * rows are deleted.
 */
package yem.wm.base.com.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.base.com.change.ChangeData.SRC;
import static yem.wm.base.com.change.ChangeData.TPL;
import static yem.wm.base.com.change.ChangeData.XBILL;
import static yem.wm.base.com.change.ChangeData.put;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.container.Container;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.ListShowParameter;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 变更履历：统计变更次数，列表填版本号并显示明细与变更单，高亮对比所选版本；明细单展示表头/分录差异。 */
public class ChangeResumeTest {

    @Before
    public void setUp() {
        // The argument is empty here; XBillChangeTest passes its submit-validation settings
        // through this same parameter.
        ChangeData.setUp("");
        // Source contract already in change (yem_changstate 'B') with one line, 80011, of 100 at
        // 80, so its amount is 12000.
        put(SRC, "{'id': 8001, 'billno': 'XS-15', 'billstatus': 'C', 'yem_changstate': 'B', 'yem_version': '1', 'yem_subversion': '1',"
                + "'yem_customer': {'_entity': 'bd_customer', 'id': 301}, 'yem_amount': 12000.0, 'yem_materialentry': ["
                + "{'id': 80011, 'yem_material': {'_entity': 'bd_material', 'id': 101}, 'yem_qty': 100.0, 'yem_price': 80.0}]}");
        // Zero snapshot: state 'D', change number suffix _0, values identical to the source, and
        // its line linked back through yem_srcentryid 80011.
        put(XBILL, "{'id': 8500, 'billno': 'XS-15', 'yem_changebillno': 'XS-15_0', 'billstatus': 'A', 'yem_changstate': 'D', 'yem_xsourcebillid': 8001,"
                + "'yem_sourcebillentity': 'yem_cng_expcontract', 'yem_changemodel': {'_entity': 'yem_changemodel', 'id': 1},"
                + "'yem_customer': {'_entity': 'bd_customer', 'id': 301}, 'yem_amount': 12000.0, 'yem_materialentry': ["
                + "{'id': 85001, 'yem_srcentryid': 80011, 'yem_material': {'_entity': 'bd_material', 'id': 101}, 'yem_qty': 100.0, 'yem_price': 80.0}]}");
        put(XBILL, "{'id': 8501, 'billno': 'XS-15', 'yem_changebillno': 'XS-15_1', 'billstatus': 'A', 'yem_changstate': 'B', 'yem_activestatus': 'A',"
                + "'yem_xsourcebillid': 8001, 'yem_sourcebillentity': 'yem_cng_expcontract', 'yem_changemodel': {'_entity': 'yem_changemodel', 'id': 1},"
                + "'yem_changereason': '追加', 'yem_customer': {'_entity': 'bd_customer', 'id': 301}, 'yem_amount': 15000.0, 'yem_materialentry': ["
                + "{'id': 85011, 'yem_srcentryid': 80011, 'yem_material': {'_entity': 'bd_material', 'id': 101}, 'yem_qty': 125.0, 'yem_price': 80.0},"
                + "{'id': 85012, 'yem_material': {'_entity': 'bd_material', 'id': 102}, 'yem_qty': 50.0, 'yem_price': 20.0}]}");
        // the zero snapshot's resume row, as the change operation writes it (version 0, change number 0)
        DynamicObject zero = Data.fromJson("yem_changeresume", JSON.parseObject("{'id': 8600, 'xbillid': 8500, 'xbillno': 'XS-15_0',"
                + "'xbillentity': 'yem_cng_expcontractx', 'srcbillid': 8001, 'srcbillno': 'XS-15'}"));
        // Both counters are zero for the snapshot, so only the row written by the save below
        // carries change number 1, the count the history form reports.
        zero.set("srcbillversion", 0);
        zero.set("currentchangenumber", 0);
        Store.put(zero);
        // saving the change bill writes its resume row (change number 1) and the detail with the differences
        Operations.register(XBILL, "save", TPL + "BillTplSaveOpPlugin");
        // Setup fails here unless the save succeeds, because every test reads the resume row or
        // detail record it writes.
        assertTrue(Operations.execute("save", XBILL, new Object[] {8501L}, OperateOption.create()).isSuccess());
        // The detail entity gets the tree entry treeentryentity0, from which the detail-form test
        // reads the entry differences as parent and child rows.
        BillEntityType detail = new BillEntityType("yem_changeresumedetail");
        detail.addProperty(new EntryProp("treeentryentity0", new TreeEntryType("treeentryentity0")));
        EntityMetadataCache.register(detail);
    }

    @After
    public void tearDown() {
        // Replaces the registration with a bare entity type so the tree entry does not stay in the
        // shared metadata cache for other tests.
        EntityMetadataCache.register(new BillEntityType("yem_changeresumedetail"));
    }

    @Test
    public void historyListsTheChangesAndHighlightsAgainstAVersion() {
        // The source bill id and number go in as custom params; the vnum combo and the tab are
        // declared so the plugin has controls to fill.
        FormHost h = new FormHost("yem_changeresumeform").plugins("yem.wm.base.com.change.dynamic.ChangeResumeFormPlugin")
                .customParam("srcbillid", 8001L).customParam("srcbillno", "XS-15")
                .control("vnum", ComboEdit.class).control("tabap", Tab.class).open();
        // Counts changes beyond the zero snapshot: one.
        assertEquals(1, h.value("currentchangenumber"));
        // The list is hosted with the form as parent, which is how the version combo on the parent
        // gets its items from the list rows.
        ListHost list = new ListHost((ListShowParameter) h.lastShownForm()).parent(h)
                .plugins("yem.wm.base.com.change.list.ChangeResumeListPlugin").control("cardflexpanelap", Container.class).open();
        // One row for the snapshot and one for change number 1.
        assertEquals(2, list.rows().size());
        // Items run from the latest version down to 0.
        assertEquals("[1:1, 0:0]", ((ComboEdit) h.control("vnum")).getComboItems().toString());
        list.select(1);
        // Clicking the card opens two forms in order: change bill 8501 first, then the detail
        // form, hence the last and second-to-last checks.
        list.click("cardflexpanelap");
        List<kd.bos.form.FormShowParameter> shown = h.shownForms();
        assertEquals("yem_changeresumedetail", shown.get(shown.size() - 1).getFormId());
        assertEquals(8501L, ((BillShowParameter) shown.get(shown.size() - 2)).getPkId());

        // Selecting version 0 makes the highlight compare 8501 with the snapshot, so the amount
        // shows old 12000 and new "15000↑", and the added line carries the "+" flag.
        h.setValue("vnum", "0");
        h.click("highlight");
        BillShowParameter bill = (BillShowParameter) h.lastShownForm();
        assertEquals(8501L, bill.getPkId());
        String head = (String) bill.getCustomParam("crdheadjson");
        assertTrue(head, head.contains("\"yem_amount\":{\"o\":\"12000\",\"n\":\"15000↑\""));
        String entry = (String) bill.getCustomParam("crdentryjson");
        assertTrue(entry, entry.contains("\"f\":\"+\""));
    }

    @Test
    public void detailFormShowsTheHeadAndEntryDifferences() {
        // The only detail record, the one written by the save in setUp.
        DynamicObject detail = Store.rows("yem_changeresumedetail").get(0);
        FormHost h = new FormHost("yem_changeresumedetail").bill().plugins("yem.wm.base.com.change.from.ChangeResumeDetailBillPlugIn")
                .control("billxinfo", EntryGrid.class).control("treeentryentity0", TreeEntryGrid.class)
                .control("xsum", Label.class).control("xupdate", Label.class).control("sum0", Label.class)
                .control("update0", Label.class).control("new0", Label.class).control("delete0", Label.class)
                .control("nextpage0", Label.class).control("lastpage0", Label.class).control("previouspage0", Label.class)
                .control("firstpage0", Label.class)
                .data(detail).open();
        // Head differences: only yem_amount changed, with the new value marked ↑.
        DynamicObject head = h.data().getDynamicObjectCollection("billxinfo").get(0);
        assertEquals("yem_amount", head.getString("fieldname"));
        assertEquals("15000↑", head.getString("newvalue"));
        assertEquals("共(1)条", ((Label) h.control("xsum")).getText());
        assertEquals("共(2)条", ((Label) h.control("sum0")).getText());
        assertEquals("新增(1)", ((Label) h.control("new0")).getText());
        List<DynamicObject> tree = h.data().getDynamicObjectCollection("treeentryentity0");
        assertEquals("yem_materialentry1_修改", tree.get(0).getString("seq_entry0"));
        assertEquals(tree.get(0).getPkValue(), tree.get(1).get("pid"));
        assertEquals("yem_qty", tree.get(1).getString("fieldname_entry0"));
        assertEquals("125↑", tree.get(1).getString("newvalue_entry0"));
    }

    @Test
    public void aContractWithoutRecordedChangesHasNoHistoryToOpen() {
        // The source contract is opened with the plugin that provides the history operation.
        FormHost h = new FormHost(SRC).bill().plugins("yem.wm.base.com.change.from.SrcBillChangeBillPlugIn")
                .data(Store.get(SRC, 8001L)).open();
        h.invokeOperation("bizchangeresume");
        // With the change-number-1 row present, the history form opens.
        assertEquals("yem_changeresumeform", h.lastShownForm().getFormId());
        // Deletes every resume row whose change number is not 0, leaving only the snapshot's row;
        // the same operation then shows a tip instead of the form.
        for (DynamicObject r : Store.rows("yem_changeresume")) {
            if (r.getInt("currentchangenumber") != 0) {
                Store.delete("yem_changeresume", r.getPkValue());
            }
        }
        h.invokeOperation("bizchangeresume");
        assertEquals("tip: 没有实际录入变更数据，暂未记录变更履历信息。", h.messages().get(0));
    }
}
