/*
 * Runs the TestkeshangsxOp plugin for submit and unsubmit of the credit test bill and checks how
 * it books credit against the customer's audited credit application. Submit converts the bill
 * amount into the application's limit currency using the latest effective rate, and refuses the
 * bill when the amount exceeds what is left of the trader's limit. Otherwise it adds the amount to
 * that trader row's used quota and appends a type A row to yem_cr_merchantcrtables. Unsubmit
 * subtracts the same amount and appends a type B row. The yem_cr_merchantcrdisp configuration
 * seeded in setUp maps bill fields onto ledger fields, and a missing rate or configuration makes
 * submit throw.
 */
package yem.wm.cr.trade.common.bill.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;

/** 客商授信测试单：提交占用授信额度，撤销释放额度。 */
public class TestkeshangsxOpTest {
    private static final String BILL = "yem_cr_testkeshangsx";
    /**
     * The plugin is registered by class name for both operations, so one plugin handles submit and
     * unsubmit.
     */
    private static final String OP = "yem.wm.cr.trade.common.bill.op.TestkeshangsxOp";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Operations.register(BILL, "submit", OP);
        Operations.register(BILL, "unsubmit", OP);
        put("bd_currency", "{'id': 1, 'number': 'CNY', 'name': '人民币'}");
        put("bd_currency", "{'id': 2, 'number': 'USD', 'name': '美元'}");
        put("bd_exratetable", "{'id': 1, 'number': 'ERT-01'}");
        // Rate rows: CNY to USD at 0.15 from an earlier date and at 0.14 from a later one, plus
        // USD to CNY at 7.0. The tests expect the later 0.14 to win, and the reverse rate to give
        // the CNY equivalents.
        rate(11, 1, 2, "2025-01-01", "0.15", "6.6667");
        rate(12, 1, 2, "2026-01-01", "0.14", "7.0");
        rate(13, 2, 1, "2026-01-01", "7.0", "0.14");
        // Customer 101, with status C, is the trader on both the bill and the application.
        put("bd_customer", "{'id': 101, 'number': 'C001', 'name': '华东贸易', 'status': 'C'}");
        put("bos_entityobject", "{'id': '" + BILL + "', 'number': '" + BILL + "'}");
        // Audited configuration for this bill type, mapping the bill number, business date and
        // currency onto the ledger's fields.
        put("yem_cr_merchantcrdisp", "{'id': 601, 'billstatus': 'C', 'yem_billtype': {'_entity': 'bos_entityobject', 'id': '" + BILL + "'},"
                + "'yem_cr_ysxx': [{'yem_creditfieldlogo': 'yem_billname', 'yem_billfieldlogo': 'billno'},"
                + "{'yem_creditfieldlogo': 'yem_bizdate', 'yem_billfieldlogo': 'yem_bizdate'},"
                + "{'yem_creditfieldlogo': 'yem_businesscurrency', 'yem_billfieldlogo': 'yem_ywcurrency'}]}");
        // Audited application whose validity covers the bill's date, with limit currency USD (id
        // 2) and one row for customer 101: limit 10000, nothing used.
        put("yem_cr_creditapplyfor", "{'id': 501, 'billstatus': 'C', 'yem_termofvalidity_s': '2025-01-01', 'yem_termofvalidity_e': '2099-12-31',"
                + "'yem_limitcurrency': {'_entity': 'bd_currency', 'id': 2}, 'yem_cr_caf_traderinfor': [{'seq': 1, 'yem_cusorsupn_n': 'bd_customer',"
                + "'yem_tradername_n': {'_entity': 'bd_customer', 'id': 101}, 'yem_individuallimit': 10000.0, 'yem_quotaused': 0.0}]}");
        // Saved bill 701 for 35000 CNY, used by most tests.
        bill(701, "35000.0");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Stores one rate row from currency from to currency to, effective from date, with excval as
     * the direct rate and indirect as its reverse.
     */
    private static void rate(long id, long from, long to, String date, String excval, String indirect) {
        put("bd_exrate_tree", "{'id': " + id + ", 'exctable': {'_entity': 'bd_exratetable', 'id': 1}, 'orgcur': {'_entity': 'bd_currency', 'id': " + from
                + "}, 'cur': {'_entity': 'bd_currency', 'id': " + to + "}, 'effectdate': '" + date + "', 'excval': " + excval + ", 'indirectexrate': " + indirect + "}");
    }

    private static void bill(long id, String amount) {
        bill(id, amount, "A");
    }

    /**
     * Bill of customer 101 in CNY (id 1) with the given amount and status; its bill number is TS-
     * plus the id, and the ledger row later carries it.
     */
    private static void bill(long id, String amount, String status) {
        put(BILL, "{'id': " + id + ", 'billno': 'TS-" + id + "', 'billstatus': '" + status + "', 'yem_bizdate': '2026-12-01', 'yem_customer': {'_entity': 'bd_customer', 'id': 101},"
                + "'yem_ywcurrency': {'_entity': 'bd_currency', 'id': 1}, 'yem_ywamount': " + amount + "}");
    }

    /**
     * Reads the bill back from the store, so the operation sees whatever the test stored last.
     */
    private static OperationResult run(String op, long id) {
        return Operations.execute(op, BILL, new DynamicObject[] {Store.get(BILL, id)}, OperateOption.create());
    }

    /**
     * Used quota of application 501's first trader row, re-read from the store each time so it
     * reflects what the plugin saved.
     */
    private static BigDecimal used() {
        return Store.get("yem_cr_creditapplyfor", 501L).getDynamicObjectCollection("yem_cr_caf_traderinfor").get(0).getBigDecimal("yem_quotaused");
    }

    /**
     * compareTo ignores scale, so 4900 matches 4900.00 or 4900.0000.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    @Test
    public void submitConsumesCreditAndUnsubmitReleasesIt() {
        assertTrue(run("submit", 701).isSuccess());
        // 35000 CNY × 0.14（最新汇率）= 4900 USD
        assertAmount("4900", used());
        // Exactly one ledger row exists after a single submit.
        List<DynamicObject> ledger = Store.rows("yem_cr_merchantcrtables");
        assertEquals(1, ledger.size());
        DynamicObject a = ledger.get(0);
        assertEquals("A", a.getString("yem_consumetype"));
        assertEquals("TS-701", a.getString("yem_billname"));
        assertAmount("4900", a.getBigDecimal("yem_merchantamount"));
        // The CNY equivalent is the USD amount times the USD-to-CNY rate: 4900 × 7.0 = 34300, not
        // the bill's own 35000.
        assertAmount("34300", a.getBigDecimal("yem_rmbamount"));

        // Unsubmit returns the quota to 0 and appends a second, type B ledger row rather than
        // removing the first.
        assertTrue(run("unsubmit", 701).isSuccess());
        assertAmount("0", used());
        assertEquals("B", Store.rows("yem_cr_merchantcrtables").get(1).getString("yem_consumetype"));
    }

    @Test
    public void unsubmitReleasesOnlyTheBillsParty() {
        // Replaces application 501 with one that also has a row for customer 102 with 3000 used,
        // to check that unsubmit touches only the bill's customer.
        put("yem_cr_creditapplyfor", "{'id': 501, 'billstatus': 'C', 'yem_termofvalidity_s': '2025-01-01', 'yem_termofvalidity_e': '2099-12-31',"
                + "'yem_limitcurrency': {'_entity': 'bd_currency', 'id': 2}, 'yem_cr_caf_traderinfor': [{'seq': 1, 'yem_cusorsupn_n': 'bd_customer',"
                + "'yem_tradername_n': {'_entity': 'bd_customer', 'id': 101}, 'yem_individuallimit': 10000.0, 'yem_quotaused': 0.0},"
                + "{'seq': 2, 'yem_cusorsupn_n': 'bd_customer', 'yem_tradername_n': {'_entity': 'bd_customer', 'id': 102},"
                + "'yem_individuallimit': 10000.0, 'yem_quotaused': 3000.0}]}");
        assertTrue(run("submit", 701).isSuccess());
        assertTrue(run("unsubmit", 701).isSuccess());
        assertAmount("0", used());
        // 另一客户的已用额度不变
        assertAmount("3000", Store.get("yem_cr_creditapplyfor", 501L).getDynamicObjectCollection("yem_cr_caf_traderinfor").get(1).getBigDecimal("yem_quotaused"));
    }

    @Test
    public void submitOverTheRemainingLimitIsRefusedAndConsumesNothing() {
        // 70000.01 CNY is one cent above the 70000 CNY that the remaining 10000 USD is worth at
        // 7.0.
        bill(702, "70000.01");
        try {
            // The refusal is thrown as a KDBizException rather than reported in the result, so
            // fail marks a missing exception.
            run("submit", 702);
            fail();
        } catch (KDBizException e) {
            // (10000 - 0) USD × 7.0 = 70000 CNY 可占用
            assertEquals("剩余可占用额度:70000.00,额度不足！", e.getMessage());
        }
        // After the refusal nothing has changed: quota, bill status and ledger are as before.
        assertAmount("0", used());
        assertEquals("A", Store.get(BILL, 702L).getString("billstatus"));
        assertTrue(Store.rows("yem_cr_merchantcrtables").isEmpty());
    }

    @Test
    public void submitWithoutRateOrMappingFails() {
        // Deleting both CNY-to-USD rows leaves only the USD-to-CNY row, which is not used for this
        // direction, so no rate is found.
        Store.delete("bd_exrate_tree", 11L);
        Store.delete("bd_exrate_tree", 12L);
        try {
            run("submit", 701);
            fail();
        } catch (KDBizException e) {
            assertEquals("授信过程中未找到相应汇率，请联系管理员！", e.getMessage());
        }
        // setUp is called again to restore the rates and registrations before the second case.
        setUp();
        // Without the mapping configuration, submit fails with its own message.
        Store.delete("yem_cr_merchantcrdisp", 601L);
        try {
            run("submit", 701);
            fail();
        } catch (KDBizException e) {
            assertEquals("未找到客商授信配置，请联系管理员！", e.getMessage());
        }
    }

    @Test
    public void unsubmitWithoutLedgerRowReleasesFromTheActiveApplication() {
        // Application with 6000 already used, for a bill that is already submitted (B) but has no
        // ledger row of its own.
        put("yem_cr_creditapplyfor", "{'id': 501, 'billstatus': 'C', 'yem_termofvalidity_s': '2025-01-01', 'yem_termofvalidity_e': '2099-12-31',"
                + "'yem_limitcurrency': {'_entity': 'bd_currency', 'id': 2}, 'yem_cr_caf_traderinfor': [{'seq': 1, 'yem_cusorsupn_n': 'bd_customer',"
                + "'yem_tradername_n': {'_entity': 'bd_customer', 'id': 101}, 'yem_individuallimit': 10000.0, 'yem_quotaused': 6000.0}]}");
        bill(701, "35000.0", "B");
        // With no ledger row to follow, unsubmit still subtracts the converted 4900 from the
        // active application (6000 − 4900 = 1100), and its type B row points at application 501.
        assertTrue(run("unsubmit", 701).isSuccess());
        assertAmount("1100", used());
        DynamicObject b = Store.rows("yem_cr_merchantcrtables").get(0);
        assertEquals("B", b.getString("yem_consumetype"));
        assertEquals(501L, b.getLong("yem_merchantcrapp"));
    }
}
