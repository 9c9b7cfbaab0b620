/*
 * Pushes a customs declaration to an invoice through the stub conversion host with the convert
 * plugin attached, and checks the RMB figures on each invoice line. The fees are split by each
 * line's rounded share of the declared total and subtracted from the line total times the exchange
 * rate. Tax, net amount and unit prices then follow from that result. A zero header total shares
 * no fees, and a negative result leaves a zero net amount.
 */
package yem.wm.conmmon.bill.cusdec.convert;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.Store;

/** 报关单下推发票：按金额占比分摊费用后算折合人民币价税合计、税额、不含税金额与单价。 */
public class CacusdecToInvoicingConvertTest {

    @Before
    public void setUp() {
        Store.clear();
        Convert.clear();
        // map names the invoice field first and the declaration field second. Goods rows become
        // invoice lines carrying quantity, declared total and tax rate.
        Convert.register("yem_ca_cusdec", "yem_ca_invoicing")
                .map("yem_rate", "yem_exchangerate").map("yem_totalamount_s", "yem_sumdecltotal")
                .map("yem_feecurrtotal", "yem_feecurrtotal").map("yem_insurcurtotal", "yem_insurcurtotal").map("yem_othercutotal", "yem_othercutotal")
                .entry("yem_ca_dyckbgd_shxx", "yem_invoicing_entry")
                .map("yem_invoicing_entry.yem_qty1", "yem_ca_dyckbgd_shxx.yem_gqty")
                .map("yem_invoicing_entry.yem_totalamount", "yem_ca_dyckbgd_shxx.yem_decltotal")
                .map("yem_invoicing_entry.yem_e_taxrate", "yem_ca_dyckbgd_shxx.yem_taxrate")
                .plugins("yem.wm.conmmon.bill.cusdec.convert.CacusdecToInvoicingConvert");
    }

    /** Pushes a declaration with these goods rows; returns the invoice lines. */
    private static List<DynamicObject> push(String total, String fees, String goods) {
        // The fees are yem_feecurrtotal plus zero insurance plus 213.15 other; the exchange rate
        // is 7.105 and the declaration id is 61.
        Store.put(Data.fromJson("yem_ca_cusdec", JSON.parseObject("{\"id\": 61, \"yem_exchangerate\": 7.105, \"yem_sumdecltotal\": " + total
                + ", \"yem_feecurrtotal\": " + fees + ", \"yem_insurcurtotal\": 0.0, \"yem_othercutotal\": 213.15, \"yem_ca_dyckbgd_shxx\": " + goods + "}")));
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("yem_ca_cusdec");
        args.setTargetEntityNumber("yem_ca_invoicing");
        args.setSelectedRows(List.of(new ListSelectedRow(61L)));
        ConvertOperationResult r = Convert.push(args);
        // Only the first target bill is read.
        return r.getTargetDataObjects().get(0).getDynamicObjectCollection("yem_invoicing_entry");
    }

    private static void assertAmount(String expected, DynamicObject line, String field) {
        BigDecimal actual = line.getBigDecimal(field);
        // The message names the field and its actual value; compareTo ignores scale.
        assertEquals(field + " " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void eachLineTakesItsShareOfTheFeesThenTaxNetAndUnitPrices() {
        // Fees add to 177.7 + 213.15 = 390.85. The second line's total is 250.5 x 7.105 - 78.17 =
        // 1701.6325.
        List<DynamicObject> lines = push("1250.5", "177.7", "[{\"yem_gqty\": 100.0, \"yem_decltotal\": 1000.0, \"yem_taxrate\": 0.13},"
                + "{\"yem_gqty\": 20.0, \"yem_decltotal\": 250.5, \"yem_taxrate\": 0.13}]");

        // share 1000 / 1250.5 = 0.80 of fees 390.85 = 312.68; 1000 x 7.105 - 312.68
        assertAmount("6792.32", lines.get(0), "yem_totalamountloc");
        // 6792.32 / 1.13 = 6010.90, x 0.13
        assertAmount("781.417", lines.get(0), "yem_taxamountloc");
        // 6010.903 x 0.13 = 781.41739, kept to three places. Prices divide by quantity 100:
        // 6792.32 gives 67.92 and 6010.903 gives 60.11.
        assertAmount("6010.903", lines.get(0), "yem_amountnotaxloc");
        assertAmount("67.92", lines.get(0), "yem_priceloc");
        assertAmount("60.11", lines.get(0), "yem_price_notaxloc");
        // share 0.20 of 390.85 = 78.17
        assertAmount("1701.6325", lines.get(1), "yem_totalamountloc");
    }

    @Test
    public void aZeroHeaderTotalSharesNoFeesAndZeroQuantityOrRateGiveZeros() {
        List<DynamicObject> lines = push("0.0", "177.7", "[{\"yem_gqty\": 0.0, \"yem_decltotal\": 10.0, \"yem_taxrate\": 0.0}]");

        // A zero header total shares no fees: 10 x 7.105 = 71.05. A zero rate leaves tax 0 and net
        // equal to the total, and zero quantity gives zero prices.
        assertAmount("71.05", lines.get(0), "yem_totalamountloc");
        assertAmount("0", lines.get(0), "yem_taxamountloc");
        assertAmount("71.05", lines.get(0), "yem_amountnotaxloc");
        assertAmount("0", lines.get(0), "yem_priceloc");
        assertAmount("0", lines.get(0), "yem_price_notaxloc");
    }

    @Test
    public void feesLargerThanTheLineLeaveNoNetAmount() {
        // Fees are 9000 + 213.15 = 9213.15, and 0.80 of that is 7370.52, more than the 7105 line
        // total.
        List<DynamicObject> lines = push("1250.5", "9000.0", "[{\"yem_gqty\": 1.0, \"yem_decltotal\": 1000.0, \"yem_taxrate\": 0.13}]");

        // 7105 - 0.80 x 9213.15 is below zero: no tax base, net 0
        assertAmount("-265.52", lines.get(0), "yem_totalamountloc");
        // The total may go negative, but the net amount stops at zero.
        assertAmount("0", lines.get(0), "yem_amountnotaxloc");
    }
}
