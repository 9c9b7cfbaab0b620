/*
 * Tests the bill-template amount logic. Setup stores org 1, currency CNY (price precision 4,
 * amount precision 2), rate table 81 and an accounting system linking them. Opening a bill with
 * the form and entry plugins fills the target currency and rate table from that system. Entering
 * qty and a tax-inclusive price derives price, amounts, tax and local-currency amounts. The
 * switches for tax and amount entry trigger a recompute and swap which entry fields are editable.
 * The push tests convert a sales order with BillAmountConvertPlugin and check that the target
 * bill's lines and head totals are recomputed.
 */
package yem.wm.wmtpl;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 单据模板金额：核算体系带币别汇率表，含税单价录入算金额税额和本位币，开关切换重算并控制可编辑，下推后目标单重算。 */
public class AmountsTest {
    private static final String BILL = "yem_cnb_expcontract";

    @Before
    public void setUp() {
        // All four static registries are cleared so no data, metadata, operations or conversion
        // rules carry over between tests.
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        Convert.clear();
        put("bos_org", "{\"id\": 1}");
        put("bd_currency", "{\"id\": 1, \"number\": \"CNY\", \"priceprecision\": 4, \"amtprecision\": 2}");
        put("bd_exratetable", "{\"id\": 81}");
        // Accounting system 91 ties org 1 to currency CNY and rate table 81, which the form puts
        // into yem_tocurr and yem_exratetable.
        put("bd_accountingsys_base", "{\"id\": 91, \"baseacctorg\": {\"_entity\": \"bos_org\", \"id\": 1}, \"basecurrrency\": {\"_entity\": \"bd_currency\", \"id\": 1},"
                + " \"exratetable\": {\"_entity\": \"bd_exratetable\", \"id\": 81}}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open() {
        // New bill: tax-inclusive, price-entry mode (yem_inputamount false), rate 1.0, and one
        // zeroed line at 13% tax.
        DynamicObject data = Data.fromJson(BILL, JSON.parseObject("{\"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_istax\": true,"
                + " \"yem_inputamount\": false, \"yem_exrate\": 1.0, \"yem_materialentry\": [{\"yem_qty\": 0.0, \"yem_price\": 0.0, \"yem_pricetax\": 0.0,"
                + " \"yem_taxratevalue\": 13.0, \"yem_amt\": 0.0, \"yem_amttax\": 0.0, \"yem_taxrateamt\": 0.0}]}"));
        Store.fillRefs(data);
        // fields declares the head currency and rate-table fields and the entry's local-currency
        // fields the plugins write.
        return new FormHost(BILL).bill()
                .plugins("yem.wm.wmtpl.billtpl.form.BillTplFIBillPlugin", "yem.wm.wmtpl.billtpl.form.BillTplEntryBillPlugin")
                .fields(null, "yem_fromcurr", "yem_tocurr", "yem_exratetable")
                .fields("yem_materialentry", "yem_amtbase", "yem_amttaxbase", "yem_taxrateamtbase").data(data).open();
    }

    /**
     * Strips trailing zeros so values stored at precision, for example 10.0000, compare as "10".
     */
    private static void eq(String expected, Object actual) {
        assertEquals(expected, ((BigDecimal) actual).stripTrailingZeros().toPlainString());
    }

    @Test
    public void taxInclusivePriceGivesAmountsTaxAndLocalAmounts() {
        FormHost h = open();
        assertEquals("CNY", ((DynamicObject) h.value("yem_tocurr")).getString("number"));
        assertEquals(81L, ((DynamicObject) h.value("yem_exratetable")).getLong("id"));
        h.setValue("yem_qty", new BigDecimal("10"), 0);
        h.setValue("yem_pricetax", new BigDecimal("11.3"), 0);
        // Tax-inclusive price 11.3 at 13% gives 11.3 / 1.13 = 10. With qty 10 that means 113 with
        // tax, 100 without, and 13 tax.
        eq("10", h.value("yem_price", 0));
        eq("113", h.value("yem_amttax", 0));
        eq("100", h.value("yem_amt", 0));
        eq("13", h.value("yem_taxrateamt", 0));
        // At rate 0.14: 113 × 0.14 = 15.82 and 13 × 0.14 = 1.82.
        h.setValue("yem_exrate", new BigDecimal("0.14"));
        eq("15.82", h.value("yem_amttaxbase", 0));
        eq("1.82", h.value("yem_taxrateamtbase", 0));
    }

    @Test
    public void theSwitchesRecomputeAndUnlockTheEnteredField() {
        FormHost h = open();
        h.setValue("yem_qty", new BigDecimal("10"), 0);
        h.setValue("yem_pricetax", new BigDecimal("11.3"), 0);
        // After tax is switched off, the tax-inclusive amount still reads 113.
        h.setValue("yem_istax", false);
        eq("113", h.value("yem_amttax", 0));
        // In amount-entry mode, entering amt 200 at 13% gives 200 × 1.13 = 226 with tax and a
        // price of 200 / 10 = 20.
        h.setValue("yem_inputamount", true);
        h.setValue("yem_amt", new BigDecimal("200"), 0);
        eq("226", h.value("yem_amttax", 0));
        eq("20", h.value("yem_price", 0));
        // The last five view calls lock the price and tax-inclusive fields and unlock amt and the
        // tax amount on row 0, the fields entered in this mode.
        assertEquals(List.of("setEnable false row 0 [yem_pricetax]", "setEnable false row 0 [yem_amttax]", "setEnable false row 0 [yem_price]",
                "setEnable true row 0 [yem_amt]", "setEnable true row 0 [yem_taxrateamt]"), h.log().subList(h.log().size() - 5, h.log().size()));
    }

    /**
     * Stores sales order 3001 at rate 7.1 in the given mode and maps the switches, rate and line
     * fields one-to-one. It then pushes the order to a contract bill and returns the first target.
     */
    private static DynamicObject push(String row, boolean inputAmt) {
        put("yem_cnb_salorder", "{\"id\": 3001, \"yem_istax\": true, \"yem_inputamount\": " + inputAmt + ", \"yem_exrate\": 7.1,"
                + " \"yem_materialentry\": [" + row + "]}");
        Convert.Rule r = Convert.register("yem_cnb_salorder", BILL).entry("yem_materialentry", "yem_materialentry")
                .plugins("yem.wm.wmtpl.billtpl.convert.BillAmountConvertPlugin");
        for (String f : new String[] {"yem_istax", "yem_inputamount", "yem_exrate"}) {
            r.map(f, f);
        }
        for (String f : new String[] {"yem_qty", "yem_price", "yem_pricetax", "yem_taxratevalue", "yem_amt", "yem_amttax"}) {
            r.map("yem_materialentry." + f, "yem_materialentry." + f);
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("yem_cnb_salorder");
        args.setTargetEntityNumber(BILL);
        args.setSelectedRows(List.of(new ListSelectedRow(3001L)));
        return Convert.push(args).getTargetDataObjects().get(0);
    }

    @Test
    public void pushedTaxInclusiveAmountsAreKeptAndTheRestRecomputed() {
        // Amount mode keeps 113 with tax. At qty 2 and 13%: amt 100, tax-inclusive price 56.5,
        // head total 113, local 113 × 7.1 = 802.3, tax 13.
        DynamicObject t = push("{\"yem_qty\": 2.0, \"yem_taxratevalue\": 13.0, \"yem_amttax\": 113.0, \"yem_amt\": 0.0, \"yem_price\": 0.0, \"yem_pricetax\": 0.0}", true);
        DynamicObject row = t.getDynamicObjectCollection("yem_materialentry").get(0);
        eq("113", row.get("yem_amttax"));
        eq("100", row.get("yem_amt"));
        eq("56.5", row.get("yem_pricetax"));
        eq("113", t.get("yem_amounttax"));
        eq("802.3", t.get("yem_amounttaxbase"));
        eq("13", t.get("yem_taxrateamount"));
    }

    @Test
    public void pushedPricesGiveBothAmounts() {
        // Price mode at 9%: 10.9 / 1.09 = 10, then 4 × 10.9 = 43.6 with tax and 40 without. The
        // head amount is 40 and the local amount is 40 × 7.1 = 284.
        DynamicObject t = push("{\"yem_qty\": 4.0, \"yem_taxratevalue\": 9.0, \"yem_pricetax\": 10.9, \"yem_amttax\": 0.0, \"yem_amt\": 0.0, \"yem_price\": 0.0}", false);
        DynamicObject row = t.getDynamicObjectCollection("yem_materialentry").get(0);
        eq("10", row.get("yem_price"));
        eq("43.6", row.get("yem_amttax"));
        eq("40", row.get("yem_amt"));
        eq("40", t.get("yem_amount"));
        eq("284", t.get("yem_amountbase"));
    }
}
