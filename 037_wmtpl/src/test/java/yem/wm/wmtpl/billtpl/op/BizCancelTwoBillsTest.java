/*
 * Tests bizcancel on two import contracts where an extension validator refuses any bill already
 * pushed to an inward bill. The validator is registered through PluginProxy under the cancel
 * plugin's class name plus the entity key. Bill 8102 has a pushed inward bill and 8103 has none;
 * the reason comes from the yem_reason option variable. The run must report the validator message,
 * succeed only for 8103, and write the reason only on that bill.
 */
package yem.wm.wmtpl.billtpl.op;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.wmtpl.billtpl.extpoint.IBillTplCancelOpService;

/** 作废多张单据：校验不通过的单据被剔除，其余单据照常作废并记录原因。 */
public class BizCancelTwoBillsTest {
    private static final String BILL = "yem_cng_impcontract";

    /** 业务扩展：已下推到账单的合同不能作废。 */
    private static class PushedBillsRefused implements IBillTplCancelOpService {
        @Override
        public AbstractValidator validCancelOp() {
            return new AbstractValidator() {
                @Override
                public void validate() {
                    // Queries inward bills whose yem_sourcebillid equals each entity's pk; any
                    // match adds a message for that entity, which drops it from the operation.
                    for (ExtendedDataEntity e : getDataEntities()) {
                        if (!Store.find("yem_fwg_inwardbills", new QFilter("yem_sourcebillid", "=", e.getDataEntity().getPkValue()).toArray()).isEmpty()) {
                            addMessage(e, "已下推进口到账单，不允许作废。");
                        }
                    }
                }
            };
        }
    }

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        PluginProxy.clear();
        Operations.register(BILL, "bizcancel", BillTplCancelOpPlugin.class.getName());
        // The lookup key is the plugin class name, a dot, then the entity key, so this validator
        // applies to this bill type.
        PluginProxy.register(IBillTplCancelOpService.class, BillTplCancelOpPlugin.class.getName() + "." + BILL, new PushedBillsRefused());
        Store.put(Data.fromJson(BILL, JSON.parseObject("{\"id\": 8102, \"billstatus\": \"C\", \"yem_cancelreason\": \"\"}")));
        Store.put(Data.fromJson(BILL, JSON.parseObject("{\"id\": 8103, \"billstatus\": \"C\", \"yem_cancelreason\": \"\"}")));
        // Inward bill 9201 points at 8102, the only bill to be refused.
        Store.put(Data.fromJson("yem_fwg_inwardbills", JSON.parseObject("{\"id\": 9201, \"yem_sourcebillid\": 8102}")));
    }

    @Test
    public void theRefusedBillIsDroppedAndTheOtherIsCancelled() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("yem_reason", "客户取消");
        // Both ids go through one call, so one refusal must not stop the other bill.
        OperationResult r = Operations.execute("bizcancel", BILL, new Object[] {8102L, 8103L}, option);
        assertEquals("已下推进口到账单，不允许作废。", r.getMessage());
        assertEquals(List.of(8103L), r.getSuccessPkIds());
        // The refused bill keeps its empty reason.
        assertEquals("", Store.get(BILL, 8102L).getString("yem_cancelreason"));
        assertEquals("客户取消", Store.get(BILL, 8103L).getString("yem_cancelreason"));
    }
}
