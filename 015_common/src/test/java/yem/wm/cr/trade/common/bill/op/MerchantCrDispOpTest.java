/*
 * Runs MerchantCrDispOp as the submit operation of the credit mapping configuration and checks
 * that a business object may have only one audited configuration. Each test stores earlier
 * configurations with a chosen status and business object. It then submits a new saved
 * configuration built the same way and reads the operation result.
 */
package yem.wm.cr.trade.common.bill.op;

import static org.junit.Assert.assertEquals;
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

/** 客商授信配置提交校验：一个业务对象只能有一份已审核配置。 */
public class MerchantCrDispOpTest {
    private static final String BILL = "yem_cr_merchantcrdisp";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Operations.register(BILL, "submit", MerchantCrDispOp.class.getName());
        // Two business objects, so one test can show that a configuration for another object does
        // not block.
        put("bos_entityobject", "{'id': 'yem_cr_testkeshangsx', 'number': 'yem_cr_testkeshangsx', 'name': '客商授信测试单'}");
        put("bos_entityobject", "{'id': 'yem_ex_salecontract', 'number': 'yem_ex_salecontract', 'name': '销售合同'}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Configuration JSON with the given id and status, and a reference to the business object by
     * its string id.
     */
    private static String config(long id, String status, String billtype) {
        return "{'id': " + id + ", 'billstatus': '" + status + "', 'yem_billtype': {'_entity': 'bos_entityobject', 'id': '" + billtype + "'}}";
    }

    private static OperationResult submit(long id, String billtype) {
        DynamicObject bill = Data.fromJson(BILL, JSON.parseObject(config(id, "A", billtype)));
        // Replaces the reference with the stored business object record, so its name can appear in
        // the refusal message.
        bill.set("yem_billtype", Store.get("bos_entityobject", billtype));
        return Operations.execute("submit", BILL, new DynamicObject[] {bill}, OperateOption.create());
    }

    @Test
    public void secondConfigOfAnAuditedBusinessObjectIsRefused() {
        put(BILL, config(601, "C", "yem_cr_testkeshangsx"));
        OperationResult r = submit(602, "yem_cr_testkeshangsx");
        assertEquals("业务对象客商授信测试单的客商授信配置已存在，不允许重复配置！", r.getMessage());
    }

    @Test
    public void unauditedConfigsAndOtherBusinessObjectsDoNotBlock() {
        // Only an audited (C) configuration of the same object counts. A submitted one of this
        // object and an audited one of another object both let the submit pass.
        put(BILL, config(601, "B", "yem_cr_testkeshangsx"));
        put(BILL, config(603, "C", "yem_ex_salecontract"));
        assertTrue(submit(602, "yem_cr_testkeshangsx").isSuccess());
    }
}
