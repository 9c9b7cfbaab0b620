/*
 * Runs the stock-selection popup of an other-outbound bill end to end on the stubs.host harness.
 * setUp rebuilds the fixture world and enables the yem_pa parameter. It registers the purSalmatch
 * operation plugin for submit and unsubmit, stores an empty bill 3001, and adds relation 7001,
 * which already holds 20 of purchase-in row 10011. Each test opens bill 3001, fires the operation
 * that shows the popup, and binds the newest shown form to InventoryselectFormPlugin. The tests
 * then pick rows in the available grid, edit the chosen quantity, confirm back into the bill, and
 * check which match relations submit creates and unsubmit removes.
 */
package yem.wm.pa.common.inventoryselect.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;
import yem.wm.pa.PaWorld;

/** 选可用库存：列出采购入库行的可用数量，勾选、限量、确认回填其他出库单；提交时按采购行建立匹配关系。 */
public class InventorySelectTest {

    @Before
    public void setUp() {
        // load has to run before the put and relation calls, so that each test starts from a
        // freshly rebuilt store instead of one left over from an earlier test.
        PaWorld.load();
        Settings.appParam("yem_pa", "yem_enabled", true);
        // The same plugin handles both submit and unsubmit; the first test relies on unsubmit
        // removing the relation that submit created.
        Operations.register("im_otheroutbill", "submit", "yem.wm.pa.common.purSalmatch.op.InventoryMatchOpPlugin");
        Operations.register("im_otheroutbill", "unsubmit", "yem.wm.pa.common.purSalmatch.op.InventoryMatchOpPlugin");
        // billentry starts empty, so no bill row reduces the available quantity, and the first
        // confirmed pick becomes entry row 0.
        PaWorld.put("im_otheroutbill", "{\"id\": 3001, \"billno\": \"QTCK-1\", \"billstatus\": \"A\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100000},"
                + " \"bizdept\": {\"_entity\": \"bos_adminorg\", \"id\": 2001}, \"billentry\": []}");
        // 采购入库第1行已被别的销售占用 20
        PaWorld.relation(7001, 20, 101, 1001, 10011, 102, 2009, 20091);
    }

    /**
     * The bill is read from Store at open time, so a test that replaces bill 3001 with PaWorld.put
     * before calling this helper gets its own version.
     */
    private static FormHost outbound() {
        return new FormHost("im_otheroutbill").bill().plugins("yem.wm.pa.common.purSalmatch.form.PurchaseSalesMatchBillPlugin")
                .data(Store.get("im_otheroutbill", 3001L)).open();
    }

    private static FormHost select(FormHost outbound) {
        outbound.invokeOperation("spmx_xskykc");
        // The popup is the last shown form, hence size() - 1; both grids are bound as EntryGrid so
        // tests can call clickRow on them.
        return outbound.openShown(outbound.shownForms().size() - 1, InventoryselectFormPlugin.class.getName())
                .control("yem_pa_cxpp_kykc", EntryGrid.class).control("yem_pa_cxpp_yxkc", EntryGrid.class).open();
    }

    @Test
    public void pickedStockBecomesOutboundRowsTiedToThePurchaseLinesOnSubmit() {
        FormHost outbound = outbound();
        FormHost select = select(outbound);
        DynamicObjectCollection kykc = select.data().getDynamicObjectCollection("yem_pa_cxpp_kykc");
        // 100 - 退货 10 - 已匹配 20 = 70；第2行 50
        assertEquals(2, kykc.size());
        // compareTo is used instead of equals because BigDecimal.equals also compares scale, and
        // 70 and 70.0 would then differ.
        assertEquals(0, new BigDecimal("70").compareTo(kykc.get(0).getBigDecimal("yem_qty")));
        assertEquals(0, new BigDecimal("50").compareTo(kykc.get(1).getBigDecimal("yem_qty")));

        ((EntryGrid) select.control("yem_pa_cxpp_kykc")).clickRow(0);
        select.setValue("yem_qtyx", new BigDecimal("60"), 0);
        select.invokeOperation("confirm");
        assertTrue(select.isClosed());

        // Confirm copies the picked purchase-in line into the bill's row: material 1, quantity 60,
        // its lot, the purchase-in entity and the purchase row id 10011.
        DynamicObject row = outbound.data().getDynamicObjectCollection("billentry").get(0);
        assertEquals(1L, row.getDynamicObject("material").getPkValue());
        assertEquals(0, new BigDecimal("60").compareTo(row.getBigDecimal("qty")));
        assertEquals("L240601", row.getString("lotnumber"));
        assertEquals("im_purinbill", row.getString("yem_procurebill"));
        assertEquals(10011L, row.getLong("yem_procurebillrowid"));

        // The bill is saved first so the stored record carries the new row that the submit
        // operation loads by id.
        outbound.invokeOperation("save");
        assertTrue(outbound.invokeOperation("submit").isSuccess());
        List<DynamicObject> relations = Store.rows("yem_pa_matchrelation");
        // Two relations: 7001 from setUp and the new one for the 60 picked, which is appended
        // after it.
        assertEquals(2, relations.size());
        DynamicObject created = relations.get(1);
        assertEquals(0, new BigDecimal("60").compareTo(created.getBigDecimal("yem_newmatchqty")));
        assertEquals("im_otheroutbill", created.getString("yem_salebill.number"));
        assertEquals(3001L, created.getLong("yem_salebillid"));
        assertEquals(10011L, created.getLong("yem_procurebillrowid"));
        assertEquals("XS", created.getString("yem_pa_matchend.number"));

        outbound.invokeOperation("unsubmit");
        // Unsubmit deletes only the relation this bill created; 7001 stays.
        assertEquals(1, Store.rows("yem_pa_matchrelation").size());
    }

    @Test
    public void chosenQtyStaysWithinZeroAndTheAvailableQty() {
        FormHost select = select(outbound());
        ((EntryGrid) select.control("yem_pa_cxpp_kykc")).clickRow(1);
        // 20 is accepted first so the test can show that each refused edit below falls back to it.
        select.setValue("yem_qtyx", new BigDecimal("20"), 0);
        // Row 1 has 50 available, so 51 is refused with the tip that shows the limit.
        select.setValue("yem_qtyx", new BigDecimal("51"), 0);
        assertEquals("tip: 已超出【可用库存数量】 50.0，请检查后重试", select.messages().get(select.messages().size() - 1));
        // A negative quantity is refused with its own tip; zero itself is allowed.
        select.setValue("yem_qtyx", new BigDecimal("-1"), 0);
        assertEquals("tip: 已选库存数量不允许小于0", select.messages().get(select.messages().size() - 1));
        // Both refused edits left the last accepted value, 20.
        assertEquals(0, new BigDecimal("20").compareTo((BigDecimal) select.value("yem_qtyx", 0)));

        // 再次点击取消勾选，已选行移除
        ((EntryGrid) select.control("yem_pa_cxpp_kykc")).clickRow(1);
        assertTrue(select.data().getDynamicObjectCollection("yem_pa_cxpp_yxkc").isEmpty());
    }

    @Test
    public void stockOnTheBillAndStockPickedHereBothCountAgainstTheAvailableQty() {
        // Replaces bill 3001 with one that already has a row of 10 on purchase row 10011, so that
        // quantity also counts against the 70.
        PaWorld.put("im_otheroutbill", "{\"id\": 3001, \"billno\": \"QTCK-1\", \"billstatus\": \"A\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100000},"
                + " \"bizdept\": {\"_entity\": \"bos_adminorg\", \"id\": 2001}, \"billentry\": [{\"id\": 30011, \"qty\": 10.0, \"yem_procurebillrowid\": 10011}]}");
        FormHost select = select(outbound());
        ((EntryGrid) select.control("yem_pa_cxpp_kykc")).clickRow(0);
        select.setValue("yem_qtyx", new BigDecimal("30"), 0);
        // After this operation runs, the available row shows 70 minus the bill's 10 minus the 30
        // chosen here.
        select.invokeOperation("yxkc_qxxz");
        // 70 - 单据已有 10 - 已选 30 = 30
        DynamicObject row = select.data().getDynamicObjectCollection("yem_pa_cxpp_kykc").get(0);
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("yem_qty")));
    }

    @Test
    public void submitIsRefusedWhenThePurchaseLineHasNoStockLeft() {
        // Both rows point at purchase row 10012, which has 50 available: the running totals are 40
        // and 55, so only the second row is over the limit.
        PaWorld.put("im_otheroutbill", "{\"id\": 3002, \"billno\": \"QTCK-2\", \"billstatus\": \"A\", \"billentry\": ["
                + "{\"id\": 30021, \"qty\": 40.0, \"yem_procurebill\": \"im_purinbill\", \"yem_procurebillid\": 1001, \"yem_procurebillrowid\": 10012},"
                + "{\"id\": 30022, \"qty\": 15.0, \"yem_procurebill\": \"im_purinbill\", \"yem_procurebillid\": 1001, \"yem_procurebillrowid\": 10012}]}");
        // Submit runs directly through Operations without opening a form, so only the operation
        // plugin's checks apply.
        OperationResult r = Operations.execute("submit", "im_otheroutbill", new Object[] {3002L}, null);
        // 同一采购行累计 40、55，超出 50 的第2行不可用
        assertEquals("物料明细第2行库存为不可用库存，提交失败！", r.getMessage());
        // The refused submit creates no relation, and only 7001 remains.
        assertEquals(1, Store.rows("yem_pa_matchrelation").size());
    }
}
