/*
 * Checks cancel and uncancel on import contracts. Cancelling through the bill form opens a reason
 * dialog that refuses an empty reason and, once a reason is filled in, stores it and reports
 * success. Uncancelling clears the reason. A contract that an inward bill refers to is refused
 * with a message and keeps its empty reason. Only the cancel plugin key has the contract's
 * extension service registered.
 */
package yem.wm.wmtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.cng.trade.bill.impcontract.service.CnImpcontractCancelValidService;
import yem.wm.wmtpl.billtpl.extpoint.IBillTplCancelOpService;

/** 作废：作废填原因并记录，反作废清空，已下推到账单的合同不能作废（012 扩展服务）；关闭/反关闭见 ImpContractCloseTest。 */
public class CancelCloseTest {
    private static final String BILL = "yem_cng_impcontract";
    private static final String OP = "yem.wm.wmtpl.billtpl.op.";

    @Before
    public void setUp() {
        Store.clear();
        // Clearing the cache keeps entity metadata from being carried over between tests.
        EntityMetadataCache.clear();
        Operations.clear();
        PluginProxy.clear();
        // The form's edit operation and bizcancel run the same cancel plugin.
        Operations.register(BILL, "yem_bizcanceledit", OP + "BillTplCancelOpPlugin");
        Operations.register(BILL, "bizcancel", OP + "BillTplCancelOpPlugin");
        Operations.register(BILL, "bizuncancel", OP + "BillTplUnCancelOpPlugin");
        PluginProxy.register(IBillTplCancelOpService.class, OP + "BillTplCancelOpPlugin." + BILL, new CnImpcontractCancelValidService());
        put(BILL, "{\"id\": 7101, \"billstatus\": \"C\", \"yem_cancelreason\": \"\"}");
        put(BILL, "{\"id\": 7102, \"billstatus\": \"C\", \"yem_cancelreason\": \"\"}");
        put("yem_fwg_inwardbills", "{\"id\": 7201, \"yem_sourcebillid\": 7102}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static OperationResult run(String op, long id) {
        // Passes no operate option; only the uncancel call uses this helper.
        return Operations.execute(op, BILL, new Object[] {id}, null);
    }

    @Test
    public void cancelAsksAReasonRecordsItAndUncancelClearsIt() {
        // Opens the bill form on stored contract 7101 with its base data fields declared as
        // BasedataEdit controls.
        FormHost h = new FormHost(BILL).bill().plugins("yem.wm.wmtpl.billtpl.form.BillTplBillPlugin")
                .control("org", BasedataEdit.class).control("yem_department", BasedataEdit.class).control("yem_bizgroup", BasedataEdit.class)
                .control("yem_operator", BasedataEdit.class).control("yem_org", BasedataEdit.class)
                .data(Store.get(BILL, 7101L)).open();
        h.invokeOperation("yem_bizcanceledit");
        // The dialog receives the bill id as the formids parameter.
        assertEquals("7101", h.lastShownForm().getCustomParam("formids"));
        FormHost d = h.openShown(0, "yem.wm.wmtpl.billtpl.dynamic.CancelReasonEditFormPlugin").fields(null, "yem_cancelreason").open();
        // Confirming with an empty reason shows a tip. The second press, with a reason filled in,
        // closes the dialog and the parent form reports success.
        d.invokeOperation("yem_btno");
        assertTrue(d.messages().contains("tip: 请输入作废原因"));
        d.setValue("yem_cancelreason", "客户取消订单");
        d.invokeOperation("yem_btno");
        assertTrue(d.isClosed());
        assertTrue(h.messages().contains("success: 作废成功"));
        assertEquals("客户取消订单", Store.get(BILL, 7101L).getString("yem_cancelreason"));

        run("bizuncancel", 7101L);
        // Uncancel resets the reason to an empty string, not null.
        assertEquals("", Store.get(BILL, 7101L).getString("yem_cancelreason"));
    }

    @Test
    public void aContractPushedToAnInwardBillCannotBeCancelled() {
        OperateOption option = OperateOption.create();
        // The reason travels as the yem_reason option variable; the refusal means it is never
        // written.
        option.setVariableValue("yem_reason", "重复录入");
        OperationResult cancel = Operations.execute("bizcancel", BILL, new Object[] {7102L}, option);
        assertEquals("已下推进口到账单，不允许作废。", cancel.getMessage());
        assertEquals("", Store.get(BILL, 7102L).getString("yem_cancelreason"));
    }
}
