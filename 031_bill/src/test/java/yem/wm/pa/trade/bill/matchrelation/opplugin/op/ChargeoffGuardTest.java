/*
 * Tests the delete operation of MatchrelationOpPlugin on match relations. setUp registers the
 * plugin for delete and stores one ordinary relation and two computing ones on two rows of
 * purchase bill 1001. The test then deletes all three in turn and expects only the computing
 * relation whose purchase row lacks free stock to be refused.
 */
package yem.wm.pa.trade.bill.matchrelation.opplugin.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pa.PaWorld;

/** 冲销单删除校验：删除计算中（冲销）关系前，采购行须仍有足够库存。 */
public class ChargeoffGuardTest {

    @Before
    public void setUp() {
        PaWorld.load();
        // Without this registration the delete would run with no plugin and nothing would be
        // checked.
        Operations.register("yem_pa_matchrelation", "delete", MatchrelationOpPlugin.class.getName());
        // Ordinary relation 7001 takes 20 from purchase row 10011 and has no computing flag.
        PaWorld.relation(7001, 20, 101, 1001, 10011, 102, 2009, 20091);
        computing(7002, 10011, 30);
        computing(7003, 10012, 60);
    }

    /**
     * Builds a relation for the given purchase row and quantity, sets the computing flag and puts
     * it into the store again, so the stored row carries the flag.
     */
    private static void computing(long id, long row, double qty) {
        DynamicObject rel = PaWorld.relation(id, qty, 101, 1001, row, 102, 2009, 20091);
        rel.set("yem_iscomputing", true);
        Store.put(rel);
    }

    private static OperationResult delete(long id) {
        return Operations.execute("delete", "yem_pa_matchrelation", new Object[] {id}, null);
    }

    @Test
    public void computingRelationIsDeletedOnlyWhileItsStockIsFree() {
        // 第2行 50 < 60
        OperationResult r = delete(7003);
        assertEquals("库存已被占用，删除冲销单失败！", r.getMessage());
        // A refused delete leaves the relation in the store.
        assertTrue(Store.get("yem_pa_matchrelation", 7003L) != null);
        // 第1行 100 - 10 - 20 = 70 >= 30
        assertTrue(delete(7002).isSuccess());
        // 普通关系不校验
        assertTrue(delete(7001).isSuccess());
        // Of the three relations only the refused 7003 is left.
        assertEquals(1, Store.rows("yem_pa_matchrelation").size());
    }
}
