/*
 * Tests starting a change from the contract. Invoking bizchange on the form or list first only
 * asks for confirmation; a Yes runs SrcBillBizChangeOpPlugin. That plugin stores change bill
 * XS-15_1 and snapshot XS-15_0, writes the snapshot's resume row, sets the contract to 'B' and
 * opens the new bill. Calling the operation directly with a changemode option exercises the
 * validator, one refusal per rewritten contract. A second enabled model routes the change through
 * a picker form. In the list, exactly one selected bill is required.
 */
package yem.wm.base.com.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yem.wm.base.com.change.ChangeData.OP;
import static yem.wm.base.com.change.ChangeData.SRC;
import static yem.wm.base.com.change.ChangeData.XBILL;
import static yem.wm.base.com.change.ChangeData.put;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.ComboEdit;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 源单发起变更：确认后按变更模型生成变更单、零号快照及履历，源单置为变更中；校验器拒绝不可变更的单据。 */
public class SrcBillChangeTest {

    @Before
    public void setUp() {
        ChangeData.setUp("");
        // Only bizchange is registered, the one operation these tests run on the source bill.
        Operations.register(SRC, "bizchange", OP + "SrcBillBizChangeOpPlugin");
    }

    private static FormHost openContract() {
        return new FormHost(SRC).bill().plugins("yem.wm.base.com.change.from.SrcBillChangeBillPlugIn")
                .data(Store.get(SRC, 8001L)).open();
    }

    /**
     * Collects change bills whose yem_xsourcebillid is 8001, in the store's row order. The tests
     * rely on that order: the change bill comes before the snapshot.
     */
    private static List<DynamicObject> xBills() {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject x : Store.rows(XBILL)) {
            if (x.getLong("yem_xsourcebillid") == 8001L) {
                out.add(x);
            }
        }
        return out;
    }

    @Test
    public void confirmedChangeBuildsTheChangeBillAndTheZeroSnapshot() {
        FormHost h = openContract();
        // The first invocation only raises the confirmation, so it reports no success.
        assertFalse(h.invokeOperation("bizchange").isSuccess());
        assertEquals("confirm: [bizchange] 是否确认要对当前单据进行变更?", h.messages().get(0));
        // Answering Yes to the "bizchange" confirmation is what actually runs the operation.
        h.confirm("bizchange", MessageBoxResult.Yes);

        List<DynamicObject> xs = xBills();
        assertEquals(2, xs.size());
        DynamicObject x = xs.get(0);
        assertEquals("XS-15_1", x.getString("yem_changebillno"));
        assertEquals("B", x.getString("yem_changstate"));
        assertEquals("A", x.getString("billstatus"));
        // The single enabled model, id 1, is used without asking.
        assertEquals(1L, x.getDynamicObject("yem_changemodel").getPkValue());
        assertEquals(80012L, x.getDynamicObjectCollection("yem_materialentry").get(1).getLong("yem_srcentryid"));
        assertEquals(0, x.getDynamicObjectCollection("yem_materialentry").get(1).getBigDecimal("yem_qty").compareTo(new java.math.BigDecimal("200")));
        DynamicObject zero = xs.get(1);
        assertEquals("XS-15_0", zero.getString("yem_changebillno"));
        assertEquals("D", zero.getString("yem_changstate"));
        // The first resume row points at the snapshot, not at the change bill, and has change
        // number 0.
        DynamicObject resume = Store.rows("yem_changeresume").get(0);
        assertEquals(zero.getPkValue(), resume.get("xbillid"));
        assertEquals(0, resume.getInt("currentchangenumber"));
        assertEquals("B", Store.get(SRC, 8001L).getString("yem_changstate"));
        BillShowParameter opened = (BillShowParameter) h.lastShownForm();
        assertEquals(XBILL, opened.getFormId());
        assertEquals(x.getPkValue(), opened.getPkId());
    }

    /**
     * Runs bizchange directly on contract 8001 with "changemode" set to the given value, bypassing
     * the form's confirmation.
     */
    private static OperationResult change(String changeMode) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("changemode", changeMode);
        return Operations.execute("bizchange", SRC, new DynamicObject[] {Store.get(SRC, 8001L)}, option);
    }

    @Test
    public void validatorRefusesBillsThatCannotChange() {
        // With a null mode the refusal names the missing enabled change model.
        assertEquals("当前单据没有启用的变更模型，请联系开发服务人员维护变更模型数据。", change(null).getMessage());
        // Each put replaces 8001 so that exactly one further check fails: status 'B' is not
        // audited, change state 'B' is already changing, and an amount of 6000 is under 10000.
        put(SRC, "{'id': 8001, 'billno': 'XS-15', 'billstatus': 'B', 'yem_amount': 12000.0}");
        assertEquals("请选择已审核数据进行变更操作。", change("1").getMessage());
        put(SRC, "{'id': 8001, 'billno': 'XS-15', 'billstatus': 'C', 'yem_changstate': 'B', 'yem_amount': 12000.0}");
        assertEquals("不能选择正在变更的数据进行变更操作。", change("1").getMessage());
        put(SRC, "{'id': 8001, 'billno': 'XS-15', 'billstatus': 'C', 'yem_changstate': 'A', 'yem_amount': 6000.0}");
        assertEquals("合同金额不低于 10000 才能变更。", change("1").getMessage());
        // None of the refused calls left a change bill behind.
        assertTrue(xBills().isEmpty());
    }

    @Test
    public void withSeveralModelsTheUserPicksOne() {
        // Model 2 is enabled for the same source bill, mapping only yem_amount; with two models
        // available, confirming opens the picker instead of the change bill.
        put("bos_entityobject", "{'id': 'yem_cng_expcontracty', 'number': 'yem_cng_expcontracty', 'name': '卖货合同调价单', 'billtype': false}");
        put("yem_changemodel", "{'id': 2, 'number': 'CM-002', 'name': '卖货合同变更（简）', 'enable': '1',"
                + "'srcbill': {'_entity': 'bos_entityobject', 'id': 'yem_cng_expcontract'}, 'xbill': {'_entity': 'bos_entityobject', 'id': 'yem_cng_expcontractx'},"
                + "'mappingentity': [" + ChangeData.mapping(1, "yem_amount", "合同金额", null, true) + "]}");
        FormHost h = openContract();
        h.invokeOperation("bizchange");
        h.confirm("bizchange", MessageBoxResult.Yes);
        assertEquals("yem_change_convertop", h.lastShownForm().getFormId());
        // The picker pre-selects the target bill and offers both models as rules.
        FormHost picker = h.openShown(0, "yem.wm.base.com.change.dynamic.ChangeConvertopEditPlugin")
                .control("yem_fbill", ComboEdit.class).control("yem_frule", ComboEdit.class).open();
        assertEquals("yem_cng_expcontractx", picker.value("yem_fbill"));
        assertEquals(2, ((ComboEdit) picker.control("yem_frule")).getComboItems().size());
        // Picking rule "2" and pressing OK builds the change bill with model 2, still numbered
        // XS-15_1 because it is the first change.
        picker.setValue("yem_frule", "2");
        picker.click("btnok");
        DynamicObject x = xBills().get(0);
        assertEquals(2L, x.getDynamicObject("yem_changemodel").getPkValue());
        assertEquals("XS-15_1", x.getString("yem_changebillno"));
    }

    @Test
    public void fromTheListOneBillChangesAtATime() {
        // A second audited contract, so that two valid bills can be selected at once.
        put(SRC, "{'id': 8002, 'billno': 'XS-16', 'billstatus': 'C', 'yem_amount': 15000.0}");
        ListHost list = new ListHost(SRC).plugins("yem.wm.base.com.change.list.SrcBillChangeListPlugin").open();
        list.selectIds(8001L, 8002L);
        list.invokeOperation("bizchange");
        // With two selected, only the tip appears and nothing is built.
        assertEquals("tip: 仅支持单张单据变更，请选择1张单据。", list.messages().get(0));
        list.selectIds(8001L);
        list.invokeOperation("bizchange");
        list.confirm("bizchange", MessageBoxResult.Yes);
        // The new bill is shown by the form behind the list and belongs to 8001.
        BillShowParameter opened = (BillShowParameter) list.form().lastShownForm();
        assertEquals(xBills().get(0).getPkValue(), opened.getPkId());
        assertEquals("B", Store.get(SRC, 8001L).getString("yem_changstate"));
    }
}
