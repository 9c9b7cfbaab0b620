/*
 * Posts single-window receipt payloads to the CusReceipt web API and checks how declaration 61
 * changes: new status rows, status and date, the exchange rate and the CNY totals. setUp stores
 * the bill in USD with a zero rate, a 2% fee, a freight total of 30, two goods lines and one
 * status row already received, plus a March rate record. The app parameter yem_exchangetype set to
 * "yem" makes the local rate records the rate source. receipt wraps rows for that bill number with
 * a setmeal code, and assertAmount compares by value.
 */
package yem.wm.ca.affairs.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.ca.affairs.CaFixture.api;
import static yem.wm.ca.affairs.CaFixture.first;
import static yem.wm.ca.affairs.CaFixture.put;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubs.host.Settings;
import stubs.host.Store;
import yem.base.common.utils.DateUtil;
import yem.wm.ca.affairs.CaFixture;

/** 报关单状态回写：追加新状态行，结关时取当月汇率重算人民币金额，C/D类型再分摊费用算FOB。 */
public class CusReceiptTest {
    private static final String API = "yem.wm.ca.affairs.webapi.CusReceipt";

    @Before
    public void setUp() {
        CaFixture.reset();
        put("bos_org", "{\"id\": 100, \"number\": \"ORG-SH\", \"name\": \"上海贸易公司\"}");
        put("bos_entitymeta", "{\"id\": 91, \"number\": \"yem_ca_cusdec\", \"bizapp\": \"yem_ca\"}");
        put("bd_currency", "{\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\"}");
        put("bd_currency", "{\"id\": 7, \"number\": \"USD\", \"name\": \"美元\"}");
        // yem_usd 710.5 comes back as the rate 7.105, one hundredth of it.
        put("yem_ca_centralrate", "{\"id\": 52, \"number\": \"2024-03-01\", \"yem_date\": \"2024-03-01\", \"yem_usd\": 710.5}");
        put("yem_ca_cusdec", """
                {"id": 61, "billno": "220120240001", "org": {"_entity": "bos_org", "id": 100},
                 "yem_currencybase": {"_entity": "bd_currency", "id": 7}, "yem_sumdecltotal": 1250.5, "yem_exchangerate": 0.0,
                 "yem_feemarkname": "率", "yem_feecurrbase": {"_entity": "bd_currency", "id": 7}, "yem_feerate": 2.0,
                 "yem_insurmarkname": "", "yem_othermarkname": "总价", "yem_othercubase": {"_entity": "bd_currency", "id": 7}, "yem_otherrate": 30.0,
                 "yem_ca_dyckbgd_shxx": [{"id": 611, "yem_gqty": 100.0, "yem_decltotal": 1000.0}, {"id": 612, "yem_gqty": 20.0, "yem_decltotal": 250.5}],
                 "yem_ca_dyckbgd_bgzt": [{"id": 621, "yem_cusretseqno": "R-0001", "yem_channel": "L"}]}""");
        Settings.appParam("yem_ca", "yem_exchangetype", "yem");
    }

    private static Map<String, Object> receipt(String setmeal, String rows) {
        // responseData holds one entry whose BGDH is the billno of 61, so every call updates that
        // bill.
        return first(api(API, "/CusReceipt", "{\"setmeal\": \"" + setmeal + "\", \"jsion\": {\"responseData\": ["
                + "{\"BGDH\": \"220120240001\", \"rows\": [" + rows + "]}]}}"));
    }

    /**
     * Every row carries the same notice time; iEDate is the date that ends up in yem_fiedatets.
     */
    private static String row(String seq, String channel, String iEDate) {
        return "{\"cusretseqno\": \"" + seq + "\", \"channel\": \"" + channel + "\", \"iEDate\": \"" + iEDate
                + "\", \"noticeDate\": \"2024/03/08 10:05:00\"}";
    }

    private static DynamicObject bill() {
        return Store.get("yem_ca_cusdec", 61L);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 7.105 equals 7.1050, and the message shows both values when
        // they differ.
        assertEquals(expected + " != " + actual, 0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void channelRClosesTheDeclarationAndSetmealCSpreadsTheFeesOverTheGoods() {
        // R-0001 is already on the bill while R-0002 and R-0003 are new. The R channel of R-0003
        // gives the closed status and its date.
        Map<String, Object> r = receipt("C", row("R-0001", "L", "0001/1/1 0:00:00") + ","
                + row("R-0002", "P", "2024/3/7 0:00:00") + "," + row("R-0003", "R", "2024/3/8 0:00:00"));

        assertTrue(String.valueOf(r.get("description")).contains("同步成功，海关编号为"));
        DynamicObject bill = bill();
        assertEquals("结关", bill.getString("yem_cusdecstatusname"));
        assertEquals("10", bill.getString("yem_cusdecstatus"));
        assertEquals("2024-03-08", DateUtil.formatDate(bill.getDate("yem_fiedatets")));
        // the row already received (R-0001) is not added again
        assertEquals(3, bill.getDynamicObjectCollection("yem_ca_dyckbgd_bgzt").size());
        // 7.105 comes from the March record, and 1250.5 × 7.105 = 8884.8025.
        assertAmount("7.105", bill.getBigDecimal("yem_exchangerate"));
        assertAmount("8884.8025", bill.getBigDecimal("yem_sumlocdecltotal"));
        // fee: 1250.5 x 2% x 7.105, freight: 30 x 7.105, shared by each line's share of the total
        assertAmount("177.69605", bill.getBigDecimal("yem_feecurrtotal"));
        assertAmount("213.15", bill.getBigDecimal("yem_othercutotal"));
        DynamicObjectCollection goods = bill.getDynamicObjectCollection("yem_ca_dyckbgd_shxx");
        assertAmount("6792.45", goods.get(0).getBigDecimal("yem_fobamout"));
        assertAmount("1701.51", goods.get(1).getBigDecimal("yem_fobamout"));
        assertAmount("8493.96", bill.getBigDecimal("yem_fobtotal"));
    }

    @Test
    public void withoutChannelRTheLastNewRowGivesTheStatusAndSetmealBLeavesTheGoodsAlone() {
        // With no R row, P on the last new row gives 放行 and the 2024/3/7 date. Setmeal B still
        // recomputes the CNY total but leaves FOB at zero.
        receipt("B", row("R-0002", "C", "2024/3/6 0:00:00") + "," + row("R-0003", "P", "2024/3/7 0:00:00"));

        DynamicObject bill = bill();
        assertEquals("放行", bill.getString("yem_cusdecstatusname"));
        assertEquals("999", bill.getString("yem_cusdecstatus"));
        assertEquals("2024-03-07", DateUtil.formatDate(bill.getDate("yem_fiedatets")));
        assertAmount("8884.8025", bill.getBigDecimal("yem_sumlocdecltotal"));
        assertAmount("0", bill.getDynamicObjectCollection("yem_ca_dyckbgd_shxx").get(0).getBigDecimal("yem_fobamout"));
    }

    @Test
    public void datesUpToTheEndOf2021TakeTheRatesOfJanuary2022() {
        // A 2021-12-01 record exists, yet a December 2021 date takes 636.0 from 2022-01-04, which
        // is 6.36.
        put("yem_ca_centralrate", "{\"id\": 53, \"number\": \"2021-12-01\", \"yem_date\": \"2021-12-01\", \"yem_usd\": 637.0}");
        put("yem_ca_centralrate", "{\"id\": 54, \"number\": \"2022-01-04\", \"yem_date\": \"2022-01-04\", \"yem_usd\": 636.0}");

        receipt("B", row("R-0002", "R", "2021/12/20 0:00:00"));

        assertEquals("2021-12-20", DateUtil.formatDate(bill().getDate("yem_fiedatets")));
        assertAmount("6.36", bill().getBigDecimal("yem_exchangerate"));
    }

    @Test
    public void withoutTheLocalRateSourceTheErpRateTableIsUsed() {
        // Clearing settings drops yem_exchangetype, so the rate comes from the ERP table named by
        // yem_exratetable. The USD (7) to CNY (1) row of ERT-01 gives 7.1, and 1250.5 × 7.1 =
        // 8878.55.
        Settings.clear();
        Map<String, Object> table = new LinkedHashMap<>();
        table.put("number", "ERT-01");
        Settings.appParam("yem_ca", "yem_exratetable", table);
        put("bd_exratetable", "{\"id\": 5, \"number\": \"ERT-01\", \"name\": \"基准汇率表\"}");
        put("bd_exrate_tree", "{\"id\": 501, \"exctable\": 5, \"orgcur\": 7, \"cur\": 1, \"effectdate\": \"2024-03-01\", \"excval\": 7.1}");

        receipt("B", row("R-0002", "R", "2024/3/8 0:00:00"));

        assertAmount("7.1", bill().getBigDecimal("yem_exchangerate"));
        assertAmount("8878.55", bill().getBigDecimal("yem_sumlocdecltotal"));
    }

    @Test
    public void anUnknownDeclarationNumberIsReported() {
        // No bill has number 999, and the description names it.
        Map<String, Object> r = first(api(API, "/CusReceipt",
                "{\"setmeal\": \"B\", \"jsion\": {\"responseData\": [{\"BGDH\": \"999\", \"rows\": []}]}}"));

        assertTrue(String.valueOf(r.get("description")).contains("ERP未获取到海关编号为:【999】的单一窗口报关单！"));
    }
}
