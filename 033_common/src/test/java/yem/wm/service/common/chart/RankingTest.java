/*
 * Exercises three ranking forms against twelve countries with one declaration each, all seeded in
 * setUp: country bars with paging, country pies split by bill type, and a port pie over a date
 * range. Each test opens a FormHost around CountryRank, countryranking or Query, pushes values or
 * clicks, and reads back series strings, text fields and messages. Each open form holds its own
 * page; the test that opens a second form checks this.
 */
package yem.wm.service.common.chart;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.Series;
import kd.bos.form.control.Button;
import kd.bos.form.field.DateRangeEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 国家/成交方式/监管方式/口岸排名图。 */
public class RankingTest {
    /**
     * Order matters here: country i gets the amount 120000 − 10000·i, so 美国 ranks first and 加拿大
     * last.
     */
    private static final String[] COUNTRIES = {"美国", "德国", "日本", "韩国", "越南", "泰国", "英国", "法国", "巴西", "印度", "澳大利亚", "加拿大"};

    @Before
    public void setUp() {
        Store.clear();
        put("bos_billtype", "{\"id\": 1, \"number\": \"E\"}");
        put("bos_billtype", "{\"id\": 2, \"number\": \"I\"}");
        for (int i = 0; i < COUNTRIES.length; i++) {
            put("bd_country", "{\"id\": " + (100 + i) + ", \"name\": \"" + COUNTRIES[i] + "\"}");
            // Amounts run from 120000 down to 10000 and show in ten-thousands as 12.00 down to
            // 1.00.
            long amount = 120000 - i * 10000L;
            // Even i uses bill type 1 and port 上海港, odd i uses bill type 2 and 宁波港. The month
            // cycles through January to June as 1 + i % 6.
            put("yem_ca_cusdec", "{\"id\": " + (2000 + i) + ", \"yem_billtypefield\": {\"_entity\": \"bos_billtype\", \"id\": " + (i % 2 == 0 ? 1 : 2)
                    + "}, \"yem_custradecodbase\": {\"_entity\": \"bd_country\", \"id\": " + (100 + i) + "}, \"yem_sumdecltotal\": " + amount + ".0,"
                    + " \"yem_sumlocdecltotal\": " + amount + ".0, \"yem_ciqentyportcodename\": \"" + (i % 2 == 0 ? "上海港" : "宁波港") + "\", \"yem_fiedatets\": \"2024-0" + (1 + i % 6) + "-15\"}");
        }
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static List<String> series(Chart chart) {
        return chart.getSeries().stream().map(Series::toString).collect(Collectors.toList());
    }

    @Test
    public void countriesAreRankedTenAPage() {
        FormHost h = countries();
        HistogramChart chart = h.control("yem_histogramchartap");
        // The top ten, 12.00 down to 3.00, appear in ascending order. Twelve countries at ten a
        // page give two pages.
        assertEquals("bar 国家排行 [3.00, 4.00, 5.00, 6.00, 7.00, 8.00, 9.00, 10.00, 11.00, 12.00]", series(chart).get(0));
        assertEquals(" /总页数:2", h.value("yem_textfield1"));
        h.click("yem_next");
        // Page two holds the last two countries, largest first, as a new series on the same chart.
        assertEquals("bar 国家排行 [2.00, 1.00]", series(chart).get(1));
        assertEquals("当前页数为: 2", h.value("yem_textfield"));
        h.click("yem_next");
        // A next click on the last page adds only this message.
        assertEquals(List.of("message: 已达到最大页数"), h.messages());
    }

    @Test
    public void thePieKeepsTheTopTenAndSplitsImportsFromExports() {
        FormHost h = new FormHost("yem_ca_countrypie").plugins(countryranking.class.getName()).control("yem_piechartap", PieChart.class)
                .control("yem_piechartapis", PieChart.class).control("yem_piechartapes", PieChart.class).data("{\"yem_checkboxfield\": true}").open();
        List<Object> all = ((PieChart) h.control("yem_piechartap")).getSeries().get(0).getData();
        // The overall pie counts both bill types but keeps only ten slices, from 美国 at 12.00 to 印度
        // at 3.00.
        assertEquals(10, all.size());
        assertEquals("美国=12.00(#6890FB)", all.get(0).toString());
        assertEquals("印度=3.00(#E87278)", all.get(9).toString());
        // This pie holds only the six odd-index countries of bill type 2. Colours follow slice
        // position: 印度 gets a different colour here than in the overall pie.
        assertEquals("pie 国家排名 [德国=11.00(#6890FB), 韩国=9.00(#A3FEB5), 泰国=7.00(#F4DE6C), 法国=5.00(#E87278), 印度=3.00(#87D8F7), 加拿大=1.00(#5FBF92)]",
                series(h.control("yem_piechartapis")).get(0));
    }

    @Test
    public void thePortPieSumsTheChosenPortsInTheDateRange() {
        FormHost h = portQuery("上海港", "天津港");
        // 上海港 1-3 月：12 + 10 + 6 + 4（万）；天津港无报关
        assertEquals("pie 报关金额 [上海港=32.00(#6890FB), 天津港=0.00(#A3FEB5)]", series(h.control("yem_piechartap")).get(0));
    }

    /** 选择这些口岸（按名称）和 2024 年 1-3 月后查询。 */
    private static FormHost portQuery(String... names) {
        // Each chosen port is a row whose fbasedataid points at a port object that carries only
        // its name.
        DynamicObjectType rowType = new DynamicObjectType("yem_haiguankouan");
        MulBasedataDynamicObjectCollection ports = new MulBasedataDynamicObjectCollection(rowType, null);
        for (String name : names) {
            DynamicObject port = new DynamicObject(new DynamicObjectType("yem_ca_port"));
            port.set("name", name);
            DynamicObject row = new DynamicObject(rowType);
            row.set("fbasedataid", port);
            ports.add(row);
        }
        FormHost h = new FormHost("yem_ca_portquery").plugins(Query.class.getName()).control("yem_piechartap", PieChart.class)
                .control("yem_daterangefield", DateRangeEdit.class).control("yem_query", Button.class).open();
        h.setValue("yem_haiguankouan", ports);
        // Dates go through Data.fromJson, so the field gets the same date type the store produces.
        h.setValue("yem_daterangefield_startdate", Data.fromJson("v", JSON.parseObject("{\"d\": \"2024-01-01\"}")).getDate("d"));
        h.setValue("yem_daterangefield_enddate", Data.fromJson("v", JSON.parseObject("{\"d\": \"2024-03-31\"}")).getDate("d"));
        h.click("yem_query");
        return h;
    }

    private static FormHost countries() {
        return new FormHost("yem_ca_countryrank").plugins(CountryRank.class.getName()).control("yem_histogramchartap", HistogramChart.class)
                .control("yem_top", Button.class).control("yem_next", Button.class).data("{\"yem_textfield\": \"\", \"yem_textfield1\": \"\"}").open();
    }

    @Test
    public void twoDeclarationsOfACountryWithTheSameTotalAreBothSummed() {
        // A second 泰国 declaration, with no bill type or date, repeats the existing 70000. Both
        // count, which lifts 泰国 from 7.00 to 14.00 as the new top bar.
        put("yem_ca_cusdec", "{\"id\": 2100, \"yem_custradecodbase\": {\"_entity\": \"bd_country\", \"id\": 105}, \"yem_sumlocdecltotal\": 70000.0}");
        FormHost h = countries();
        assertEquals("bar 国家排行 [3.00, 4.00, 5.00, 6.00, 8.00, 9.00, 10.00, 11.00, 12.00, 14.00]", series(h.control("yem_histogramchartap")).get(0));
    }

    @Test
    public void anotherUserOpeningTheRankingLeavesThisOnesPage() {
        FormHost h = countries();
        h.click("yem_next");
        // The next click moved h to page two. After another form opens, top brings h back to page
        // 1 with no message, so each form keeps its own page.
        countries();
        h.click("yem_top");
        assertEquals("当前页数为: 1", h.value("yem_textfield"));
        assertEquals(List.of(), h.messages());
    }

    @Test
    public void twoChosenPortsOfOneNameMakeOneSlice() {
        FormHost h = portQuery("上海港", "上海港");
        // Choosing 上海港 twice gives one slice of 32.00. The data list still has a second position,
        // which prints as null.
        assertEquals("pie 报关金额 [上海港=32.00(#6890FB), null]", series(h.control("yem_piechartap")).get(0));
    }
}
