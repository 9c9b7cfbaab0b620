/*
 * Runs the CusbuscreditinfoRptQuery report query over seeded credit applications and compares its
 * rows, flattened to text, with the expected totals. Only audited applications whose validity
 * covers today are summed. They are grouped by trader type, trader and limit currency, with
 * remaining equal to limit minus used. A trader whose own status is not C gets a null name.
 */
package yem.wm.cr.trade.common.bill.report;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stubs.host.Data;
import stubs.host.ReportHost;
import stubs.host.Store;

/** 客商额度使用情况报表：有效的已审核授信按客商类型、客商、授信币别汇总。 */
public class CusbuscreditinfoRptQueryTest {

    @Before
    public void setUp() {
        Store.clear();
        // Customer 102 has status B, which the second test uses for the null name.
        put("bd_customer", "{'id': 101, 'name': '华东贸易', 'status': 'C'}");
        put("bd_customer", "{'id': 102, 'name': '华南实业', 'status': 'B'}");
        put("bd_supplier", "{'id': 201, 'name': '宁波供应', 'status': 'C'}");
        // Two audited applications with a USD limit (currency 2) both cover customer 101, so its
        // limits and used amounts add up across applications.
        apply(501, "C", "2025-01-01", "2099-12-31", 2, "{'yem_cusorsupn_n': 'bd_customer', 'yem_tradername_n': {'_entity': 'bd_customer', 'id': 101}, 'yem_individuallimit': 10000.0, 'yem_quotaused': 4900.0},"
                + "{'yem_cusorsupn_n': 'bd_supplier', 'yem_tradername_n': {'_entity': 'bd_supplier', 'id': 201}, 'yem_individuallimit': 3000.0, 'yem_quotaused': 500.0}");
        apply(502, "C", "2025-06-01", "2099-05-31", 2, "{'yem_cusorsupn_n': 'bd_customer', 'yem_tradername_n': {'_entity': 'bd_customer', 'id': 101}, 'yem_individuallimit': 2000.0, 'yem_quotaused': 100.0}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Stores an application with the given status, validity range and limit currency; traders is
     * the raw JSON of its trader rows.
     */
    private static void apply(long id, String status, String from, String to, long currency, String traders) {
        put("yem_cr_creditapplyfor", "{'id': " + id + ", 'billstatus': '" + status + "', 'yem_termofvalidity_s': '" + from + "', 'yem_termofvalidity_e': '" + to
                + "', 'yem_limitcurrency': {'_entity': 'bd_currency', 'id': " + currency + "}, 'yem_cr_caf_traderinfor': [" + traders + "]}");
    }

    /**
     * Opens the report, runs the search, and joins each row's type, name, currency id, limit, used
     * and remaining with pipes, so one equals check compares the whole result, including row
     * order.
     */
    private static List<String> search() {
        ReportHost host = new ReportHost("yem_cr_cusbuscreditinfo").listPlugin(CusbuscreditinfoRptQuery.class.getName()).open();
        host.search();
        List<String> lines = new ArrayList<>();
        for (Map<String, Object> r : host.rows()) {
            lines.add(r.get("yem_cusbustype") + "|" + r.get("yem_cusbusname") + "|" + r.get("yem_limitcurrency") + "|" + ReportHost.format(r.get("yem_individuallimit"))
                    + "|" + ReportHost.format(r.get("yem_sumusagelimits")) + "|" + ReportHost.format(r.get("yem_remainamount")));
        }
        return lines;
    }

    @Test
    public void sumsLimitUsedAndRemainingPerTraderAndCurrency() {
        // The same customer with a CNY limit (currency 1) forms its own group instead of merging
        // into the USD one.
        apply(503, "C", "2025-01-01", "2099-12-31", 1, "{'yem_cusorsupn_n': 'bd_customer', 'yem_tradername_n': {'_entity': 'bd_customer', 'id': 101}, 'yem_individuallimit': 20000.0, 'yem_quotaused': 2000.0}");
        // Customer 101 in USD has 10000 + 2000 = 12000 limit and 4900 + 100 = 5000 used, leaving
        // 7000; the supplier has 3000 − 500 = 2500; the CNY group has 20000 − 2000 = 18000.
        assertEquals(List.of("bd_customer|华东贸易|2|12000|5000|7000", "bd_supplier|宁波供应|2|3000|500|2500", "bd_customer|华东贸易|1|20000|2000|18000"), search());
    }

    @Test
    public void onlyAuditedApplicationsValidTodayCountAndUnauditedTradersHaveNoName() {
        // Application 504 is only submitted and 505's validity has already ended, so neither
        // changes customer 101's totals.
        apply(504, "B", "2025-01-01", "2099-12-31", 2, "{'yem_cusorsupn_n': 'bd_customer', 'yem_tradername_n': {'_entity': 'bd_customer', 'id': 101}, 'yem_individuallimit': 900.0, 'yem_quotaused': 0.0}");
        apply(505, "C", "2024-01-01", "2024-12-31", 2, "{'yem_cusorsupn_n': 'bd_customer', 'yem_tradername_n': {'_entity': 'bd_customer', 'id': 101}, 'yem_individuallimit': 800.0, 'yem_quotaused': 300.0}");
        apply(506, "C", "2025-01-01", "2099-12-31", 2, "{'yem_cusorsupn_n': 'bd_customer', 'yem_tradername_n': {'_entity': 'bd_customer', 'id': 102}, 'yem_individuallimit': 500.0, 'yem_quotaused': 50.0}");
        // Application 506 still counts for customer 102, giving 500 − 50 = 450, but the name is
        // null because that customer is not audited.
        assertEquals(List.of("bd_customer|华东贸易|2|12000|5000|7000", "bd_supplier|宁波供应|2|3000|500|2500", "bd_customer|null|2|500|50|450"), search());
    }
}
