/*
 * Covers the audit plugins that archive a bill through field maps. Each map row either copies a
 * source key or evaluates the expression in yem_math. Record 5001 of another bill (billid 8000) is
 * stored beforehand so the target entity has its fields, which makes the archive of bill 8001 the
 * second row. Auditing again updates that same row, and delete removes it while leaving 5001. A
 * third test uses an agreement map with only billno and checks the same update and delete
 * behaviour.
 */
package yem.wm.cng.trade.bill.contracttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;

/** 审核生成档案：按字段映射（直取或公式）生成/更新合同信息与协议信息，删除时删除映射的档案。 */
public class ArchiveAuditTest {
    private static final String BILL = "yem_cng_expcontract";
    private static final String PKG = "yem.wm.cng.trade.bill.contracttpl.opplugin.op.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bos_entityobject", "{'id': 'yem_cng_expcontract', 'number': 'yem_cng_expcontract'}");
        put("bos_entityobject", "{'id': 'yem_bd_contractinfor', 'number': 'yem_bd_contractinfor'}");
        put("bos_entityobject", "{'id': 'yem_bd_agreementinfo', 'number': 'yem_bd_agreementinfo'}");
        put("bd_customer", "{'id': 301, 'number': 'C-301', 'name': 'Pacific'}");
        // The map rows copy billno and id, set the bill key from a quoted constant expression, and
        // compute amount times rate. The yem_qty row is a material-entry field and is left null,
        // and yem_nosuchfield does not exist on the target and is not written.
        put("yem_bd_fieldmap", "{'id': 701, 'yem_sourceentity': {'_entity': 'bos_entityobject', 'id': 'yem_cng_expcontract'},"
                + "'yem_targetentity': {'_entity': 'bos_entityobject', 'id': 'yem_bd_contractinfor'}, 'yem_fieldcontrast_e': ["
                + "{'yem_sourcekey': 'billno', 'yem_targetkey': 'yem_contractno'},"
                + "{'yem_sourcekey': 'id', 'yem_targetkey': 'yem_billid'},"
                + "{'yem_math': '{\"expression\": \"\\'yem_cng_expcontract\\'\"}', 'yem_targetkey': 'yem_billkey'},"
                + "{'yem_math': '{\"expression\": \"yem_amount * yem_exrate\"}', 'yem_targetkey': 'yem_amountcny'},"
                + "{'yem_sourcekey': 'yem_qty', 'yem_targetkey': 'yem_remark'},"
                + "{'yem_sourcekey': 'billno', 'yem_targetkey': 'yem_nosuchfield'}]}");
        // a record archived before gives the target entity its fields
        put("yem_bd_contractinfor", "{'id': 5001, 'yem_contractno': 'HT-0', 'yem_billkey': 'yem_cng_expcontract', 'yem_billid': 8000,"
                + "'yem_amountcny': 1.0, 'yem_remark': 'x'}");
        // 12000 × 7.1 = 85200, the yem_amountcny expected after audit.
        bill("12000.0", "7.1");
        Operations.register(BILL, "audit", PKG + "CreateContractAuditOpPlugin", PKG + "CreateDealAuditOpPlugin");
        Operations.register(BILL, "delete", PKG + "DeleteInsuranceOpPlugin");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static void bill(String amount, String rate) {
        // Putting id 8001 again replaces the bill, which is how a later test changes amount and
        // rate before re-auditing.
        put(BILL, "{'id': 8001, 'billno': 'HT-15', 'billstatus': 'B', 'yem_customer': {'_entity': 'bd_customer', 'id': 301},"
                + "'yem_amount': " + amount + ", 'yem_exrate': " + rate + ", 'yem_materialentry': [{'yem_qty': 100.0}]}");
    }

    private static void run(String op) {
        assertTrue(Operations.execute(op, BILL, new Object[] {8001L}, OperateOption.create()).isSuccess());
    }

    private static DynamicObject archived() {
        // Asserts exactly two rows, 5001 plus this bill's archive, and returns the second, so a
        // duplicate from a re-audit would fail here.
        List<DynamicObject> rows = Store.rows("yem_bd_contractinfor");
        assertEquals(2, rows.size());
        return rows.get(1);
    }

    @Test
    public void auditArchivesTheBillThroughItsFieldMap() {
        run("audit");
        DynamicObject a = archived();
        assertEquals("HT-15", a.getString("yem_contractno"));
        assertEquals(8001L, a.getLong("yem_billid"));
        assertEquals("yem_cng_expcontract", a.getString("yem_billkey"));
        assertEquals(0, new BigDecimal("85200").compareTo(a.getBigDecimal("yem_amountcny")));
        // 分录字段不取值，目标实体没有的字段不写
        assertEquals(null, a.get("yem_remark"));
        assertEquals(false, a.containsProperty("yem_nosuchfield"));
        // 没有协议信息的字段映射，不生成协议信息
        assertTrue(Store.rows("yem_bd_agreementinfo").isEmpty());
    }

    @Test
    public void reAuditUpdatesTheSameRecordAndDeleteRemovesIt() {
        run("audit");
        Object id = archived().getPkValue();
        // After re-audit, 15000 × 7.0 = 105000 must be stored on the same primary key.
        bill("15000.0", "7.0");
        run("audit");
        assertEquals(id, archived().getPkValue());
        assertEquals(0, new BigDecimal("105000").compareTo(archived().getBigDecimal("yem_amountcny")));

        // The bill is put back with status A and no amounts before delete runs.
        put(BILL, "{'id': 8001, 'billno': 'HT-15', 'billstatus': 'A'}");
        run("delete");
        assertEquals(1, Store.rows("yem_bd_contractinfor").size());
        assertEquals(5001L, Store.rows("yem_bd_contractinfor").get(0).getPkValue());
    }

    @Test
    public void aFieldMapWithoutTheBillKeysStillUpdatesAndDeletesItsRecord() {
        // Map 702 fills only yem_agreementno, yet two audits must leave two agreement rows (6001
        // and one for this bill), and delete must bring the count back to one.
        put("yem_bd_fieldmap", "{'id': 702, 'yem_sourceentity': {'_entity': 'bos_entityobject', 'id': 'yem_cng_expcontract'},"
                + "'yem_targetentity': {'_entity': 'bos_entityobject', 'id': 'yem_bd_agreementinfo'}, 'yem_fieldcontrast_e': ["
                + "{'yem_sourcekey': 'billno', 'yem_targetkey': 'yem_agreementno'}]}");
        put("yem_bd_agreementinfo", "{'id': 6001, 'yem_agreementno': 'HT-0', 'yem_billkey': 'yem_cng_expcontract', 'yem_billid': 8000}");
        run("audit");
        bill("12000.0", "7.1");
        run("audit");
        assertEquals(2, Store.rows("yem_bd_agreementinfo").size());

        put(BILL, "{'id': 8001, 'billno': 'HT-15', 'billstatus': 'A'}");
        run("delete");
        assertEquals(1, Store.rows("yem_bd_agreementinfo").size());
    }
}
