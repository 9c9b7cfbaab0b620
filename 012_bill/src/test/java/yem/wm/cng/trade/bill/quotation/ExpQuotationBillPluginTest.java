/*
 * Drives the export quotation form through its plug-in and checks the amounts it keeps in step:
 * each row's amount and base-currency amount, the header FOB base amount, and the discount total.
 * One test edits quantity, FOB amount, price, rate, discount rate and rows in turn, and each
 * assertion relies on the values left by the edits before it.
 */
package yem.wm.cng.trade.bill.quotation;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stubs.host.FormHost;
import stubs.host.Store;

/** 出口报价：行金额=数量×单价，FOB本位币金额=FOB金额×汇率，折扣额。 */
public class ExpQuotationBillPluginTest {

    @Before
    public void setUp() {
        Store.clear();
    }

    private static void assertAmount(String expected, Object actual) {
        // Compares by value with compareTo, so 750 and 750.00 both pass; the cast fails if the
        // field holds anything but a BigDecimal.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void rowAmountsFobBaseAndDiscount() {
        FormHost h = new FormHost("yem_cng_expquotation").bill()
                .plugins("yem.wm.cng.trade.bill.quotation.form.ExpQuotationBillPlugin")
                .data(JSON.parseObject("{'yem_enablediscount': true, 'yem_discountway': 'B', 'yem_discountrate': 0.02, 'yem_amount': 0.0,"
                        + "'yem_discountamt': 0.0, 'yem_fobamount': 0.0, 'yem_exrate': 7.0, 'yem_fobamountbase': 0.0, 'yem_materialentry': ["
                        + "{'yem_qty': 0.0, 'yem_price': 2.5, 'yem_amt': 0.0, 'yem_disamount': 15.0},"
                        + "{'yem_qty': 40.0, 'yem_price': 0.0, 'yem_amt': 0.0, 'yem_disamount': 10.0}]}"))
                .open();
        // Row 0 becomes 300 × 2.5 = 750, and 750 × rate 7 = 5250 in base currency; the header FOB
        // base stays 0 because the FOB amount is still 0.
        h.setValue("yem_qty", new BigDecimal("300"), 0);
        assertAmount("750", h.value("yem_amt", 0));
        assertAmount("5250", h.value("yem_amtbase", 0));
        assertAmount("0", h.value("yem_fobamountbase"));
        h.setValue("yem_fobamount", new BigDecimal("1250"));
        assertAmount("8750", h.value("yem_fobamountbase"));
        h.setValue("yem_price", new BigDecimal("12.5"), 1);
        assertAmount("500", h.value("yem_amt", 1));
        // 汇率变化时表头按FOB金额重算，各行按行金额重算本位币金额
        h.setValue("yem_exrate", new BigDecimal("7.2"));
        assertAmount("9000", h.value("yem_fobamountbase"));
        assertAmount("5400", h.value("yem_amtbase", 0));
        assertAmount("3600", h.value("yem_amtbase", 1));
        h.setValue("yem_discountrate", new BigDecimal("0.03"));
        // With discount way B the expected total, 25, is the sum of the rows' discount amounts 15
        // and 10, and deleting row 0 leaves only 10.
        assertAmount("25", h.value("yem_discountamt"));
        h.deleteRow("yem_materialentry", 0);
        assertAmount("10", h.value("yem_discountamt"));
    }
}
