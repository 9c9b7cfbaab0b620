/*
 * Opens the declaration chart, statistics and latest-status forms against a store seeded with
 * declarations of two types, spread from today back two years, and checks the numbers each form
 * derives. The histogram plugin fills a monthly series and, after a tab switch, a daily one. The
 * statistics plugin recounts when the type or date range changes. The widget lists declarations
 * with a status taken from their channel.
 */
package yem.wm.service.common.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.chart.HistogramChart;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 报关量柱状图、报关数量统计与最新报关状态。 */
public class DeclVolumeTest {
    /**
     * Fixture dates derive from today, so declaration 3 lands in the previous month and
     * declaration 4 falls outside the last twelve months.
     */
    private static final LocalDate TODAY = LocalDate.now();
    /** 本月另一日：1 日，今天是 1 日时为 2 日。 */
    private static final LocalDate OTHER_DAY = TODAY.withDayOfMonth(TODAY.getDayOfMonth() == 1 ? 2 : 1);

    /**
     * Type 1 holds declarations 1 and 2, both this month; type 2 holds 3, on the first of last
     * month, and 4, two years back.
     */
    @Before
    public void setUp() {
        Store.clear();
        put("bos_billtype", "{\"id\": 1, \"name\": \"出口报关单\"}");
        put("bos_billtype", "{\"id\": 2, \"name\": \"进口报关单\"}");
        dec(1, 1, TODAY, "7");
        dec(2, 1, OTHER_DAY, "R");
        dec(3, 2, TODAY.minusMonths(1).withDayOfMonth(1), "P");
        dec(4, 2, TODAY.minusYears(2), "Q");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Both date fields get the same day, the status name is "S" plus the id, and one status row
     * carries the channel.
     */
    private static void dec(long id, long type, LocalDate day, String channel) {
        put("yem_ca_cusdec", "{\"id\": " + id + ", \"billno\": \"BGD-" + id + "\", \"yem_billtypefield\": {\"_entity\": \"bos_billtype\", \"id\": " + type
                + "}, \"yem_fiedatets\": \"" + day + "\", \"yem_fddatets\": \"" + day + "\", \"yem_cusdecstatusname\": \"S" + id + "\", \"yem_ca_dyckbgd_bgzt\": [{\"yem_channel\": \""
                + channel + "\"}]}");
    }

    @Test
    public void theMonthlyChartCountsTheLastTwelveMonthsAndTabSwitchesDoNotAddUp() {
        FormHost h = new FormHost("yem_ca_cusdeccount").plugins(Histogram.class.getName()).control("yem_histogramchartap", HistogramChart.class)
                .control("yem_tabpageap", TabPage.class).control("yem_tabpageap1", TabPage.class).control("yem_tabap", Tab.class).open();
        // The monthly series starts with 2 (declarations 1 and 2 this month), then 1 (declaration
        // 3 last month), then 0; declaration 4 is older than twelve months and is not counted.
        HistogramChart chart = h.control("yem_histogramchartap");
        assertTrue(chart.getSeries().get(0).toString().startsWith("bar 报关数量 [2, 1, 0, "));
        ((Tab) h.control("yem_tabap")).selectTab("yem_tabpageap1");
        // The daily tab gives 30 points, and switching back must show the same monthly counts
        // rather than adding to them.
        assertEquals(30, chart.getSeries().get(0).getData().size());
        ((Tab) h.control("yem_tabap")).selectTab("yem_tabpageap");
        assertTrue(chart.getSeries().get(0).toString().startsWith("bar 报关数量 [2, 1, 0, "));
    }

    @Test
    public void theDailyChartCountsADeclarationWithATimeOfDayOnItsDay() {
        // Declaration 6 carries a time of day; the first daily point counts it together with
        // declaration 1 to make 2.
        put("yem_ca_cusdec", "{\"id\": 6, \"yem_fiedatets\": \"" + TODAY + " 10:00:00\"}");
        FormHost h = new FormHost("yem_ca_cusdeccount").plugins(Histogram.class.getName()).control("yem_histogramchartap", HistogramChart.class)
                .control("yem_tabpageap", TabPage.class).control("yem_tabpageap1", TabPage.class).control("yem_tabap", Tab.class).open();
        ((Tab) h.control("yem_tabap")).selectTab("yem_tabpageap1");
        assertEquals(2, ((HistogramChart) h.control("yem_histogramchartap")).getSeries().get(0).getData().get(0));
    }

    @Test
    public void theCountsFollowTheDeclarationType() {
        // Declaration 5 adds a third type-2 declaration dated today. With type 004, the values 5,
        // 3, 2 equal all five declarations, the three dated this month and the two dated today.
        // Moving the end date leaves them unchanged, 007 narrows to type 2 (3, 1, 1) and 026 to
        // type 1 (2, 2, 1).
        dec(5, 2, TODAY, "J");
        FormHost h = new FormHost("yem_ca_statistics").bill().plugins(Statisstics.class.getName())
                .data("{\"yem_invoicetype\": \"004\", \"daterangefield_startdate\": \"2000-01-01\", \"daterangefield_enddate\": \"2000-01-01\"}").open();
        assertEquals(List.of(5, 3, 2), counts(h));
        h.setValue("daterangefield_enddate", TODAY.plusDays(1).toString());
        assertEquals(List.of(5, 3, 2), counts(h));
        h.setValue("yem_invoicetype", "007");
        assertEquals(List.of(3, 1, 1), counts(h));
        h.setValue("yem_invoicetype", "026");
        assertEquals(List.of(2, 2, 1), counts(h));
    }

    /**
     * Reads the three values in a fixed order so the lists compare position by position.
     */
    private static List<Object> counts(FormHost h) {
        return List.of(h.value("yem_blueinvoicetax"), h.value("yem_blueinvoiceamount"), h.value("yem_blueinvoicenum"));
    }

    @Test
    public void theLatestDeclarationsShowTheirChannelAsAStatus() {
        FormHost h = new FormHost("yem_ca_latest").bill().plugins(Widget.class.getName()).open();
        // Declaration 3's channel P shows as a status, while declaration 4's channel Q gives none,
        // so its null status is blanked before comparing; yem_textfield3 holds 4, the number of
        // declarations stored.
        List<String> rows = h.data().getDynamicObjectCollection("yem_entryentity").stream()
                .map(r -> r.getString("yem_text") + " " + r.getString("yem_cusdecstatusname")).collect(Collectors.toList());
        assertEquals("BGD-3 放行", rows.get(2));
        assertEquals("BGD-4 ", rows.get(3).replace("null", ""));
        assertEquals(4, h.value("yem_textfield3"));
    }
}
