/*
 * Tests editing, saving, submitting, auditing and deleting change bill 8501. Setup gives the model
 * a submit condition, amount at most 20000. It stores contract 8001 in change with two lines,
 * snapshot 8500 and bill 8501 built from the same values, and the snapshot's resume row. It also
 * registers the save, submit, audit, delete and bizvalid plugins. Audit applies the bill back to
 * the contract: version, amount and lines are updated there, and added lines are created and
 * linked. Deleting the only change bill undoes the change state and removes the snapshot and
 * resume rows.
 */
package yem.wm.base.com.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yem.wm.base.com.change.ChangeData.OP;
import static yem.wm.base.com.change.ChangeData.SRC;
import static yem.wm.base.com.change.ChangeData.TPL;
import static yem.wm.base.com.change.ChangeData.XBILL;
import static yem.wm.base.com.change.ChangeData.put;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 编辑并生效变更单：按模型控制可改字段，保存写变更履历及差异，提交受模型条件校验，审核后自动生效回写源单。 */
public class XBillChangeTest {

    @Before
    public void setUp() {
        // The condition is checked on submit; its Message text is exactly what
        // theModelsConditionStopsSubmit expects back.
        ChangeData.setUp(", 'validoptype': 'submit', 'validentity': [{'validconditionjson_tag': '{\"Enabled\": true, "
                + "\"Expression\": \"yem_amount <= 20000\", \"Message\": \"变更后的合同金额不能超过 20000。\"}'}]");
        put(SRC, "{'id': 8001, 'billno': 'XS-15', 'billstatus': 'C', 'yem_changstate': 'B', 'yem_version': '1', 'yem_subversion': '1',"
                + "'yem_customer': {'_entity': 'bd_customer', 'id': 301}, 'yem_amount': 12000.0, 'yem_materialentry': ["
                + "{'id': 80011, 'yem_material': {'_entity': 'bd_material', 'id': 101}, 'yem_qty': 100.0, 'yem_price': 80.0},"
                + "{'id': 80012, 'yem_material': {'_entity': 'bd_material', 'id': 102}, 'yem_qty': 200.0, 'yem_price': 20.0}]}");
        xBill(8500, "XS-15_0", "D");
        xBill(8501, "XS-15_1", "B");
        // Resume row for the snapshot, change number 0; a save adds the next row after it.
        put("yem_changeresume", "{'id': 8600, 'xbillid': 8500, 'xbillentity': 'yem_cng_expcontractx', 'srcbillid': 8001, 'currentchangenumber': 0}");
        Operations.register(XBILL, "save", TPL + "BillTplSaveOpPlugin");
        Operations.register(XBILL, "submit", TPL + "BillTplSubmitOpPlugin");
        Operations.register(XBILL, "audit", TPL + "BillTplAuditOpPlugin");
        Operations.register(XBILL, "delete", TPL + "BillTplDeleteOpPlugin");
        Operations.register(XBILL, "bizvalid", OP + "XBillBizValidOpPlugin");
    }

    /**
     * Builds a change bill with the same values as the contract; entry ids are derived from the
     * bill id. For example, 8501 gives 85011 and 85012, linked to 80011 and 80012.
     */
    private static void xBill(long id, String no, String state) {
        put(XBILL, "{'id': " + id + ", 'billno': 'XS-15', 'yem_changebillno': '" + no + "', 'billstatus': 'A', 'yem_changstate': '" + state + "',"
                + "'yem_activestatus': 'A', 'yem_xsourcebillid': 8001, 'yem_sourcebillentity': 'yem_cng_expcontract',"
                + "'yem_changemodel': {'_entity': 'yem_changemodel', 'id': 1}, 'yem_changebizdate': '2026-12-01', 'yem_changereason': '',"
                + "'yem_customer': {'_entity': 'bd_customer', 'id': 301}, 'yem_amount': 12000.0, 'yem_materialentry': ["
                + "{'id': " + (id * 10 + 1) + ", 'yem_srcentryid': 80011, 'yem_material': {'_entity': 'bd_material', 'id': 101}, 'yem_qty': 100.0, 'yem_price': 80.0},"
                + "{'id': " + (id * 10 + 2) + ", 'yem_srcentryid': 80012, 'yem_material': {'_entity': 'bd_material', 'id': 102}, 'yem_qty': 200.0, 'yem_price': 20.0}]}");
    }

    /**
     * Opens bill 8501 with the custom param enablechangeresume set to "true".
     */
    private static FormHost open() {
        return new FormHost(XBILL).bill().plugins("yem.wm.base.com.change.from.XBillChangeBillPlugIn")
                .customParam("enablechangeresume", "true").data(Store.get(XBILL, 8501L)).open();
    }

    /**
     * compareTo rather than equals, so 15000 and 15000.00 count as equal.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void savedAndAuditedChangeIsAppliedToTheContract() {
        FormHost h = open();
        // The customer is locked and the amount is editable; the bizvalid control is hidden on
        // this bill.
        assertEquals(Boolean.FALSE, h.enabled("yem_customer"));
        assertEquals(Boolean.TRUE, h.enabled("yem_amount"));
        assertEquals(Boolean.FALSE, h.visible("yem_bizvalid"));
        h.setValue("yem_amount", new BigDecimal("15000"));
        h.setValue("yem_qty", new BigDecimal("125"), 0);
        // The added row has no source link; audit later creates the matching contract line.
        int row = h.addRow("yem_materialentry");
        h.setValue("yem_material", Store.get("bd_material", 102L), row);
        h.setValue("yem_qty", new BigDecimal("50"), row);
        h.setValue("yem_changereason", "客户追加订单");
        assertTrue(h.invokeOperation("save").isSuccess());
        // Index 1 is the row the save added after the snapshot's row 8600; it carries change
        // number 1 and the reason typed above.
        DynamicObject resume = Store.rows("yem_changeresume").get(1);
        assertEquals(1, resume.getInt("currentchangenumber"));
        assertEquals("客户追加订单", resume.getString("xreason"));
        String head = Store.rows("yem_changeresumedetail").get(0).getString("crdheadjson_tag");
        // The head difference stores old 12000 and new 15000 with a ↑ because the amount rose.
        assertTrue(head, head.contains("\"yem_amount\":{\"o\":\"12000\",\"n\":\"15000↑\""));

        assertTrue(h.invokeOperation("submit").isSuccess());
        assertTrue(h.invokeOperation("audit").isSuccess());
        DynamicObject src = Store.get(SRC, 8001L);
        // Audit applies the change: version 1 becomes 2, state becomes 'C', amount 15000.
        assertEquals("2", src.getString("yem_version"));
        assertEquals("C", src.getString("yem_changstate"));
        assertAmount("15000", src.get("yem_amount"));
        DynamicObjectCollection rows = src.getDynamicObjectCollection("yem_materialentry");
        assertEquals(3, rows.size());
        assertAmount("125", rows.get(0).get("yem_qty"));
        assertAmount("50", rows.get(2).get("yem_qty"));
        assertEquals(102L, rows.get(2).getDynamicObject("yem_material").getPkValue());
        DynamicObject x = Store.get(XBILL, 8501L);
        assertEquals("C", x.getString("yem_changstate"));
        // The added line on the change bill is now linked to the contract line created for it.
        assertEquals(rows.get(2).getPkValue(), x.getDynamicObjectCollection("yem_materialentry").get(2).get("yem_srcentryid"));
        assertEquals("B", Store.rows("yem_changeresume").get(1).getString("xvalidstatus"));
    }

    @Test
    public void aLineRemovedOnTheChangeBillIsRemovedFromTheContract() {
        FormHost h = open();
        // Row 1 is the one linked to 80012, so after audit only 80011 remains on the contract.
        h.deleteRow("yem_materialentry", 1);
        assertTrue(h.invokeOperation("save").isSuccess());
        assertTrue(h.invokeOperation("submit").isSuccess());
        assertTrue(h.invokeOperation("audit").isSuccess());
        DynamicObjectCollection rows = Store.get(SRC, 8001L).getDynamicObjectCollection("yem_materialentry");
        assertEquals(1, rows.size());
        assertEquals(80011L, rows.get(0).getPkValue());
    }

    @Test
    public void theModelsConditionStopsSubmit() {
        FormHost h = open();
        // 25000 breaks the model condition; the save result is not checked, and submit must fail
        // with the condition's message while the bill stays in status 'A'.
        h.setValue("yem_amount", new BigDecimal("25000"));
        h.invokeOperation("save");
        OperationResult r = h.invokeOperation("submit");
        assertFalse(r.isSuccess());
        assertEquals("变更后的合同金额不能超过 20000。", r.getMessage());
        assertEquals("A", Store.get(XBILL, 8501L).getString("billstatus"));
    }

    @Test
    public void deletingTheOnlyChangeBillRestoresTheContract() {
        // Deleting by primary key runs the delete plugin; the contract returns to state 'A', and
        // snapshot 8500 and every resume row are removed.
        assertTrue(Operations.execute("delete", XBILL, new Object[] {8501L}, OperateOption.create()).isSuccess());
        assertEquals("A", Store.get(SRC, 8001L).getString("yem_changstate"));
        assertNull(Store.get(XBILL, 8500L));
        assertTrue(Store.rows("yem_changeresume").isEmpty());
    }

    @Test
    public void theListHidesSnapshotsAndAuditsOneBillAtATime() {
        // The list shows 2 rows.
        ListHost list = new ListHost(XBILL).plugins("yem.wm.base.com.change.list.XBillChangeListPlugin").open();
        assertEquals(2, list.rows().size());
        // Selecting two bills makes audit refuse with the tip, because the model applies the
        // change on audit.
        list.selectIds(8501L, 7501L);
        list.invokeOperation("audit");
        assertEquals("tip: 当前变更单据使用的变更模型设置为“审核即生效”，只能选择一条记录进行审核，请重新选择。", list.messages().get(0));
        list.selectIds(8501L);
        // Submit of a single selected bill goes through and moves it to status 'B'.
        assertTrue(list.invokeOperation("submit").isSuccess());
        assertEquals("B", Store.get(XBILL, 8501L).getString("billstatus"));
    }
}
