/*
 * Tests that the cooperation plan and cooperation trade bill plugins rebuild yem_tradechain
 * whenever a row's yem_org changes. Each test opens a bill through FormHost with rows built from
 * JSON, then changes orgs with setValue. The text joins the orgs of the rows that still have one,
 * in row order, with "->". Both tests share the three bos_org records seeded before each test.
 */
package yem.wm.kj.trade.bill;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 联动方案/联动贸易单：组织变化时按行拼出贸易链条。 */
public class TradeChainTest {
    private static final String PLAN = "yem.wm.kj.trade.bill.cooperationplan.form.CooperationPlanBillPlugin";
    private static final String TRADE = "yem.wm.kj.trade.bill.cooperationtrade.form.CooperationTradeBillPlugin";

    @Before
    public void setUp() {
        // Store and Operations hold state shared across tests, so both are cleared before the orgs
        // 101 to 103 are seeded again.
        Store.clear();
        Operations.clear();
        Store.put(Data.fromJson("bos_org", JSON.parseObject("{\"id\": 101, \"name\": \"香港贸易公司\"}")));
        Store.put(Data.fromJson("bos_org", JSON.parseObject("{\"id\": 102, \"name\": \"新加坡公司\"}")));
        Store.put(Data.fromJson("bos_org", JSON.parseObject("{\"id\": 103, \"name\": \"深圳总部\"}")));
    }

    private static FormHost open(String entity, String plugin, String data) {
        return new FormHost(entity).bill().plugins(plugin).data(data).open();
    }

    private static String chain(FormHost h) {
        // String.valueOf would turn a null into the text "null", so the empty-string assertion
        // below shows the plugin writes empty text rather than clearing the field.
        return String.valueOf(h.value("yem_tradechain"));
    }

    @Test
    public void planChainJoinsTheRowOrgsInOrderSkippingEmptyRows() {
        // Row 1 has only a note and no org, so at first only rows 0 and 2 have orgs.
        FormHost h = open("yem_kj_cooperationplan", PLAN, "{\"yem_kj_ldfa_mylt\": [{\"yem_org\": {\"_entity\": \"bos_org\", \"id\": 101, \"name\": \"香港贸易公司\"}},"
                + " {\"yem_note\": \"x\"}, {\"yem_org\": {\"_entity\": \"bos_org\", \"id\": 102, \"name\": \"新加坡公司\"}}]}");
        // Putting org 103 into the middle row places it between 101 and 102, so the chain follows
        // row order, not the order in which orgs were set.
        h.setValue("yem_org", Store.get("bos_org", 103L), 1);
        assertEquals("香港贸易公司->深圳总部->新加坡公司", chain(h));
        // Clearing row 0 drops its name and the leading arrow, leaving rows 1 and 2.
        h.setValue("yem_org", null, 0);
        assertEquals("深圳总部->新加坡公司", chain(h));
    }

    @Test
    public void tradeChainIsEmptyTextWhenNoRowHasAnOrg() {
        FormHost h = open("yem_kj_cooperationtrade", TRADE, "{\"yem_kj_ldmyd_zzglgx\": [{\"yem_note\": \"a\"}, {\"yem_note\": \"b\"}]}");
        h.setValue("yem_org", Store.get("bos_org", 102L), 1);
        assertEquals("新加坡公司", chain(h));
        // With the only org cleared, no row has an org and the chain becomes empty text.
        h.setValue("yem_org", null, 1);
        assertEquals("", chain(h));
    }
}
