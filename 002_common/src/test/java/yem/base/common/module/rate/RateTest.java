/*
 * Covers the scheduled rate task and the rate trend form. setUp seeds four currencies, one of them
 * disabled, and one exchange-rate table. serve() starts a stub rate server with sign-in users and
 * rate rows and publishes its address in a system property the task reads. tearDown stops that
 * server and removes the property, so no later test reaches an old address. Task tests check the
 * rows written to the history-rate entity and the exchange-rate tree; chart tests seed history
 * rows directly and open the trend form over a date range.
 */
package yem.base.common.module.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Series;
import kd.bos.form.field.DateRangeEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import stubs.host.TaskHost;
import stubs.service.RateServer;

/** 汇率：定时抓取中台汇率入库，汇率走势图。 */
public class RateTest {
    private static final String TASK = "yem.base.common.module.rate.task.RateTaskPlugin";
    /**
     * Kept in a field rather than a local so tearDown can stop whichever server a test started.
     */
    private RateServer server;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        Operations.clear();
        put("bd_currency", "{\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\", \"enable\": \"1\"}");
        put("bd_currency", "{\"id\": 2, \"number\": \"USD\", \"name\": \"美元\", \"enable\": \"1\"}");
        put("bd_currency", "{\"id\": 3, \"number\": \"EUR\", \"name\": \"欧元\", \"enable\": \"1\"}");
        // The server also returns a JPY rate, yet only USD and EUR rows are expected: CNY is the
        // target and JPY is disabled here.
        put("bd_currency", "{\"id\": 4, \"number\": \"JPY\", \"name\": \"日元\", \"enable\": \"0\"}");
        put("bd_exratetable", "{\"id\": 9, \"number\": \"ERT-01\", \"name\": \"基准汇率表\"}");
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
        // Cleared even when a test set the property without starting a server, as the
        // unreachable-service test does.
        System.clearProperty("yem.rateservice.url");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private void serve(String users) throws Exception {
        // Two USD rows on successive days let the first test check that only the later one is
        // stored.
        server = new RateServer(JSON.parseObject("{\"tenantId\": \"1\", \"users\": " + users + ", \"rates\": ["
                + "{\"fromCd\": \"USD\", \"toCd\": \"CNY\", \"exrateDate\": \"2024-06-03\", \"exchangeRate\": 7.1},"
                + "{\"fromCd\": \"USD\", \"toCd\": \"CNY\", \"exrateDate\": \"2024-06-04\", \"exchangeRate\": 7.2},"
                + "{\"fromCd\": \"EUR\", \"toCd\": \"CNY\", \"exrateDate\": \"2024-06-04\", \"exchangeRate\": 7.8},"
                + "{\"fromCd\": \"JPY\", \"toCd\": \"CNY\", \"exrateDate\": \"2024-06-04\", \"exchangeRate\": 0.046}]}"));
        // start() returns the base address, and the task finds the server only through this
        // property.
        System.setProperty("yem.rateservice.url", server.start());
    }

    private static String day(DynamicObject row, String key) {
        return new SimpleDateFormat("yyyy-MM-dd").format(row.getDate(key));
    }

    @Test
    public void taskSavesTheLatestRateOfEachEnabledCurrencyAgainstCny() throws Exception {
        serve("[{\"username\": \"YOUR_USERNAME\", \"password\": \"YOUR_PASSWORD\"}]");
        TaskHost.run(TASK, null);

        // The assertions below rely on USD being stored before EUR.
        List<DynamicObject> his = Store.rows("yem_com_hisrate");
        assertEquals(2, his.size());
        DynamicObject usd = his.get(0);
        assertEquals("USD", usd.getDynamicObject("yem_org").getString("number"));
        assertEquals("CNY", usd.getDynamicObject("yem_tar").getString("number"));
        // compareTo is used instead of equals so the scale of the stored decimal does not matter.
        assertEquals(0, new BigDecimal("7.2").compareTo(usd.getBigDecimal("yem_excval")));
        // The indirect rate is the inverse of the direct rate rounded to ten decimals: 1 / 7.2 =
        // 0.13888… gives 0.1388888889, and for EUR 1 / 7.8 gives 0.1282051282.
        assertEquals(0, new BigDecimal("0.1388888889").compareTo(usd.getBigDecimal("yem_indirectexrate")));
        // The later of the two USD dates is the one stored as effective date.
        assertEquals("2024-06-04", day(usd, "yem_effectdate"));
        assertEquals("EUR", his.get(1).getDynamicObject("yem_org").getString("number"));
        assertEquals(0, new BigDecimal("0.1282051282").compareTo(his.get(1).getBigDecimal("yem_indirectexrate")));

        List<DynamicObject> tree = Store.rows("bd_exrate_tree");
        assertEquals(2, tree.size());
        // Each tree row is tied to the single seeded rate table and carries the same direct rate
        // as the history row.
        assertEquals("ERT-01", tree.get(0).getDynamicObject("exctable").getString("number"));
        assertEquals("USD", tree.get(0).getDynamicObject("orgcur").getString("number"));
        assertEquals(0, new BigDecimal("7.2").compareTo(tree.get(0).getBigDecimal("excval")));
        assertEquals("C", tree.get(0).getString("status"));
    }

    @Test
    public void aCurrencyWithoutARateDoesNotStopTheOthers() throws Exception {
        // Only EUR has a rate here, so USD finds none; the run must still write the EUR tree row
        // instead of stopping at USD.
        server = new RateServer(JSON.parseObject("{\"tenantId\": \"1\", \"users\": [{\"username\": \"YOUR_USERNAME\","
                + " \"password\": \"YOUR_PASSWORD\"}], \"rates\": [{\"fromCd\": \"EUR\", \"toCd\": \"CNY\","
                + " \"exrateDate\": \"2024-06-04\", \"exchangeRate\": 7.8}]}"));
        System.setProperty("yem.rateservice.url", server.start());
        TaskHost.run(TASK, null);
        assertEquals("EUR", Store.rows("bd_exrate_tree").get(0).getDynamicObject("orgcur").getString("number"));
    }

    @Test
    public void refusedSignInSavesNoRate() throws Exception {
        // The server knows only a different user, so sign-in is refused and neither entity gets
        // rows, without the run throwing.
        serve("[{\"username\": \"other\", \"password\": \"secret\"}]");
        TaskHost.run(TASK, null);
        assertTrue(Store.rows("yem_com_hisrate").isEmpty());
        assertTrue(Store.rows("bd_exrate_tree").isEmpty());
    }

    @Test
    public void unreachableServiceFailsTheRun() {
        // Nothing answers at this address, so the token request fails and the task is expected to
        // throw.
        System.setProperty("yem.rateservice.url", "http://127.0.0.1:1");
        try {
            TaskHost.run(TASK, null);
        } catch (RuntimeException e) {
            // The message doubles as the assertion text, so a different failure shows what was
            // actually thrown.
            assertTrue(e.getMessage(), e.getMessage().startsWith("获取 token 失败"));
            return;
        }
        // Reaching this line means the run finished without throwing, which the test counts as a
        // failure.
        throw new AssertionError("no failure");
    }

    @Test
    public void tendencyDrawsOneLinePerCurrencyOverTheRange() {
        // History rows carry only what the chart reads: source currency, effective date and direct
        // rate.
        put("yem_com_hisrate", "{\"yem_org\": {\"_entity\": \"bd_currency\", \"id\": 2, \"number\": \"USD\"}, \"yem_effectdate\": \"2024-06-01\", \"yem_excval\": 7.1}");
        put("yem_com_hisrate", "{\"yem_org\": {\"_entity\": \"bd_currency\", \"id\": 2, \"number\": \"USD\"}, \"yem_effectdate\": \"2024-06-03\", \"yem_excval\": 7.2}");
        put("yem_com_hisrate", "{\"yem_org\": {\"_entity\": \"bd_currency\", \"id\": 3, \"number\": \"EUR\"}, \"yem_effectdate\": \"2024-06-02\", \"yem_excval\": 7.8}");
        // Two currencies are selected, each stored as a row holding an fbasedataid reference.
        FormHost h = new FormHost("yem_com_ratetendency")
                .plugins("yem.base.common.module.rate.dynamic.RateTendencyFormPlugin")
                .control("yem_map", PointLineChart.class).control("yem_daterange", DateRangeEdit.class)
                .data("{\"yem_daterange_startdate\": \"2024-06-01\", \"yem_daterange_enddate\": \"2024-06-03\","
                        + "\"yem_sourcecur\": [{\"fbasedataid\": {\"_entity\": \"bd_currency\", \"id\": 2, \"number\": \"USD\", \"name\": \"美元\"}},"
                        + "{\"fbasedataid\": {\"_entity\": \"bd_currency\", \"id\": 3, \"number\": \"EUR\", \"name\": \"欧元\"}}]}");
        // The range control's field keys are set before open() because the chart is already built
        // by the time open() returns.
        DateRangeEdit range = h.getView().getControl("yem_daterange");
        range.setStartDateFieldKey("yem_daterange_startdate");
        range.setEndDateFieldKey("yem_daterange_enddate");
        h.open();

        PointLineChart chart = h.control("yem_map");
        // One category per day from start to end inclusive, including days that have no rate.
        assertEquals(Arrays.asList("2024-06-01", "2024-06-02", "2024-06-03"), chart.getXAxes().get(0).getCategorys());
        List<Series> series = chart.getSeries();
        assertEquals(2, series.size());
        assertEquals("美元转换人民币汇率", series.get(0).getName());
        assertEquals(0, new BigDecimal("7.1").compareTo((BigDecimal) series.get(0).getData().get(0)));
        // USD has no rate on the middle day, so that point is null rather than zero or the
        // previous day's value.
        assertNull(series.get(0).getData().get(1));
        // EUR's only row falls on the middle day, index 1 of its series.
        assertEquals(0, new BigDecimal("7.8").compareTo((BigDecimal) series.get(1).getData().get(1)));
    }

    @Test
    public void withNoCurrencyTheChartLooksUsdUpByNumberOrName() {
        put("yem_com_hisrate", "{\"yem_org\": {\"_entity\": \"bd_currency\", \"id\": 2, \"number\": \"USD\"}, \"yem_effectdate\": \"2024-06-01\", \"yem_excval\": 7.1}");
        // the form's currency field is a multi-select of currencies
        BillEntityType type = new BillEntityType("yem_com_ratetendency");
        // Registering the multi-select property lets the host treat the empty list in the form
        // data as an empty currency selection.
        MulBasedataProp currencies = new MulBasedataProp();
        currencies.setName("yem_sourcecur");
        currencies.setBaseEntityId("bd_currency");
        type.addProperty(currencies);
        EntityMetadataCache.register(type);
        try {
            // With no currency selected the plugin is expected to fall back to USD, found among
            // the seeded currencies, and still name the series after it.
            FormHost h = new FormHost("yem_com_ratetendency")
                    .plugins("yem.base.common.module.rate.dynamic.RateTendencyFormPlugin")
                    .control("yem_map", PointLineChart.class).control("yem_daterange", DateRangeEdit.class)
                    .data("{\"yem_daterange_startdate\": \"2024-06-01\", \"yem_daterange_enddate\": \"2024-06-02\", \"yem_sourcecur\": []}");
            DateRangeEdit range = h.getView().getControl("yem_daterange");
            range.setStartDateFieldKey("yem_daterange_startdate");
            range.setEndDateFieldKey("yem_daterange_enddate");
            h.open();
            PointLineChart chart = h.control("yem_map");
            assertEquals("美元转换人民币汇率", chart.getSeries().get(0).getName());
        } finally {
            // The metadata cache is shared, so it is cleared even when an assertion fails, keeping
            // this type out of other tests.
            EntityMetadataCache.clear();
        }
    }
}
