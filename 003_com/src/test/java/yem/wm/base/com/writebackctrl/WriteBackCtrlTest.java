/*
 * Checks that submitting a purchase order is refused when the `yem_qty` of every order row linked
 * to a requirement row adds up to less than that row's `yem_pushqty`, that delete passes, and that
 * the control bill's pickers fill its association and reverse fields. `setUp` seeds the following
 * and registers the same op plugin on both submit and delete: one enabled control row linking
 * `yem_pur_require` to `yem_pur_order` through `yem_reqline`, a requirement that pushed 60, an
 * audited order of 30 and a draft of 20. Tests either run operations through `Operations.execute`
 * or drive forms through `FormHost`.
 */
package yem.wm.base.com.writebackctrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 反写数量控制：下游单据（含本单）按关联行汇总的数量不得少于上游已执行数量；控制单的字段选择器回填关联与反写字段。 */
public class WriteBackCtrlTest {
    /**
     * Prefix for the plugin class names, which the host loads by string.
     */
    private static final String PKG = "yem.wm.base.com.writebackctrl.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bos_entityobject", "{'id': 'yem_pur_require', 'number': 'yem_pur_require'}");
        put("bos_entityobject", "{'id': 'yem_pur_order', 'number': 'yem_pur_order'}");
        // The rule reads `yem_pushqty` on the upstream entry as both the reversed and the verified
        // field, and sums `yem_qty` on the downstream entry; both sides use
        // `yem_entry.yem_reqline` as the link, so order rows match requirement rows by that value.
        put("yem_com_writebackctrl", "{'id': 1, 'status': 'C', 'enable': '1',"
                + "'yem_sourcebill': {'_entity': 'bos_entityobject', 'id': 'yem_pur_require'}, 'yem_targetbill': {'_entity': 'bos_entityobject', 'id': 'yem_pur_order'},"
                + "'yem_upstreamentry': 'yem_entry', 'yem_upassociatedid': 'yem_entry.yem_reqline',"
                + "'yem_downstreamentry': 'yem_entry', 'yem_downassociatedid': 'yem_entry.yem_reqline', 'yem_com_djfx_fxxx': ["
                + "{'yem_upreversefilename': 'yem_entry.yem_pushqty', 'yem_upverificationfield': 'yem_entry.yem_pushqty', 'yem_downreversename': 'yem_entry.yem_qty'}]}");
        // Of 80 required, 60 are already executed; the linked orders must reach at least 60.
        put("yem_pur_require", "{'id': 4001, 'billstatus': 'C', 'yem_entry': [{'yem_reqline': 'XQ-1-1', 'yem_qty': 80.0, 'yem_pushqty': 60.0}]}");
        // 30 from the audited order plus 20 from the draft makes 50, so submitting the draft fails
        // at first.
        order(4101, "C", "30.0");
        order(4102, "A", "20.0");
        // Delete gets the same plugin as submit, so the delete test shows that the plugin lets a
        // delete through rather than that no plugin runs.
        Operations.register("yem_pur_order", "submit", PKG + "op.ComReverseValOpPlugin");
        Operations.register("yem_pur_order", "delete", PKG + "op.ComReverseValOpPlugin");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Each order has one entry row tied to requirement row XQ-1-1, with the given status and
     * quantity.
     */
    private static void order(long id, String status, String qty) {
        put("yem_pur_order", "{'id': " + id + ", 'billstatus': '" + status + "', 'yem_entry': [{'yem_reqline': 'XQ-1-1', 'yem_qty': " + qty + "}]}");
    }

    /**
     * Runs one operation on a single order id with default options.
     */
    private static OperationResult run(String op, long id) {
        return Operations.execute(op, "yem_pur_order", new Object[] {id}, OperateOption.create());
    }

    @Test
    public void downstreamTotalMustCoverWhatUpstreamExecuted() {
        OperationResult r = run("submit", 4102L);
        // 30（已有订单）+ 20（本单）= 50 < 60
        assertEquals("源单对应的数量：60.000，超过需求已执行数量：50.000", r.getMessage());
        // Raising the draft to 30 gives 30 + 30 = 60, which is not below 60, so the second submit
        // passes.
        order(4102, "A", "30.0");
        assertTrue(run("submit", 4102L).isSuccess());
    }

    @Test
    public void theOnlyOrderOfARequirementIsCheckedOverAllItsRows() {
        // With the audited order gone, the draft is the only order; the second requirement row
        // pushed 0, so it needs no order rows.
        Store.delete("yem_pur_order", 4101L);
        put("yem_pur_require", "{'id': 4001, 'billstatus': 'C', 'yem_entry': [{'yem_reqline': 'XQ-1-1', 'yem_qty': 80.0, 'yem_pushqty': 60.0},"
                + "{'yem_reqline': 'XQ-1-2', 'yem_qty': 10.0, 'yem_pushqty': 0.0}]}");
        put("yem_pur_order", "{'id': 4102, 'billstatus': 'A', 'yem_entry': [{'yem_reqline': 'XQ-1-1', 'yem_qty': 20.0}, {'yem_reqline': 'XQ-1-1', 'yem_qty': 30.0}]}");
        OperationResult r = run("submit", 4102L);
        // 本单两行同一需求行：20 + 30 = 50 < 60
        assertEquals("源单对应的数量：60.000，超过需求已执行数量：50.000", r.getMessage());
    }

    @Test
    public void deleteIsNeverChecked() {
        // A quantity of 5 is far below 60, yet the delete still succeeds.
        order(4102, "A", "5.0");
        assertTrue(run("delete", 4102L).isSuccess());
    }

    @Test
    public void pickersFillTheAssociationAndReverseFields() {
        // Draft control bill with the upstream entry and association fields empty.
        FormHost h = new FormHost("yem_com_writebackctrl").bill().plugins(PKG + "form.ComWriteBackCtrlBillPlugin")
                .control("yem_upstreamentry", ComboEdit.class).control("yem_downstreamentry", ComboEdit.class)
                .data("{'status': 'A', 'yem_upstreamentry': '', 'yem_upassoname': '', 'yem_upassociatedid': ''}").open();
        // Before a source bill and entry are chosen, clicking the association field only shows a
        // tip.
        h.click("yem_upassoname");
        assertEquals("tip: 请先选择上游源单以及对应分录实体！", h.messages().get(0));
        // Choosing the source bill fills the entry combo with an empty item, the header and each
        // entry of that bill.
        h.setValue("yem_sourcebill", Store.get("bos_entityobject", "yem_pur_require"));
        assertEquals("[:, yem_pur_require:单据头, yem_entry:yem_entry]", ((ComboEdit) h.control("yem_upstreamentry")).getComboItems().toString());
        h.setValue("yem_upstreamentry", "yem_entry");
        h.click("yem_upassoname");
        // The property picker is the first form shown by the bill.
        FormHost picker = h.openShown(0, PKG + "form.ComPropSelectFormPlugin").control("yem_treeviewap", TreeView.class)
                .control("yem_searchap", Search.class).open();
        DynamicObjectCollection fields = picker.data().getDynamicObjectCollection("yem_entryentity");
        // Index of the picker row whose number is `yem_entry.yem_reqline`; the last match wins,
        // and it stays -1 if none matches.
        int line = -1;
        for (int i = 0; i < fields.size(); i++) {
            line = "yem_entry.yem_reqline".equals(fields.get(i).getString("yem_number")) ? i : line;
        }
        ((EntryGrid) picker.control("yem_entryentity")).selectRows(line);
        picker.click("btnok");
        assertEquals("yem_entry.yem_reqline", h.value("yem_upassociatedid"));

        // Adds the reverse row that the next click acts on, as row 0.
        h.addRow("yem_com_djfx_fxxx");
        h.click("yem_upreversefileid");
        // The second shown form lists the entry's decimal fields; row 1 is `yem_pushqty`, and
        // choosing it fills the row's reverse field name.
        FormHost cols = h.openShown(1, PKG + "form.ReverseColsFormPlugin").open();
        DynamicObjectCollection decimals = cols.data().getDynamicObjectCollection("yem_entryentity");
        assertEquals(2, decimals.size());
        assertEquals("yem_entry.yem_pushqty", decimals.get(1).getString("yem_colno"));
        ((EntryGrid) cols.control("yem_entryentity")).selectRows(1);
        cols.click("btnok");
        DynamicObject row = h.data().getDynamicObjectCollection("yem_com_djfx_fxxx").get(0);
        assertEquals("yem_entry.yem_pushqty", row.getString("yem_upreversefilename"));
    }
}
