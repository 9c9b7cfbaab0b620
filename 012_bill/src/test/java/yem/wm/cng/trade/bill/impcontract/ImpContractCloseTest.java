/*
 * Runs the close and unclose operations on import contracts through the stub operation host. The
 * contract-specific check and action services are registered as extension plugins under each
 * operation plugin's key. Closing stamps the closer and close date, and unclosing clears them. A
 * contract referenced by an inward bill's source id is refused both ways and left as it was.
 */
package yem.wm.cng.trade.bill.impcontract;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.extplugin.PluginProxy;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.cng.trade.bill.impcontract.service.CnImpcontracUntCloseDoService;
import yem.wm.cng.trade.bill.impcontract.service.CnImpcontractCloseDoService;
import yem.wm.cng.trade.bill.impcontract.service.CnImpcontractCloseIValidService;
import yem.wm.cng.trade.bill.impcontract.service.CnImpcontractUnCloseValidService;
import yem.wm.wmtpl.billtpl.extpoint.IBillTplCloseOpService;

/** 进口合同关闭/反关闭：037 的关闭、反关闭操作调用绑定到进口合同的 012 扩展服务。 */
public class ImpContractCloseTest {
    private static final String BILL = "yem_cng_impcontract";
    private static final String OP = "yem.wm.wmtpl.billtpl.op.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        PluginProxy.clear();
        // The key is the operation plugin class plus the bill number. Close gets a validation and
        // an action service, and the two unclose registrations below mirror that.
        PluginProxy.register(IBillTplCloseOpService.class, OP + "BillTplCloseOpPlugin." + BILL, new CnImpcontractCloseIValidService());
        PluginProxy.register(IBillTplCloseOpService.class, OP + "BillTplCloseOpPlugin." + BILL, new CnImpcontractCloseDoService());
        PluginProxy.register(IBillTplCloseOpService.class, OP + "BillTplUnCloseOpPlugin." + BILL, new CnImpcontractUnCloseValidService());
        PluginProxy.register(IBillTplCloseOpService.class, OP + "BillTplUnCloseOpPlugin." + BILL, new CnImpcontracUntCloseDoService());
        Operations.register(BILL, "bizclose", OP + "BillTplCloseOpPlugin");
        Operations.register(BILL, "bizunclose", OP + "BillTplUnCloseOpPlugin");
        // 8101 has no closer; 8102 starts closed by 1001 for the unclose check.
        put(BILL, "{'id': 8101, 'billno': 'JH-1', 'billstatus': 'C'}");
        put(BILL, "{'id': 8102, 'billno': 'JH-2', 'billstatus': 'C', 'yem_closer': 1001, 'yem_closedate': '2026-02-01'}");
    }

    @After
    public void tearDown() {
        // The registrations are static, so they are dropped after each test as well as before.
        PluginProxy.clear();
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static OperationResult run(String op, long id) {
        return Operations.execute(op, BILL, new Object[] {id}, OperateOption.create());
    }

    @Test
    public void closeStampsCloserAndUncloseClearsIt() {
        assertTrue(run("bizclose", 8101L).isSuccess());
        // The closer is stamped as 1 and a close date is set.
        assertEquals(1L, Store.get(BILL, 8101L).getLong("yem_closer"));
        assertTrue(Store.get(BILL, 8101L).getDate("yem_closedate") != null);
        assertTrue(run("bizunclose", 8101L).isSuccess());
        assertNull(Store.get(BILL, 8101L).get("yem_closer"));
        assertNull(Store.get(BILL, 8101L).get("yem_closedate"));
    }

    @Test
    public void aContractWithAnInwardBillCanBeNeitherClosedNorUnclosed() {
        // Each inward bill points at a contract through yem_sourcebillid.
        put("yem_fwg_inwardbills", "{'id': 9201, 'yem_sourcebillid': 8101}");
        put("yem_fwg_inwardbills", "{'id': 9202, 'yem_sourcebillid': 8102}");
        OperationResult r = run("bizclose", 8101L);
        assertFalse(r.isSuccess());
        assertEquals("已下推进口到账单，不允许关闭。", r.getMessage());
        // getLong reads the absent closer as 0, showing the failed close wrote nothing.
        assertEquals(0L, Store.get(BILL, 8101L).getLong("yem_closer"));
        r = run("bizunclose", 8102L);
        assertFalse(r.isSuccess());
        // The unclose refusal is expected to carry the same text as the close refusal.
        assertEquals("已下推进口到账单，不允许关闭。", r.getMessage());
        assertEquals(1001L, Store.get(BILL, 8102L).getLong("yem_closer"));
    }
}
