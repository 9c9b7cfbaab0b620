/*
 * Runs CreditapplyforOp as the submit operation of the credit application bill against an
 * in-memory store. It checks that an application is refused when another one for the same trader
 * already exists. The customer and the supplier share id 101, so the tests show that the trader
 * type as well as the id decides a match. They also show that an existing application blocks only
 * once it has left the saved status A.
 */
package yem.wm.cr.trade.common.bill.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;

/** 客商授信申请单提交校验：同一客商不可重复申请。 */
public class CreditapplyforOpTest {
    private static final String BILL = "yem_cr_creditapplyfor";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // The registry is cleared first so that no binding from an earlier test remains alongside
        // the submit plugin.
        Operations.register(BILL, "submit", CreditapplyforOp.class.getName());
        put("bd_customer", "{'id': 101, 'name': '华东贸易'}");
        put("bd_supplier", "{'id': 101, 'name': '宁波供应'}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Builds an application with the given id and status and a single trader row of the given type
     * pointing at id 101.
     */
    private static String application(long id, String status, String type) {
        return "{'id': " + id + ", 'billstatus': '" + status + "', 'yem_cr_caf_traderinfor': [{'yem_cusorsupn_n': '" + type
                + "', 'yem_tradername_n': {'_entity': '" + type + "', 'id': 101}}]}";
    }

    private static OperationResult submit(long id, String type) {
        DynamicObject bill = Data.fromJson(BILL, JSON.parseObject(application(id, "A", type)));
        // Puts the stored trader record into the row in place of the bare reference, so its name
        // is at hand for the refusal message.
        bill.getDynamicObjectCollection("yem_cr_caf_traderinfor").get(0).set("yem_tradername_n", Store.get(type, 101L));
        return Operations.execute("submit", BILL, new DynamicObject[] {bill}, OperateOption.create());
    }

    @Test
    public void secondApplicationForTheSameCustomerIsRefused() {
        // An audited application for the same customer blocks the new one.
        put(BILL, application(501, "C", "bd_customer"));
        OperationResult r = submit(502, "bd_customer");
        assertFalse(r.isSuccess());
        assertEquals("客商为华东贸易的授信申请单已存在，请务重复维护！", r.getMessage());
    }

    @Test
    public void savedApplicationsAndOtherTraderTypesDoNotCount() {
        // Saved customer application 501 does not block, while submitted supplier application 503
        // blocks only the supplier, even though the customer has the same id.
        put(BILL, application(501, "A", "bd_customer"));
        put(BILL, application(503, "B", "bd_supplier"));
        assertTrue(submit(502, "bd_customer").isSuccess());
        assertFalse(submit(504, "bd_supplier").isSuccess());
    }
}
