/*
 * Drives the manual-match screen opened from an shmjs sale contract. The contract's cxpp_sgpp
 * operation shows a form, which is bound to DistributionBillPlugin with a grid of sale rows and a
 * grid of stock rows. setUp stores contract 2001 with one row of 30 and relation 7010, which holds
 * 30 of purchase-in row 10011 for another sale row 20091. The tests check that clicking a sale row
 * lists the stock row behind an existing relation, that releases stay tied to a whole match, that
 * cancelling a part match restores the stock quantity, and that a stock-type edit the contract
 * cannot apply is reverted.
 */
package yem.wm.pa.shmjs.distribution.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.host.Store;
import yem.wm.pa.PaWorld;

/** shmjs 手工匹配：库存行已有匹配关系时，点选销售行列出该关系的库存行（按其入库行号找到入库分录）；匹配、释放与取消匹配；货存状态改了而撤销不了匹配时改回原值。 */
public class ManualMatchTest {

    @Before
    public void setUp() {
        PaWorld.load();
        Settings.appParam("yem_pa", "yem_enabled", true);
        PaWorld.put("yem_cs_salecontract", "{\"id\": 2001, \"billno\": \"XSHT-1\", \"billstatus\": \"A\", \"yem_materialentry\": ["
                + "{\"id\": 20011, \"seq\": 1, \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 1}, \"yem_unit\": {\"_entity\": \"bd_measureunits\", \"id\": 1},"
                + " \"yem_qty\": 30.0, \"yem_matchqty\": 0.0}]}");
        PaWorld.relation(7010, 30, 101, 1001, 10011, 102, 2009, 20091);
    }

    @Test
    public void clickingARowListsTheStockRowOfAnExistingRelation() {
        // Same setup as the contract() helper below, written out inline.
        FormHost contract = new FormHost("yem_cs_salecontract").bill().plugins("yem.wm.pa.shmjs.purSalmatch.form.PurchaseSalesMatchBillPlugin")
                .control("yem_materialentry", EntryGrid.class).data(Store.get("yem_cs_salecontract", 2001L)).open();
        contract.invokeOperation("cxpp_sgpp");
        FormHost dist = contract.openShown(contract.shownForms().size() - 1, DistributionBillPlugin.class.getName())
                .control("yem_pa_cxppph_ppxx", EntryGrid.class).control("yem_pa_cxppph_kppkc", EntryGrid.class).open();
        ((EntryGrid) dist.control("yem_pa_cxppph_ppxx")).clickRow(0);
        // The stock grid can hold other rows, so the test only requires some row to carry relation
        // id 7010.
        assertTrue(dist.data().getDynamicObjectCollection("yem_pa_cxppph_kppkc").stream().anyMatch(r -> r.getLong("yem_matchidk") == 7010));
    }

    private static FormHost contract() {
        return new FormHost("yem_cs_salecontract").bill().plugins("yem.wm.pa.shmjs.purSalmatch.form.PurchaseSalesMatchBillPlugin")
                .control("yem_materialentry", EntryGrid.class).data(Store.get("yem_cs_salecontract", 2001L)).open();
    }

    private static FormHost distribution() {
        FormHost contract = contract();
        contract.invokeOperation("cxpp_sgpp");
        FormHost dist = contract.openShown(contract.shownForms().size() - 1, DistributionBillPlugin.class.getName())
                .control("yem_pa_cxppph_ppxx", EntryGrid.class).control("yem_pa_cxppph_kppkc", EntryGrid.class).open();
        ((EntryGrid) dist.control("yem_pa_cxppph_ppxx")).clickRow(0);
        return dist;
    }

    /**
     * Sale row 0 is selected before each operation so the operation has a selected sale row to act
     * on.
     */
    private static void invoke(FormHost dist, String operation) {
        ((EntryGrid) dist.control("yem_pa_cxppph_ppxx")).selectRows(new int[] {0}, 0);
        dist.invokeOperation(operation);
    }

    @Test
    public void aWholeMatchFromOneRelationWithAReleaseOnTheNextKeepsTheReleasesToTheMatch() {
        // Relation 7011 holds another 20 of the same purchase row for sale row 20081, so the stock
        // grid gets a second row.
        PaWorld.relation(7011, 20, 101, 1001, 10011, 102, 2008, 20081);
        FormHost dist = distribution();
        // Stock row 0 matches all 30, and stock row 1 releases 5.
        dist.setValue("yem_thismatchqtyk", new BigDecimal("30"), 0);
        dist.setValue("yem_thisreleaseqtyk", new BigDecimal("5"), 1);
        invoke(dist, "cxppph_sgpp");
        assertEquals(0, new BigDecimal("30").compareTo(dist.data().getDynamicObjectCollection("yem_pa_cxppph_ppxx").get(0).getBigDecimal("yem_pqty")));
        BigDecimal released = dist.data().getDynamicObjectCollection("yem_pa_cxppph_sdsf").stream()
                .map(r -> r.getBigDecimal("yem_reversaqty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The release quantities add up to the 30 matched, not just the 5 entered on row 1.
        assertEquals(0, new BigDecimal("30").compareTo(released));
    }

    @Test
    public void cancellingAPartMatchPutsItsQuantityBackOnTheStockRow() {
        FormHost dist = distribution();
        dist.setValue("yem_thismatchqtyk", new BigDecimal("10"), 0);
        invoke(dist, "cxppph_sgpp");
        // Cancels the 10 just matched, which empties the release entry.
        invoke(dist, "cxppph_qxpp");
        assertTrue(dist.data().getDynamicObjectCollection("yem_pa_cxppph_sdsf").isEmpty());
        DynamicObjectCollection stock = dist.data().getDynamicObjectCollection("yem_pa_cxppph_kppkc");
        assertEquals(1, stock.stream().filter(r -> r.getLong("yem_matchidk") == 7010).count());
        // Stock row 0 shows 30 again, and there is still only one row for relation 7010.
        assertEquals(0, new BigDecimal("30").compareTo(stock.get(0).getBigDecimal("yem_qtyk")));
    }

    @Test
    public void aStockTypeChangeThatCannotCancelTheMatchesIsPutBack() {
        DynamicObject bill = Store.get("yem_cs_salecontract", 2001L);
        // The stored contract starts with stock type A, so the form opens with A.
        bill.set("yem_stocktype", "A");
        Store.put(bill);
        FormHost contract = contract();
        contract.setValue("yem_stocktype", "B");
        // The edit to B could not cancel the matches, so the field is set back to A.
        assertEquals("A", contract.value("yem_stocktype"));
    }
}
