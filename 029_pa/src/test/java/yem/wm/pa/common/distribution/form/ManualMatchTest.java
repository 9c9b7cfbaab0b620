/*
 * Tests manual matching of a sales contract against purchase stock. Each test loads PaWorld, turns
 * on the yem_pa switch and stores contract 2001 with two lines: 30 of material 1 and 10 of
 * material 2. contract() opens the contract with the matching plugin, and distribution() runs
 * cxpp_sgpp there and opens the last shown form with DistributionBillPlugin. match() clicks the
 * first row, enters a quantity, selects the row and runs cxppph_sgpp. confirm stores the relation
 * and writes the matched quantity back, and cxpp_cxpp undoes both.
 */
package yem.wm.pa.common.distribution.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.host.Store;
import yem.wm.pa.PaWorld;

/** 手工匹配：销售合同打开配比界面，按行选采购库存匹配，确认后保存匹配关系并回写匹配数量；可撤销。 */
public class ManualMatchTest {

    @Before
    public void setUp() {
        PaWorld.load();
        // Without this switch the match button stays hidden, as the last test shows after clearing
        // Settings.
        Settings.appParam("yem_pa", "yem_enabled", true);
        PaWorld.put("yem_cs_salecontract", "{\"id\": 2001, \"billno\": \"XSHT-1\", \"billstatus\": \"A\", \"yem_materialentry\": ["
                + "{\"id\": 20011, \"seq\": 1, \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 1}, \"yem_unit\": {\"_entity\": \"bd_measureunits\", \"id\": 1},"
                + " \"yem_qty\": 30.0, \"yem_matchqty\": 0.0},"
                + "{\"id\": 20012, \"seq\": 2, \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 2}, \"yem_qty\": 10.0, \"yem_matchqty\": 0.0}]}");
    }

    private static FormHost contract() {
        return new FormHost("yem_cs_salecontract").bill().plugins("yem.wm.pa.common.purSalmatch.form.PurchaseSalesMatchBillPlugin")
                .control("yem_materialentry", EntryGrid.class).data(Store.get("yem_cs_salecontract", 2001L)).open();
    }

    private static FormHost distribution(FormHost contract) {
        contract.invokeOperation("cxpp_sgpp");
        // The distribution form is the one shown most recently, hence the index size minus one.
        return contract.openShown(contract.shownForms().size() - 1, DistributionBillPlugin.class.getName())
                .control("yem_pa_cxppph_ppxx", EntryGrid.class).control("yem_pa_cxppph_kppkc", EntryGrid.class).open();
    }

    private static void match(FormHost dist, String qty) {
        ((EntryGrid) dist.control("yem_pa_cxppph_ppxx")).clickRow(0);
        dist.setValue("yem_thismatchqtyk", new BigDecimal(qty), 0);
        ((EntryGrid) dist.control("yem_pa_cxppph_ppxx")).selectRows(new int[] {0}, 0);
        dist.invokeOperation("cxppph_sgpp");
    }

    @Test
    public void matchedStockIsStoredAndWrittenBackThenCancelled() {
        FormHost contract = contract();
        assertEquals(Boolean.TRUE, contract.visible("yem_fw_cxpp"));
        FormHost dist = distribution(contract);
        // One match row per contract line.
        assertEquals(2, dist.data().getDynamicObjectCollection("yem_pa_cxppph_ppxx").size());

        match(dist, "30");
        dist.invokeOperation("confirm");

        assertTrue(dist.isClosed());
        DynamicObject relation = Store.rows("yem_pa_matchrelation").get(0);
        assertEquals(0, new BigDecimal("30").compareTo(relation.getBigDecimal("yem_newmatchqty")));
        assertEquals(20011L, relation.getLong("yem_salebillrowid"));
        assertEquals(10011L, relation.getLong("yem_procurebillrowid"));
        assertEquals("yem_cs_salecontract", relation.getString("yem_mainbillkey_s"));
        assertEquals(0, new BigDecimal("30").compareTo(Store.get("yem_cs_salecontract", 2001L)
                .getDynamicObjectCollection("yem_materialentry").get(0).getBigDecimal("yem_matchqty")));

        ((EntryGrid) contract.control("yem_materialentry")).selectRows(new int[] {0}, 0);
        // Cancel acts on the selected contract line: its relation is deleted and its matched
        // quantity goes back to zero.
        contract.invokeOperation("cxpp_cxpp");
        assertTrue(Store.rows("yem_pa_matchrelation").isEmpty());
        assertEquals(0, BigDecimal.ZERO.compareTo(Store.get("yem_cs_salecontract", 2001L)
                .getDynamicObjectCollection("yem_materialentry").get(0).getBigDecimal("yem_matchqty")));
    }

    @Test
    public void matchOverTheStockIsClearedAndAStockTakenMeanwhileStopsTheConfirm() {
        FormHost dist = distribution(contract());
        ((EntryGrid) dist.control("yem_pa_cxppph_ppxx")).clickRow(0);
        // 可用 100 - 10 = 90
        dist.setValue("yem_thismatchqtyk", new BigDecimal("95"), 0);
        // 95 is above the 90 available, so the entry is cleared to zero rather than capped.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) dist.value("yem_thismatchqtyk", 0)));

        match(dist, "30");
        // 确认前库存被别的单据占用
        PaWorld.relation(7009, 80, 101, 1001, 10011, 102, 2009, 20091);
        dist.invokeOperation("confirm");
        assertFalse(dist.isClosed());
        assertTrue(dist.messages().get(dist.messages().size() - 1).contains("所选库存信息已被其他单据占用"));
        assertEquals(1, Store.rows("yem_pa_matchrelation").size());
    }

    @Test
    public void aWholeMatchOnOneStockRowWithAReleaseOnTheNextKeepsTheMatch() {
        // Adds a second purchase inbound with 20 of material 1 as a further stock source.
        PaWorld.put("im_purinbill", "{\"id\": 1002, \"billno\": \"CGRK-0002\", \"billstatus\": \"C\", \"org\": {\"_entity\": \"bos_org\", \"id\": 100000},"
                + " \"billentry\": [{\"id\": 10021, \"material\": {\"_entity\": \"bd_materialinventoryinfo\", \"id\": 1}, \"qty\": 20.0, \"returnqty\": 0.0}]}");
        FormHost dist = distribution(contract());
        ((EntryGrid) dist.control("yem_pa_cxppph_ppxx")).clickRow(0);
        dist.setValue("yem_thismatchqtyk", new BigDecimal("30"), 0);
        // The full 30 is matched on row 0 while a release of 5 is entered on row 1.
        dist.setValue("yem_thisreleaseqtyk", new BigDecimal("5"), 1);
        ((EntryGrid) dist.control("yem_pa_cxppph_ppxx")).selectRows(new int[] {0}, 0);
        dist.invokeOperation("cxppph_sgpp");
        DynamicObject row = dist.data().getDynamicObjectCollection("yem_pa_cxppph_ppxx").get(0);
        // The match row keeps 30 and stays on purchase row 10011.
        assertEquals(0, new BigDecimal("30").compareTo(row.getBigDecimal("yem_pqty")));
        assertEquals(10011L, row.getLong("yem_procurebillrowid"));
    }

    @Test
    public void noSwitchNoButtonsAndCancelNeedsARelation() {
        // Clearing Settings removes the switch set in setUp.
        Settings.clear();
        FormHost contract = contract();
        assertEquals(Boolean.FALSE, contract.visible("yem_fw_cxpp"));

        ((EntryGrid) contract.control("yem_materialentry")).selectRows(new int[] {1}, 1);
        contract.invokeOperation("cxpp_cxpp");
        assertEquals("tip: 撤销失败！第2行暂无采销匹配关系", contract.messages().get(0));
    }
}
