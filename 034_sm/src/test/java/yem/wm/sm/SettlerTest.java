/*
 * Exercises the settler field on receipt bills and claim bills through the form host stub and a
 * registered audit operation. setUp stores two orgs, two customers and three sales orders that
 * differ in org or customer, so F7 filters can be told apart by which order numbers survive. Tests
 * either open a bill with its plugin and check field changes, or run audit and read the
 * claim-centre bills back from the Store.
 */
package yem.wm.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 收款单/认领单结算方：付款方带出结算方并清空订单/协议，认领单F7按组织和结算方过滤，审核把每张单的结算方回写到各自的认领中心单。 */
public class SettlerTest {
    /**
     * The four order and agreement fields are registered as BasedataEdit controls on every form
     * opened here, so their F7 rows can be listed and their values cleared.
     */
    private static final String[] F7 = {"yem_purbillno", "yem_puragree", "yem_salebillno", "yem_saleagree"};

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        put("bos_org", "{\"id\": 1, \"name\": \"宁波外贸公司\"}");
        put("bos_org", "{\"id\": 2, \"name\": \"上海分公司\"}");
        put("bd_customer", "{\"id\": 101, \"name\": \"华东贸易\"}");
        put("bd_customer", "{\"id\": 102, \"name\": \"华南实业\"}");
        // Order 3001 is org 1 and customer 101; 3002 differs only in org, 3003 only in customer,
        // which the F7 test relies on.
        put("yem_cnb_salorder", "{\"id\": 3001, \"billno\": \"XS-001\", \"yem_org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_cusorsupp\": {\"_entity\": \"bd_customer\", \"id\": 101}}");
        put("yem_cnb_salorder", "{\"id\": 3002, \"billno\": \"XS-002\", \"yem_org\": {\"_entity\": \"bos_org\", \"id\": 2}, \"yem_cusorsupp\": {\"_entity\": \"bd_customer\", \"id\": 101}}");
        put("yem_cnb_salorder", "{\"id\": 3003, \"billno\": \"XS-003\", \"yem_org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_cusorsupp\": {\"_entity\": \"bd_customer\", \"id\": 102}}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open(String entity, String plugin, String json) {
        // The given plugin is attached, and each F7 key becomes a BasedataEdit before the data is
        // loaded and the form opened.
        FormHost h = new FormHost(entity).bill().plugins(plugin);
        for (String key : F7) {
            h.control(key, BasedataEdit.class);
        }
        return h.data(json).open();
    }

    @Test
    public void payerFillsTheSettlerAndClearsOrders() {
        FormHost h = open("cas_recbill", "yem.wm.sm.bill.casrecbill.form.CasrecBillPlugin",
                "{\"billno\": \"SK-1\", \"payertype\": \"bd_customer\", \"yem_salebillno\": {\"_entity\": \"yem_cnb_salorder\", \"id\": 3001}}");
        // Payer 102 names stored customer 102, so the settler becomes that customer and the sales
        // order 3001 is cleared.
        h.setValue("payer", 102L);
        assertEquals("华南实业", ((DynamicObject) h.value("yem_settler")).getString("name"));
        assertNull(h.value("yem_salebillno"));
    }

    @Test
    public void auditCopiesEachBillsSettlerToItsClaimCentreBill() {
        put("cas_claimcenterbill", "{\"id\": 9001, \"billno\": \"RL-1\"}");
        put("cas_claimcenterbill", "{\"id\": 9002, \"billno\": \"RL-2\"}");
        // Each receipt bill's sourceid holds its claim-centre bill id as a string; the two
        // settlers differ so a mix-up between the bills would show.
        put("cas_recbill", "{\"id\": 7001, \"billstatus\": \"B\", \"sourceid\": \"9001\", \"yem_settler\": {\"_entity\": \"bd_customer\", \"id\": 101}}");
        put("cas_recbill", "{\"id\": 7002, \"billstatus\": \"B\", \"sourceid\": \"9002\", \"yem_settler\": {\"_entity\": \"bd_customer\", \"id\": 102}}");
        Operations.register("cas_recbill", "audit", "yem.wm.sm.bill.casrecbill.op.ClaimBillAuditOpPlugin");
        // Both bills are audited in one call; each claim-centre bill must carry its own bill's
        // settler, 101 for 9001 and 102 for 9002.
        Operations.execute("audit", "cas_recbill", new Object[] {7001L, 7002L}, null);
        assertEquals(101L, Store.get("cas_claimcenterbill", 9001L).getDynamicObject("yem_settler").getLong("id"));
        assertEquals(102L, Store.get("cas_claimcenterbill", 9002L).getDynamicObject("yem_settler").getLong("id"));
    }

    @Test
    public void unknownPayerKeepsTheSettlerAndOrders() {
        FormHost h = open("cas_recbill", "yem.wm.sm.bill.casrecbill.form.CasrecBillPlugin",
                "{\"payertype\": \"bd_customer\", \"yem_settler\": {\"_entity\": \"bd_customer\", \"id\": 101},"
                        + " \"yem_saleagree\": {\"_entity\": \"yem_cnb_salorder\", \"id\": 3001}}");
        // No customer 999 is stored, so the settler stays 101 and agreement 3001 is not cleared.
        h.setValue("payer", 999L);
        assertEquals(101L, ((DynamicObject) h.value("yem_settler")).getLong("id"));
        assertEquals(3001L, ((DynamicObject) h.value("yem_saleagree")).getLong("id"));
    }

    @Test
    public void claimBillOrderF7KeepsToTheOrgAndTheSettler() {
        FormHost h = open("cas_claimbill", "yem.wm.sm.bill.claimbill.form.ClaimBillPlugin",
                "{\"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_settler\": {\"_entity\": \"bd_customer\", \"id\": 101},"
                        + " \"yem_purbillno\": {\"_entity\": \"yem_cnb_salorder\", \"id\": 3001}}");
        BasedataEdit f7 = h.control("yem_purbillno");
        // With org 1 and settler 101 only XS-001 passes: XS-002 is in org 2 and XS-003 belongs to
        // customer 102.
        assertEquals(List.of("XS-001"), billnos(f7.f7Rows(-1)));
        h.setValue("org", null);
        // With no org only the settler filter remains, so XS-001 and XS-002 show while XS-003
        // stays out.
        assertEquals(List.of("XS-001", "XS-002"), billnos(f7.f7Rows(-1)));
    }

    @Test
    public void changingTheClaimBillOrgClearsItsOrders() {
        FormHost h = open("cas_claimbill", "yem.wm.sm.bill.claimbill.form.ClaimBillPlugin",
                "{\"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_purbillno\": {\"_entity\": \"yem_cnb_salorder\", \"id\": 3001}}");
        // Moving the org to 2 empties the order chosen under org 1.
        h.setValue("org", Store.get("bos_org", 2L));
        assertNull(h.value("yem_purbillno"));
    }

    private static List<String> billnos(List<DynamicObject> rows) {
        // Keeps the F7 row order, so the list assertions also check ordering.
        return rows.stream().map(r -> r.getString("billno")).collect(Collectors.toList());
    }
}
