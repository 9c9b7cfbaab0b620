/*
 * Checks AmtUtil.calculate, which derives unit price, tax-inclusive price, amount, tax-inclusive
 * total and tax from whichever one was typed, together with the quantity, the tax rate and the
 * price unit, and returns an AmountModel. The two leading flags pick the typed field: the first
 * chooses tax-inclusive or not, the second chooses price or amount. The last test runs
 * calculateAndSetEntryValue on an opened bill and reads the written values back from the form.
 */
package yem.base.common.utils;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormHost;
import stubs.host.Store;
import yem.base.common.module.amt.model.AmountModel;
import yem.base.common.module.amt.utils.AmtUtil;

/** 金额计算：单价/含税单价/金额/价税合计/税额的互算（AmtUtil 与 AmountModel）。 */
public class AmtUtilTest {

    @Before
    public void setUp() {
        // Store is shared static state, so each test starts from an empty store.
        Store.clear();
    }

    private static BigDecimal d(String v) {
        return new BigDecimal(v);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo is used rather than equals, so "10" matches 10.00 whatever the scale; the
        // failure message shows both values.
        assertEquals(expected + " <> " + actual, 0, d(expected).compareTo(actual));
    }

    private static void assertResult(AmountModel m, String price, String taxPrice, String amt, String taxAmt, String tax) {
        assertAmount(price, m.getPrice());
        assertAmount(taxPrice, m.getTaxPrice());
        assertAmount(amt, m.getAmt());
        assertAmount(taxAmt, m.getTaxAmt());
        assertAmount(tax, m.getTax());
    }

    @Test
    public void typedPriceGivesAmountTaxAndTotal() {
        // 不含税单价 10，税率 13%，数量 3
        AmountModel m = AmtUtil.calculate(false, false, d("3"), d("10"), null, null, null, null, d("13"), 1, 2, 2);
        // 10 × 3 = 30, tax is 30 × 13% = 3.9, the total is 33.9, and the tax-inclusive price is 10
        // × 1.13 = 11.3.
        assertResult(m, "10", "11.3", "30", "33.9", "3.9");
        // 含税单价 56.5，数量 2：金额由价税合计倒算，税额 = 价税合计 - 金额
        m = AmtUtil.calculate(true, false, d("2"), null, d("56.5"), null, null, null, d("13"), 1, 2, 2);
        assertResult(m, "50", "56.5", "100", "113", "13");
    }

    @Test
    public void typedAmountGivesPrices() {
        // 录入价税合计 113，数量 2
        AmountModel m = AmtUtil.calculate(true, true, d("2"), null, null, null, d("113"), null, d("13"), 1, 4, 2);
        assertResult(m, "50", "56.5", "100", "113", "13");
        // 录入金额 100，数量 3：单价保留 10 位小数
        m = AmtUtil.calculate(false, true, d("3"), null, null, d("100"), null, null, d("13"), 1, 4, 2);
        // 100 / 3 = 33.3333333333 and 113 / 3 = 37.6666666667, while amount, total and tax stay
        // exact.
        assertResult(m, "33.3333333333", "37.6666666667", "100", "113", "13");
    }

    @Test
    public void priceUnitRoundingAndZeroQuantity() {
        // 每 100 个的单价 40，数量 250；价格单位 0 按 1
        AmountModel m = AmtUtil.calculate(false, false, d("250"), d("40"), null, null, null, null, d("0"), 100, 2, 2);
        // A price of 40 per 100 units × 250 units = 100.
        assertAmount("100", m.getAmt());
        m = AmtUtil.calculate(false, false, d("250"), d("0.4"), null, null, null, null, d("0"), 0, 2, 2);
        assertAmount("100", m.getAmt());
        // 含税单价 9.99 × 3 = 29.97，金额 29.97/1.13 = 26.52（四舍五入），税额取差额，合计不差分
        m = AmtUtil.calculate(true, false, d("3"), null, d("9.99"), null, null, null, d("13"), 1, 2, 2);
        // The unit price is 9.99 / 1.13 = 8.8407079646, not 26.52 / 3 = 8.84, so it follows the
        // tax-inclusive price rather than the rounded amount.
        assertResult(m, "8.8407079646", "9.99", "26.52", "29.97", "3.45");
        // 录入金额而数量为 0：单价为 0，不报错
        m = AmtUtil.calculate(true, true, BigDecimal.ZERO, null, null, null, d("113"), null, d("13"), 1, 2, 2);
        // A quantity of 0 gives zero prices, while amount and tax still follow from the total of
        // 113.
        assertResult(m, "0", "0", "100", "113", "13");
    }

    @Test
    public void entryRowGetsPriceAndAmountsWrittenBack() {
        FormHost h = new FormHost("yem_amtbill").bill()
                .data("{\"yem_entry\": [{\"yem_qty\": 2.0, \"yem_price\": 0.0, \"yem_pricetax\": 56.5, \"yem_taxratevalue\": 13.0,"
                        + " \"yem_amt\": 0.0, \"yem_amttax\": 0.0, \"yem_taxrateamt\": 0.0}]}")
                .open();
        DynamicObject row = h.getModel().getEntryEntity("yem_entry").get(0);
        // 含税单价录入：写回单价、金额、价税合计、税额（无价格单位字段按 1）
        AmtUtil.calculateAndSetEntryValue(true, false, "yem_qty", "yem_price", "yem_pricetax", "yem_priceuom",
                "yem_taxratevalue", "yem_amt", "yem_amttax", "yem_taxrateamt", 4, 2, row, h.getView(), 0);
        // Each field is read back from the form at row 0, the row index passed to the call.
        assertAmount("50", (BigDecimal) h.value("yem_price", 0));
        assertAmount("56.5", (BigDecimal) h.value("yem_pricetax", 0));
        assertAmount("100", (BigDecimal) h.value("yem_amt", 0));
        assertAmount("113", (BigDecimal) h.value("yem_amttax", 0));
        assertAmount("13", (BigDecimal) h.value("yem_taxrateamt", 0));
    }
}
