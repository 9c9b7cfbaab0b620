/*
 * Follows a match relation along the purchase chain order, receipt, purchase-in as
 * PurchaseOpPlugin handles audit and unaudit on all three entities. setUp clones config 101 as
 * configs 104 and 105 for the order and receipt entities, stores one row per bill with each row
 * sourced from the previous one, and ties relation 7020 (30) to order row 9011. Auditing a
 * downstream bill moves the relation onto the downstream row and adds a history row. A smaller
 * downstream quantity splits the relation instead. Unaudit steps back one level, and unaudit of a
 * bill whose relation never moved is refused.
 */
package yem.wm.pa.common.purchase.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pa.PaWorld;

/** 采购链路：审核把上游匹配关系移到本行（历史记下上游，数量少时拆分），反审核逐级退回。 */
public class PurchaseChainTest {

    @Before
    public void setUp() {
        PaWorld.load();
        for (String e : new String[] {"pm_purorderbill", "im_purreceivebill", "im_purinbill"}) {
            Operations.register(e, "audit", PurchaseOpPlugin.class.getName());
            Operations.register(e, "unaudit", PurchaseOpPlugin.class.getName());
        }
        // Config 101 serves as the template for the two new configs.
        DynamicObject inbound = Store.get("yem_pa_inventorybills", 101L);
        config(104, "pm_purorderbill", inbound);
        config(105, "im_purreceivebill", inbound);
        PaWorld.put("pm_purorderbill", "{\"id\": 901, \"billno\": \"CGDD-1\", \"billstatus\": \"C\", \"billentry\": [" + row(9011, 30, "", 0, 0) + "]}");
        PaWorld.put("im_purreceivebill", "{\"id\": 801, \"billno\": \"SH-1\", \"billstatus\": \"B\", \"billentry\": ["
                + row(8011, 30, "pm_purorderbill", 901, 9011) + "]}");
        PaWorld.put("im_purinbill", "{\"id\": 1003, \"billno\": \"CGRK-3\", \"billstatus\": \"B\", \"billentry\": ["
                + row(10031, 12, "im_purreceivebill", 801, 8011) + "]}");
        // Relation 7020 starts on order row 9011 (config 104), with 30 matched to sale row 20011.
        PaWorld.relation(7020, 30, 104, 901, 9011, 102, 2001, 20011);
    }

    private static void config(long id, String number, DynamicObject like) {
        DynamicObject c = Store.copy(like);
        c.set("id", id);
        c.set("number", number);
        // The copies keep every field of the template except yem_pa_cxppdjpz_cxsjy, which is
        // cleared.
        c.set("yem_pa_cxppdjpz_cxsjy", null);
        Store.put(c);
    }

    /**
     * Builds one entry-row JSON; the order row passes "" and zeros because it has no upstream row.
     */
    private static String row(long id, double qty, String src, long srcId, long srcRow) {
        return "{\"id\": " + id + ", \"qty\": " + qty + ", \"srcbillentity\": \"" + src + "\", \"srcbillnumber\": \"\", \"srcbillid\": " + srcId
                + ", \"srcbillentryid\": " + srcRow + "}";
    }

    private static OperationResult run(String op, String entity, long id) {
        return Operations.execute(op, entity, new Object[] {id}, null);
    }

    @Test
    public void relationFollowsTheChainAndStepsBack() {
        // Receipt row 8011 sources from order row 9011, so audit moves 7020 onto 8011 and records
        // the order row as its source.
        run("audit", "im_purreceivebill", 801);
        DynamicObject rel = Store.get("yem_pa_matchrelation", 7020L);
        assertEquals("im_purreceivebill", rel.getString("yem_procurebill.number"));
        assertEquals(8011L, rel.getLong("yem_procurebillrowid"));
        assertEquals(9011L, rel.getLong("yem_srcbillentryid_p"));
        // One history row after the first move.
        assertEquals(1, rel.getDynamicObjectCollection("yem_pa_cxppgx_cxjc").size());

        // 入库 12 < 30：拆出 12 到入库行，收货行余 18
        run("audit", "im_purinbill", 1003);
        List<DynamicObject> rels = Store.rows("yem_pa_matchrelation");
        assertEquals(2, rels.size());
        assertEquals(0, new BigDecimal("18").compareTo(Store.get("yem_pa_matchrelation", 7020L).getBigDecimal("yem_newmatchqty")));
        DynamicObject split = rels.get(1);
        assertEquals(10031L, split.getLong("yem_procurebillrowid"));
        assertEquals(0, new BigDecimal("12").compareTo(split.getBigDecimal("yem_newmatchqty")));
        // The split copy carries both history rows, order and receipt, because it was cut from a
        // relation that had already moved once.
        assertEquals(2, split.getDynamicObjectCollection("yem_pa_cxppgx_cxjc").size());

        // 反审核入库：拆出的 12 退回收货行的关系
        run("unaudit", "im_purinbill", 1003);
        // The 12 merge back into 7020, 18 + 12 = 30, and the split relation is removed.
        assertEquals(1, Store.rows("yem_pa_matchrelation").size());
        assertEquals(0, new BigDecimal("30").compareTo(Store.get("yem_pa_matchrelation", 7020L).getBigDecimal("yem_newmatchqty")));
    }

    @Test
    public void unauditRestoresTheSourceFromTheHistoryRowNowLast() {
        run("audit", "im_purreceivebill", 801);
        DynamicObject inbound = Store.get("im_purinbill", 1003L);
        // Raising the purchase-in row to 30 makes the audit move the whole relation instead of
        // splitting it.
        inbound.getDynamicObjectCollection("billentry").get(0).set("qty", new BigDecimal("30"));
        Store.put(inbound);
        run("audit", "im_purinbill", 1003);
        // After the move, the relation's source is the receipt row 8011.
        assertEquals(8011L, Store.get("yem_pa_matchrelation", 7020L).getLong("yem_srcbillentryid_p"));

        // Unaudit drops the last history row and takes the source from the row that is now last.
        run("unaudit", "im_purinbill", 1003);
        DynamicObject rel = Store.get("yem_pa_matchrelation", 7020L);
        DynamicObjectCollection history = rel.getDynamicObjectCollection("yem_pa_cxppgx_cxjc");
        assertEquals(1, history.size());
        assertEquals(8011L, rel.getLong("yem_procurebillrowid"));
        // 来源回到订单行（剩下的最后一条历史）
        assertEquals("pm_purorderbill", rel.getString("yem_srcbillkey_p"));
        assertEquals(9011L, rel.getLong("yem_srcbillentryid_p"));

        // After the second unaudit the relation is back on the order row with no history, and its
        // source key is "".
        run("unaudit", "im_purreceivebill", 801);
        rel = Store.get("yem_pa_matchrelation", 7020L);
        assertEquals(9011L, rel.getLong("yem_procurebillrowid"));
        assertTrue(rel.getDynamicObjectCollection("yem_pa_cxppgx_cxjc").isEmpty());
        assertEquals("", rel.getString("yem_srcbillkey_p"));
    }

    @Test
    public void unauditRewindsAMovedRelationPastARelationOfAnotherSaleRow() {
        // A second relation 7021 (10) on the same order row, for a different sale row 20012.
        PaWorld.relation(7021, 10, 104, 901, 9011, 102, 2001, 20012);
        run("audit", "im_purreceivebill", 801);
        assertEquals(8011L, Store.get("yem_pa_matchrelation", 7020L).getLong("yem_procurebillrowid"));

        run("unaudit", "im_purreceivebill", 801);
        assertEquals(9011L, Store.get("yem_pa_matchrelation", 7020L).getLong("yem_procurebillrowid"));
        // Stepping 7020 back does not merge it into 7021, which keeps its 10.
        assertEquals(0, BigDecimal.TEN.compareTo(Store.get("yem_pa_matchrelation", 7021L).getBigDecimal("yem_newmatchqty")));
    }

    @Test
    public void aRelationThatNeverMovedBlocksTheUnaudit() {
        // 7020 has never left order row 9011, so unaudit of the order is refused and its status
        // stays C.
        OperationResult r = run("unaudit", "pm_purorderbill", 901);
        assertEquals("当前单据存在采销匹配关系，请前往销售端换货后重试！", r.getMessage());
        assertEquals("C", Store.get("pm_purorderbill", 901L).getString("billstatus"));
    }
}
