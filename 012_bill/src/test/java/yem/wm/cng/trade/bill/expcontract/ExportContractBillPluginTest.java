/*
 * Runs the export contract form plugin inside a stub host and checks how header edits reach the
 * material rows. The discount amount comes either from amount times rate or from the sum of row
 * discounts. Freight and premium are split by each row's quantity share, rounded to two places. A
 * row's forward date becomes the plan date of its plan sub-rows. setUp empties the Store, and each
 * test opens a fresh form on the same bill.
 */
package yem.wm.cng.trade.bill.expcontract;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stubs.host.FormHost;
import stubs.host.Store;

/** 卖货合同：折扣额、运费/保费按数量占比分摊到明细、计划日期取明细的发运日期。 */
public class ExportContractBillPluginTest {

    @Before
    public void setUp() {
        Store.clear();
    }

    /**
     * Starting bill: amount 24000, rate 0.05 and discount off. Its rows have quantities 30, 30 and
     * 40 and row discounts 150, 80 and 20. Only the first row has a forward date and a plan
     * sub-row.
     */
    private static FormHost open() {
        return new FormHost("yem_cng_expcontract").bill()
                .plugins("yem.wm.cng.trade.bill.expcontract.form.ExportContractBillPlugin")
                .data(JSON.parseObject("{'billstatus': 'A', 'yem_enablediscount': false, 'yem_discountway': '', 'yem_discountrate': 0.05,"
                        + "'yem_amount': 24000.0, 'yem_discountamt': 0.0, 'yem_freightamt': 0.0, 'yem_premiumamt': 0.0, 'yem_materialentry': ["
                        + "{'yem_qty': 30.0, 'yem_disamount': 150.0, 'yem_forwarddate': '2026-05-10', 'yem_cng_recdelplan': [{'yem_planqty': 30.0}]},"
                        + "{'yem_qty': 30.0, 'yem_disamount': 80.0}, {'yem_qty': 40.0, 'yem_disamount': 20.0}]}"))
                .open();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 300 matches 300.00.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void discountFreightAndPlanDateFollowTheRows() throws Exception {
        FormHost h = open();
        h.setValue("yem_enablediscount", true);
        h.setValue("yem_discountway", "A");
        // Way A gives 24000 x 0.05 = 1200; way B below sums the rows, 150 + 80 + 20 = 250.
        assertAmount("1200", h.value("yem_discountamt"));
        h.setValue("yem_discountway", "B");
        assertAmount("250", h.value("yem_discountamt"));
        h.setValue("yem_freightamt", new BigDecimal("1000"));
        assertAmount("300", h.value("yem_oceanamt", 0));
        assertAmount("400", h.value("yem_oceanamt", 2));
        h.setValue("yem_premiumamt", new BigDecimal("360"));
        h.deleteRow("yem_materialentry", 1);
        // With the second row gone the discount is 150 + 20 = 170 and the quantity total is 70.
        // Row 0 takes 0.43 of 1000 = 430, and the 40-quantity row, now index 1, takes 0.57 of 360
        // = 205.2.
        assertAmount("170", h.value("yem_discountamt"));
        assertAmount("430", h.value("yem_oceanamt", 0));
        assertAmount("205.2", h.value("yem_premium", 1));
        h.setValue("yem_forwarddate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-05-20"), 0);
        h.selectRow("yem_materialentry", 0);
        h.addRow("yem_cng_recdelplan");
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        assertEquals("2026-05-20", f.format(h.value("yem_plandate", 0)));
        // Both the existing plan sub-row and the one just added carry the changed forward date.
        assertEquals("2026-05-20", f.format(h.value("yem_plandate", 1)));
    }

    @Test
    public void sharesAreRoundedBeforeSpreadingAndAZeroTotalKeepsTheRows() {
        FormHost h = open();
        // Quantities become 30, 30, 30, total 90.
        h.setValue("yem_qty", new BigDecimal("30"), 2);
        h.setValue("yem_freightamt", new BigDecimal("100"));
        // 每行占比 0.33（先四舍五入到两位），合计 99
        assertAmount("33", h.value("yem_oceanamt", 0));
        assertAmount("33", h.value("yem_oceanamt", 2));
        for (int i = 0; i < 3; i++) {
            h.setValue("yem_qty", BigDecimal.ZERO, i);
        }
        // 最后一次有数量时第3行分得全部 100；合计为 0 时不再分摊，各行保持原值
        assertAmount("100", h.value("yem_oceanamt", 2));
        h.setValue("yem_freightamt", new BigDecimal("500"));
        assertAmount("100", h.value("yem_oceanamt", 2));
    }

    @Test
    public void discountIsKeptWhileDisabledAndZeroForAnUnknownWay() {
        FormHost h = open();
        h.setValue("yem_discountamt", new BigDecimal("99"));
        h.setValue("yem_discountway", "A");
        // While the discount flag is off, choosing a way leaves a manually entered amount alone.
        assertAmount("99", h.value("yem_discountamt"));
        h.setValue("yem_enablediscount", true);
        assertAmount("1200", h.value("yem_discountamt"));
        h.setValue("yem_discountway", "C");
        // An unrecognised way yields zero.
        assertAmount("0", h.value("yem_discountamt"));
    }
}
