/*
 * Tests pulling customs base data from a CA server over HTTP. Clicking the list toolbar item
 * `yem_gxsj` pulls a whole table page by page, adding new rows and updating rows it already knows
 * by remote id; for rates it keeps one record per day. Clicking the form toolbar item refreshes
 * only the open record. `setUp` starts a `CaServer` with one login, 1001 unit rows and four rate
 * rows, and points the `yem_ca` app parameters at it. It also stores one unit linked to remote id
 * 2 and one rate record for 4 March. `tearDown` stops the server after each test.
 */
package yem.wm.ca.affairs.baseorgtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.ca.affairs.CaFixture.put;

import java.math.BigDecimal;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Settings;
import stubs.host.Store;
import stubs.service.CaServer;
import yem.base.common.utils.DateUtil;
import yem.wm.ca.affairs.CaFixture;

/** 从CA服务拉取海关基础资料：列表按页取全表（按远端id增改）或汇率（每天一条），表单刷新单条或当天汇率。 */
public class BaseorgtplTest {
    /**
     * Plugin class names, which the hosts load by string.
     */
    private static final String LIST = "yem.wm.ca.affairs.baseorgtpl.list.BaseorgtplListPlugin";
    private static final String EDIT = "yem.wm.ca.affairs.baseorgtpl.form.BaseorgtplEdit";
    private static TimeZone zone;

    private CaServer server;

    @BeforeClass
    public static void chinaTime() {
        // the form reads the rate date from Date.toString() as China Standard Time, where the host runs
        zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
    }

    @AfterClass
    public static void restoreTime() {
        // Puts back the zone saved before the class ran, so other test classes keep their default.
        TimeZone.setDefault(zone);
    }

    @Before
    public void setUp() throws Exception {
        CaFixture.reset();
        put("bos_adminorg", "{\"id\": 100000, \"number\": \"ROOT\", \"name\": \"集团\"}");
        put("bos_entitymeta", "{\"id\": 92, \"number\": \"yem_ca_unitcode\", \"bizapp\": \"yem_ca\"}");
        put("bos_entitymeta", "{\"id\": 93, \"number\": \"yem_ca_centralrate\", \"bizapp\": \"yem_ca\"}");
        // The server data holds a tenant, the accepted logins and tables keyed by remote resource
        // name.
        JSONObject data = new JSONObject();
        data.put("tenantId", "1");
        data.put("users", JSONArray.parseArray("[{\"username\": \"erp01\", \"password\": \"Ca#2024\"}]"));
        JSONObject tables = new JSONObject();
        JSONArray unitRows = new JSONArray();
        // 1001 rows: two pages of 1000
        for (int i = 1; i <= 1001; i++) {
            unitRows.add(JSONObject.parseObject("{\"id\": " + i + ", \"code\": \"U" + i + "\", \"name\": \"单位" + i + "\", \"nameEn\": \"unit" + i + "\"}"));
        }
        // Index 1 is remote id 2, the only row with a short name, and it matches the stored unit
        // 201.
        unitRows.getJSONObject(1).put("nameShort", "件");
        tables.put("bd-unit", unitRows);
        // Two rows are for 4 March in currencies with fields, one is a currency that has no field,
        // and one is the dollar on 5 March.
        JSONArray rates = JSONArray.parseArray("""
                [{"id": 11, "date": [2024, 3, 4], "currencyCode": "usd", "exchangeRate": 710.5},
                 {"id": 12, "date": [2024, 3, 4], "currencyCode": "eur", "exchangeRate": 772.3},
                 {"id": 13, "date": [2024, 3, 4], "currencyCode": "xau", "exchangeRate": 48000},
                 {"id": 14, "date": [2024, 3, 5], "currencyCode": "usd", "exchangeRate": 710.9}]""");
        tables.put("bd-exchange-rate-cny", rates);
        data.put("tables", tables);
        server = new CaServer(data);
        String address = server.start();
        Settings.appParam("yem_ca", "yem_address", address);
        // `yem_token` holds the login path on the server.
        Settings.appParam("yem_ca", "yem_token", "/admin-api/system/auth/login");
        Settings.appParam("yem_ca", "yem_account", "erp01");
        Settings.appParam("yem_ca", "yem_password", "Ca#2024");
        // `yem_getid` "2" ties this unit to remote id 2; the rate record's number is the
        // `Date.toString` text of its day in China time.
        put("yem_ca_unitcode", "{\"id\": 201, \"number\": \"U2\", \"name\": \"件\", \"yem_getid\": \"2\", \"yem_abbreviated\": \"\"}");
        put("yem_ca_centralrate", "{\"id\": 301, \"number\": \"Mon Mar 04 00:00:00 CST 2024\", \"yem_date\": \"2024-03-04\", \"yem_usd\": 0.0, \"yem_eur\": 0.0}");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Opens the list and clicks the sync item on its toolbar.
     */
    private static ListHost sync(String entity) {
        ListHost list = new ListHost(entity).plugins(LIST).open();
        list.itemClick("toolbarap", "yem_gxsj", "yem_gxsj");
        return list;
    }

    @Test
    public void theListPullsEveryPageAndUpdatesRecordsItKnowsByRemoteId() {
        sync("yem_ca_unitcode");

        List<DynamicObject> rows = Store.rows("yem_ca_unitcode");
        // 1000 rows are added and the known one is updated, not copied, giving 1001.
        assertEquals(1001, rows.size());
        DynamicObject known = Store.get("yem_ca_unitcode", 201L);
        assertEquals("单位2", known.getString("name"));
        assertEquals("件", known.getString("yem_abbreviated"));
        // The English remote name is written to `yem_namecn`.
        assertEquals("unit2", known.getString("yem_namecn"));
        DynamicObject last = rows.get(rows.size() - 1);
        assertEquals("U1001", last.getString("number"));
        // without a short name the code is the abbreviation
        assertEquals("U1001", last.getString("yem_abbreviated"));
        // New rows are created under the root admin org.
        assertEquals("ROOT", last.getDynamicObject("createorg").getString("number"));
        // 1001 rows need a second page of 1000.
        assertTrue(server.requests().stream().anyMatch(q -> q.contains("pageNo=2")));
    }

    @Test
    public void ratesAreKeptOneRecordADayUnderTheFieldOfEachKnownCurrency() {
        sync("yem_ca_centralrate");

        List<DynamicObject> rows = Store.rows("yem_ca_centralrate");
        // Two days give two records: 301 is updated for 4 March and one is added for 5 March.
        assertEquals(2, rows.size());
        DynamicObject march4 = Store.get("yem_ca_centralrate", 301L);
        assertEquals(0, new BigDecimal("710.5").compareTo(march4.getBigDecimal("yem_usd")));
        assertEquals(0, new BigDecimal("772.3").compareTo(march4.getBigDecimal("yem_eur")));
        assertEquals("2024-03-05", DateUtil.formatDate(rows.get(1).getDate("yem_date")));
        assertEquals("Tue Mar 05 00:00:00 CST 2024", rows.get(1).getString("number"));
    }

    @Test
    public void theFormRefreshesItsRecordFromTheRemoteOneOfTheSameId() {
        // Bill form on unit 201, whose remote id is 2.
        FormHost form = new FormHost("yem_ca_unitcode").bill().plugins(EDIT).data(Store.get("yem_ca_unitcode", 201L)).open();
        form.itemClick("tbmain", "yem_baritemap");

        assertTrue(form.messages().contains("message: 数据更新成功！！！"));
        DynamicObject saved = Store.get("yem_ca_unitcode", 201L);
        assertEquals("单位2", saved.getString("name"));
        assertEquals("件", saved.getString("yem_abbreviated"));
        // The refresh updates the record in place and adds none.
        assertEquals(1, Store.rows("yem_ca_unitcode").size());
    }

    @Test
    public void theRateFormTakesTheRatesOfItsOwnDay() {
        FormHost form = new FormHost("yem_ca_centralrate").bill().plugins(EDIT).data(Store.get("yem_ca_centralrate", 301L)).open();
        form.itemClick("tbmain", "yem_baritemap");

        DynamicObject saved = Store.get("yem_ca_centralrate", 301L);
        assertEquals(0, new BigDecimal("710.5").compareTo(saved.getBigDecimal("yem_usd")));
        assertEquals(0, new BigDecimal("772.3").compareTo(saved.getBigDecimal("yem_eur")));
        // The rate request carries the form's own date.
        assertTrue(server.requests().stream().anyMatch(q -> q.contains("date=2024-03-04")));
    }

    @Test
    public void aRefusedSignInFetchesNothing() {
        // With a wrong password the login is refused; only the login request is made, no message
        // is shown and the store keeps its one unit.
        Settings.appParam("yem_ca", "yem_password", "wrong");

        ListHost list = sync("yem_ca_unitcode");

        assertEquals(1, Store.rows("yem_ca_unitcode").size());
        assertTrue(list.messages().isEmpty());
        assertEquals(1, server.requests().size());
    }
}
