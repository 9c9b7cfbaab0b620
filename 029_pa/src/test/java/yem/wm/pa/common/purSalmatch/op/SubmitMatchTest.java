/*
 * Tests MatchInventoryOpPlugin on submit and delete of other-outbound bills, as well as the
 * minus-relation helper in MatchInventoryUtils. The outbound helper stores a one-row bill with a
 * given quantity and matched quantity, and submit runs the registered operation on it by id. The
 * tests cover refusal when the matched quantity exceeds the quantity, a warning or a refusal for
 * unmatched rest depending on config record 103, release of a row's relations and their computing
 * copies on delete, and inheriting a relation from a sale-contract row through the host's
 * chargeoff operation.
 */
package yem.wm.pa.common.purSalmatch.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pa.PaWorld;
import yem.wm.pa.common.utils.MatchInventoryUtils;

/** 提交校验与删除释放：匹配数量不能大于数量，按提交控制拦截或提醒未匹配数量；删除释放本行的匹配关系。 */
public class SubmitMatchTest {

    @Before
    public void setUp() {
        PaWorld.load();
        Operations.register("im_otheroutbill", "submit", MatchInventoryOpPlugin.class.getName());
        Operations.register("im_otheroutbill", "delete", MatchInventoryOpPlugin.class.getName());
    }

    /**
     * The row id is id * 10 + 1, so bill 3006 gets row 30061, the row the delete test ties its
     * relations to. The empty source entity and zero ids give the row no source to inherit from.
     */
    private static void outbound(long id, double qty, double matchqty) {
        PaWorld.put("im_otheroutbill", "{\"id\": " + id + ", \"billno\": \"QTCK-" + id + "\", \"billstatus\": \"A\", \"billentry\": ["
                + "{\"id\": " + (id * 10 + 1) + ", \"material\": {\"_entity\": \"bd_materialinventoryinfo\", \"id\": 1}, \"qty\": " + qty
                + ", \"yem_matchqty\": " + matchqty + ", \"srcbillentity\": \"\", \"srcbillid\": 0, \"srcbillentryid\": 0}]}");
    }

    private static OperationResult submit(long id) {
        return Operations.execute("submit", "im_otheroutbill", new Object[] {id}, null);
    }

    @Test
    public void matchedQtyAboveQtyIsRefused() {
        // A matched quantity of 15 against a quantity of 12 is refused for row 1.
        outbound(3002, 12, 15);
        OperationResult r = submit(3002);
        assertFalse(r.isSuccess());
        assertEquals("当前商品第1行，已采销匹配数量大于数量，请重新进行采销匹配操作！", r.getMessage());
    }

    @Test
    public void unmatchedRestWarnsOrRefusesByTheSubmitControl() {
        // 8 - 3 leaves 5 unmatched; with config 103 as loaded, this only produces a warning and
        // the submit still succeeds.
        outbound(3004, 8, 3);
        OperationResult r = submit(3004);
        assertTrue(r.isSuccess());
        assertEquals(ErrorLevel.Warning, r.getAllErrorOrValidateInfo().get(0).getLevel());
        assertEquals("商品分录第1行，剩余5数量未进行采销匹配，请确认是否继续？", r.getAllErrorOrValidateInfo().get(0).getMessage());

        // 提交控制 A：未匹配完不允许提交
        kd.bos.dataentity.entity.DynamicObject config = Store.get("yem_pa_inventorybills", 103L);
        config.set("yem_submitcon", "A");
        Store.put(config);
        // A fresh bill 3005 is used because 3004 has already been submitted.
        outbound(3005, 8, 3);
        r = submit(3005);
        assertEquals("提交失败，商品分录第1行，剩余5数量未进行采销匹配，请先完成采销匹配操作！", r.getMessage());
    }

    @Test
    public void deleteReleasesTheRowsRelationsAndTheChargeoffsComputedFromThem() {
        outbound(3006, 5, 5);
        // Relation 7011 is tied to row 30061 of bill 3006.
        PaWorld.relation(7011, 5, 101, 1001, 10012, 103, 3006, 30061);
        // Computing record 7012 points at sale row 30061 through yem_computingidsale, so it goes
        // together with that row's relations.
        PaWorld.put("yem_pa_matchrelation", "{\"id\": 7012, \"billstatus\": \"A\", \"yem_iscomputing\": true, \"yem_newmatchqty\": 5.0,"
                + " \"yem_computingidsale\": 30061}");
        // Relation 7013 belongs to bill 3007 and has to survive the delete.
        PaWorld.relation(7013, 4, 101, 1001, 10012, 103, 3007, 30071);
        assertTrue(Operations.execute("delete", "im_otheroutbill", new Object[] {3006L}, null).isSuccess());
        // Of 7011, 7012 and 7013, only 7013 is left.
        assertEquals(1, Store.rows("yem_pa_matchrelation").size());
        assertEquals(7013L, Store.rows("yem_pa_matchrelation").get(0).getPkValue());
    }

    @Test
    public void aRowInheritingLessThanItsQtyIsMatchedOnlyThatFar() {
        // Registers the host's chargeoff on match relations so that it saves a copy with
        // yem_iscomputing true and yem_newmatchqty zero, linked back through yem_srcbillid.
        Operations.chargeoff("yem_pa_matchrelation", "chargeoff", "yem_srcbillid",
                Map.of("yem_iscomputing", true, "yem_newmatchqty", BigDecimal.ZERO));
        PaWorld.put("yem_cs_salecontract", "{\"id\": 2001, \"billstatus\": \"C\", \"yem_materialentry\": [{\"id\": 20011, \"yem_qty\": 30.0}]}");
        // Relation 7010 holds only 5 against contract row 20011, and the outbound row below
        // sources from that same row.
        DynamicObject relation = PaWorld.relation(7010, 5, 101, 1001, 10011, 102, 2001, 20011);
        relation.set("yem_businessnode_p", Store.get("yem_pa_businessnode", 201L));
        Store.put(relation);
        // The row asks for 12 with nothing matched yet, and srcbill fields point at contract 2001
        // row 20011.
        PaWorld.put("im_otheroutbill", "{\"id\": 3008, \"billstatus\": \"A\", \"billentry\": [{\"id\": 30081, \"material\": {\"_entity\": \"bd_materialinventoryinfo\", \"id\": 1},"
                + " \"qty\": 12.0, \"yem_matchqty\": 0.0, \"srcbillentity\": \"yem_cs_salecontract\", \"srcbillid\": 2001, \"srcbillentryid\": 20011}]}");
        assertTrue(submit(3008).isSuccess());
        DynamicObject row = Store.get("im_otheroutbill", 3008L).getDynamicObjectCollection("billentry").get(0);
        // Only the 5 that the inherited relation holds can be matched, so 7 of the 12 stay
        // unmatched.
        assertEquals(0, new BigDecimal("5").compareTo(row.getBigDecimal("yem_matchqty")));
    }

    @Test
    public void inheritingARelationChargesItOffThroughTheHostsOperation() {
        // the host's 冲销 of a relation saves a computing copy pointing back at it (the entity's operation metadata)
        Operations.chargeoff("yem_pa_matchrelation", "chargeoff", "yem_srcbillid",
                Map.of("yem_iscomputing", true, "yem_newmatchqty", BigDecimal.ZERO));
        PaWorld.relation(7010, 30, 101, 1001, 10011, 102, 2001, 20011);
        // Charges 12 off relation 7010 for outbound row 30031 of bill 3003; the returned record is
        // the copy saved by the chargeoff registered above.
        DynamicObject minus = MatchInventoryUtils.createMinusMatchRelation(false, 7010L, new BigDecimal("12"),
                "im_otheroutbill", 3003L, 30031L, "提交自动匹配。");
        // The copy points back at 7010, is flagged as computing, carries the 12, and records the
        // sale row it was made for.
        assertEquals(7010L, minus.getLong("yem_srcbillid"));
        assertTrue(minus.getBoolean("yem_iscomputing"));
        assertEquals(0, new BigDecimal("12").compareTo(minus.getBigDecimal("yem_newmatchqty")));
        assertEquals(30031L, minus.getLong("yem_computingidsale"));
    }
}
