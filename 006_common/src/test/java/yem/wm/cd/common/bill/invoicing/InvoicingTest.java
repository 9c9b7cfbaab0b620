/*
 * Checks local-currency line amounts on invoicing bills. They are computed first by
 * ExpdeclaredocToInvoicingConvert during a push from a declaration, then recomputed by
 * InvoicingBillPlugin when a line or header field changes. Fees (freight + insurance + other) are
 * shared by each line's amount over the header amount and subtracted from amount × exchange rate.
 * Price is total / quantity to two places. Tax is total / (1 + rate), rounded to two places, times
 * rate. Net is total − tax.
 */
package yem.wm.cd.common.bill.invoicing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 开票申请：出口申报单下推时及单据上按金额占比分摊费用算本位币总金额、单价、税额、不含税金额与单价。 */
public class InvoicingTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Convert.clear();
    }

    private static List<DynamicObject> push(String declaration) {
        Store.put(Data.fromJson("yem_cdg_expdeclaredoc", JSON.parseObject(declaration)));
        // map takes the target field first, so the lines' yem_qtynotaxloc and yem_etaxrate come
        // from the declaration's quantity and tax rate.
        Convert.register("yem_cdg_expdeclaredoc", "yem_cd_invoicing").map("yem_exrate", "yem_exrate").map("yem_amount", "yem_amount")
                .map("yem_feecurrtotal", "yem_feecurrtotal").map("yem_insurcurtotal", "yem_insurcurtotal").map("yem_othercutotal", "yem_othercutotal")
                .entry("yem_materialentry", "yem_materialentry").map("yem_materialentry.yem_amt", "yem_materialentry.yem_amt")
                .map("yem_materialentry.yem_qtynotaxloc", "yem_materialentry.yem_qty").map("yem_materialentry.yem_etaxrate", "yem_materialentry.yem_taxrate")
                .plugins("yem.wm.cd.common.bill.declaredocx.convert.ExpdeclaredocToInvoicingConvert");
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("yem_cdg_expdeclaredoc");
        args.setTargetEntityNumber("yem_cd_invoicing");
        args.setSelectedRows(List.of(new ListSelectedRow(900L)));
        return Convert.push(args).getTargetDataObjects().get(0).getDynamicObjectCollection("yem_materialentry");
    }

    @Test
    public void pushedLinesTakeTheirShareOfTheFeesThenPriceTaxAndNetAmounts() {
        // Fees total 350 + 70 + 35 = 455. The line shares are 3000 / 5000 = 0.60 and 2000 / 5000 =
        // 0.40, so the second line gets 2000 × 7 − 182 = 13818.
        List<DynamicObject> lines = push("{\"id\": 900, \"yem_exrate\": 7.0, \"yem_amount\": 5000.0, \"yem_feecurrtotal\": 350.0, \"yem_insurcurtotal\": 70.0,"
                + " \"yem_othercutotal\": 35.0, \"yem_materialentry\": [{\"yem_qty\": 100.0, \"yem_amt\": 3000.0, \"yem_taxrate\": 0.13},"
                + " {\"yem_qty\": 0.0, \"yem_amt\": 2000.0, \"yem_taxrate\": 0.0}]}");

        // 3000 x 7 - 455 x 0.60
        assertAmount("20727", lines.get(0), "yem_totalamountloc");
        // Price is 20727 / 100 = 207.27.
        assertAmount("207.27", lines.get(0), "yem_priceloc");
        // 20727 / 1.13 = 18342.48, x 0.13
        assertAmount("2384.5224", lines.get(0), "yem_taxamountloc");
        // Net is 20727 − 2384.5224. Its unit price, 18342.4776 / 100 = 183.424776, is kept to two
        // places.
        assertAmount("18342.4776", lines.get(0), "yem_amountnotaxloc");
        assertAmount("183.42", lines.get(0), "yem_pricenotaxloc");
        // no quantity, no tax rate: prices and tax 0, net = total
        assertAmount("13818", lines.get(1), "yem_totalamountloc");
        assertAmount("0", lines.get(1), "yem_priceloc");
        assertAmount("0", lines.get(1), "yem_taxamountloc");
        assertAmount("13818", lines.get(1), "yem_amountnotaxloc");
    }

    @Test
    public void withoutATotalAmountNoFeesAreSharedAndANegativeTotalLeavesNoNetAmount() {
        List<DynamicObject> lines = push("{\"id\": 900, \"yem_exrate\": 7.0, \"yem_amount\": 0.0, \"yem_feecurrtotal\": 350.0, \"yem_insurcurtotal\": 0.0,"
                + " \"yem_othercutotal\": 0.0, \"yem_materialentry\": [{\"yem_qty\": 1.0, \"yem_amt\": 10.0, \"yem_taxrate\": 0.13}]}");
        // A header amount of 0 shares no fee, leaving 10 × 7 = 70.
        assertAmount("70", lines.get(0), "yem_totalamountloc");

        lines = push("{\"id\": 900, \"yem_exrate\": 7.0, \"yem_amount\": 10.0, \"yem_feecurrtotal\": 350.0, \"yem_insurcurtotal\": 0.0,"
                + " \"yem_othercutotal\": 0.0, \"yem_materialentry\": [{\"yem_qty\": 1.0, \"yem_amt\": 10.0, \"yem_taxrate\": 0.13}]}");
        // With amount 10 the line's share is 10 / 10 = 1, so the total is 70 − 350 = −280, and the
        // negative total gives a net amount of 0.
        assertAmount("-280", lines.get(0), "yem_totalamountloc");
        assertAmount("0", lines.get(0), "yem_amountnotaxloc");
    }

    @Test
    public void theBillRecomputesALineWhenItsNetAmountTaxRateOrQuantityChanges() {
        // The header rate is read from yem_rate here. The line's stored amounts start at 0, so
        // each assertion shows a recomputation.
        FormHost bill = new FormHost("yem_cd_invoicing").bill().plugins("yem.wm.cd.common.bill.invoicing.form.InvoicingBillPlugin")
                .data("{\"id\": 950, \"yem_rate\": 7.0, \"yem_amount\": 5000.0, \"yem_feecurrtotal\": 350.0, \"yem_insurcurtotal\": 70.0,"
                        + " \"yem_othercutotal\": 35.0, \"yem_materialentry\": [{\"yem_amountnotax\": 0.0, \"yem_qty\": 100.0, \"yem_qtynotaxloc\": 100.0,"
                        + " \"yem_taxrate\": \"0.13\", \"yem_etaxrate\": 0.13, \"yem_totalamountloc\": 0.0, \"yem_taxamountloc\": 0.0, \"yem_amountnotaxloc\": 0.0,"
                        + " \"yem_priceloc\": 0.0, \"yem_pricenotaxloc\": 0.0, \"yem_pricenotax\": 0.0}]}").open();

        // Setting the foreign net amount to 3000 gives the push figures: 3000 × 7 − 455 × 0.60 =
        // 20727.
        bill.setValue("yem_amountnotax", new BigDecimal("3000"), 0);
        assertAmount("20727", bill.value("yem_totalamountloc", 0));
        assertAmount("207.27", bill.value("yem_priceloc", 0));
        assertAmount("2384.5224", bill.value("yem_taxamountloc", 0));
        assertAmount("183.42", bill.value("yem_pricenotaxloc", 0));

        // Both the text and the numeric tax rate are set. At 0.09, tax is 20727 / 1.09 = 19015.60
        // (two places) × 0.09 = 1711.404, and net is 20727 − 1711.404 = 19015.596.
        bill.setValue("yem_taxrate", "0.09", 0);
        bill.setValue("yem_etaxrate", new BigDecimal("0.09"), 0);
        assertAmount("1711.404", bill.value("yem_taxamountloc", 0));
        assertAmount("19015.596", bill.value("yem_amountnotaxloc", 0));

        // The unit net price follows the foreign net amount: 3000 / 120 = 25.
        bill.setValue("yem_qty", new BigDecimal("120"), 0);
        assertAmount("25", bill.value("yem_pricenotax", 0));
    }

    @Test
    public void theBillRecomputesTheFeeWhenAHeaderFeeFieldChanges() {
        FormHost bill = new FormHost("yem_cd_invoicing").bill().plugins("yem.wm.cd.common.bill.invoicing.form.InvoicingBillPlugin")
                .data("{\"id\": 951, \"yem_exrate\": 7.0, \"yem_grossweight\": 200.0, \"yem_feemarknames\": \"A\", \"yem_feerate\": 0.5}").open();

        // The fee is gross weight × fee rate, 200 × 0.8 = 160, and its local total is 160 × 7 =
        // 1120.
        bill.setValue("yem_feerate", new BigDecimal("0.8"));
        assertAmount("160", bill.value("yem_feecur"));
        assertAmount("1120", bill.value("yem_feecurrtotal"));
    }

    private static void assertAmount(String expected, DynamicObject row, String field) {
        assertAmount(expected, row.getBigDecimal(field));
    }

    private static void assertAmount(String expected, Object actual) {
        // The actual value is cast to BigDecimal and compared by value, so scale is ignored.
        assertTrue(expected + " <> " + actual, new BigDecimal(expected).compareTo((BigDecimal) actual) == 0);
    }
}
