/*
 * Tests the contract payment-plan form plugin and the plan-check operation on a sale contract of
 * amount 1000 opened with one plan row. The yem_prorata flag chooses whether a new row defaults to
 * the remaining rate or to the remaining amount. The one operation class is registered for both
 * submit and save, and the last test expects only submit to check the totals.
 */
package yem.wm.cn.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 合同收付款计划：新行默认剩余比例/金额，提交校验比例合计100、金额合计等于合同总额。 */
public class PaymentPlanTest {
    private static final String BILL = "yem_cn_salecontract";
    private static final String OP = "yem.wm.cn.common.module.contracttpl.opplugin.op.PayEntrySubmitOp";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Operations.register(BILL, "submit", OP);
        Operations.register(BILL, "save", OP);
    }

    /**
     * The plan flag and the JSON of the first plan row are the only inputs that vary between
     * tests.
     */
    private static FormHost contract(boolean prorata, String firstRow) {
        return new FormHost(BILL).bill().plugins("yem.wm.cn.common.module.contracttpl.form.PayEntryBillPlugin")
                .data("{\"billno\": \"HT-001\", \"yem_prorata\": " + prorata + ", \"yem_amount\": 1000.0,"
                        + " \"yem_cng_paycollplan\": [" + firstRow + "]}").open();
    }

    private static BigDecimal dec(FormHost h, String key, int row) {
        return (BigDecimal) h.value(key, row);
    }

    @Test
    public void planByRateDefaultsTheRestAndSubmitsWhenItAddsUpToTheContract() {
        FormHost h = contract(true, "{\"yem_raprate\": 0.0, \"yem_rapamt\": 0.0}");
        // A zero first-row rate is expected to open as 100 in rate mode.
        assertEquals(0, new BigDecimal(100).compareTo(dec(h, "yem_raprate", 0)));
        h.setValue("yem_raprate", new BigDecimal(30), 0);
        h.setValue("yem_rapamt", new BigDecimal(300), 0);
        h.addRow("yem_cng_paycollplan");
        // The new row defaults to the rest of the rate: 100 − 30 = 70.
        assertEquals(0, new BigDecimal(70).compareTo(dec(h, "yem_raprate", 1)));
        h.setValue("yem_rapamt", new BigDecimal(700), 1);

        OperationResult r = h.invokeOperation("submit");
        assertTrue(r.getMessage(), r.isSuccess());
        // A successful submit moves billstatus to B.
        assertEquals("B", h.data().getString("billstatus"));
    }

    @Test
    public void planByAmountDefaultsTheRemainingAmountOnlyWhileSomeIsLeft() {
        FormHost h = contract(false, "{\"yem_raprate\": 0.0, \"yem_rapamt\": 400.0}");
        h.addRow("yem_cng_paycollplan");
        // In amount mode the new row defaults to 1000 − 400 = 600.
        assertEquals(0, new BigDecimal(600).compareTo(dec(h, "yem_rapamt", 1)));
        h.addRow("yem_cng_paycollplan");
        // Nothing is left after 400 + 600, so the third row stays at zero.
        assertEquals(0, BigDecimal.ZERO.compareTo(dec(h, "yem_rapamt", 2)));
    }

    @Test
    public void submitRefusesRatesNot100AndAmountsNotTheContractTotalButSaveDoesNotCheck() {
        FormHost h = contract(true, "{\"yem_raprate\": 0.0, \"yem_rapamt\": 0.0}");
        h.setValue("yem_raprate", new BigDecimal(60), 0);
        h.setValue("yem_rapamt", new BigDecimal(500), 0);

        OperationResult r = h.invokeOperation("submit");
        assertFalse(r.isSuccess());
        // Both failures come back joined by "; ": rates total 60, not 100, and amounts total 500,
        // not 1000.
        assertEquals("{yem_cng_paycollplan}百分比之和必须为100; {yem_cng_paycollplan}收付款金额合计不等于合同总金额，请检查。", r.getMessage());
        assertTrue(h.invokeOperation("save").isSuccess());
    }
}
