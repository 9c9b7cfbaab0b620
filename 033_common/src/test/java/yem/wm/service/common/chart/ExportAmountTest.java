/*
 * Checks two chart forms against a store that setUp seeds with two bill types, two transport modes
 * and five declarations, which differ by bill type, date, amount, mode and status. Each test
 * builds a FormHost around AmountOfExportLine or AmountOfExports, sets text fields and clicks
 * buttons. It then reads back chart series strings, grid rows and recorded messages. Amounts show
 * in ten-thousands at two decimals, so 123456.0 shows as 12.35. A chart keeps every series it was
 * given, so an index into series() also counts earlier draws.
 */
package yem.wm.service.common.chart;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.chart.Chart;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Series;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 出口金额折线图与成交方式柱状图。 */
public class ExportAmountTest {
    @Before
    public void setUp() {
        Store.clear();
        put("bos_billtype", "{\"id\": 1, \"name\": \"出口报关单\"}");
        put("bos_billtype", "{\"id\": 2, \"name\": \"进口报关单\"}");
        put("bd_transmod", "{\"id\": 11, \"name\": \"CIF\"}");
        put("bd_transmod", "{\"id\": 12, \"name\": \"FOB\"}");
        // Declaration 1 has a date with no time part, unlike the others, yet it still lands on the
        // January 2024 point.
        dec(1, 1, "2024-01-01", "123456.0", 11, "结关");
        dec(2, 1, "2024-12-31 12:00:00", "200000.0", 12, "结关");
        // This declaration has status 申报 instead of 结关, and neither chart counts it: January 2024
        // stays 12.35 rather than 21.23 with its 88888 added.
        dec(3, 1, "2024-01-20 10:00:00", "88888.0", 11, "申报");
        // Bill type 2 keeps this declaration off the line chart, but the histogram shows it as the
        // 5.00 February bar and adds it to the CIF total.
        dec(4, 2, "2024-02-10 10:00:00", "50000.0", 11, "结关");
        // This is the only 2023 declaration, and it gives every 2023 series its 10.00 January
        // value.
        dec(5, 1, "2023-01-20 10:00:00", "100000.0", 11, "结关");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static void dec(long id, long billType, String date, String amount, long mode, String status) {
        put("yem_ca_cusdec", "{\"id\": " + id + ", \"yem_billtypefield\": {\"_entity\": \"bos_billtype\", \"id\": " + billType + "}, \"yem_cusdecstatusname\": \""
                + status + "\", \"yem_fiedatets\": \"" + date + "\", \"yem_sumlocdecltotal\": " + amount + ", \"yem_transmodbase\": {\"_entity\": \"bd_transmod\", \"id\": " + mode + "}}");
    }

    /**
     * Series.toString gives the kind, the name and twelve monthly values, which is the form every
     * assertion compares against.
     */
    private static List<String> series(Chart chart) {
        return chart.getSeries().stream().map(Series::toString).collect(Collectors.toList());
    }

    @Test
    public void theLineShowsClearedExportsPerMonthAndComparesAnotherYear() {
        FormHost h = new FormHost("yem_ca_exportline").plugins(AmountOfExportLine.class.getName()).control("yem_pointlinechartap", PointLineChart.class)
                .control("yem_buttonap1", Button.class).control("yem_addbu", Button.class).data("{\"yem_textfield\": \"\"}").open();
        PointLineChart chart = h.control("yem_pointlinechartap");
        h.setValue("yem_textfield", "2024");
        h.click("yem_buttonap1");
        // Trace: declaration 1 gives January 123456 → 12.35 and declaration 2 gives December
        // 200000 → 20.00. Declarations 3, 4 and 5 drop out by status, bill type and year.
        assertEquals("line 2024年 [12.35, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 20.00]", series(chart).get(1));
        h.click("yem_buttonap1");
        // Asking again for the year already drawn records this message as the first one.
        assertEquals("message: 当前年份已默认查询，无需再次查询", h.messages().get(0));
        h.setValue("yem_textfield", "2023");
        h.click("yem_addbu");
        // Adding 2023 draws both years again, so the list grows by two series after the two
        // earlier ones.
        assertEquals(List.of("line 2024年 [12.35, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 20.00]",
                "line 2023年 [10.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00]"), series(chart).subList(2, 4));
    }

    private static FormHost line() {
        return new FormHost("yem_ca_exportline").plugins(AmountOfExportLine.class.getName()).control("yem_pointlinechartap", PointLineChart.class)
                .control("yem_buttonap1", Button.class).control("yem_addbu", Button.class).data("{\"yem_textfield\": \"\"}").open();
    }

    @Test
    public void anotherUserOpeningTheLineChartLeavesThisOnesYear() {
        FormHost h = line();
        h.setValue("yem_textfield", "2024");
        h.click("yem_buttonap1");
        // A second form opened with the same plug-in must not disturb h: the redraw after adding
        // 2023 still shows 2024 first.
        line();
        h.setValue("yem_textfield", "2023");
        h.click("yem_addbu");
        assertEquals("line 2024年 [12.35, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 20.00]",
                series(h.control("yem_pointlinechartap")).get(2));
    }

    /**
     * The four blank entry rows are the ones a query fills with CIF, FOB, EXW and the grand total.
     */
    private static FormHost exports() {
        return new FormHost("yem_ca_exportamount").plugins(AmountOfExports.class.getName()).control("yem_histogramchartap", HistogramChart.class)
                .control("yem_select", Button.class).control("yem_entryentity", EntryGrid.class)
                .data("{\"yem_starttime\": \"\", \"yem_endtime\": \"\", \"yem_entryentity\": [{\"yem_deal\": \"\"}, {\"yem_deal\": \"\"}, {\"yem_deal\": \"\"}, {\"yem_deal\": \"\"}]}").open();
    }

    @Test
    public void theBarsAndTotalsCoverEachDealTypeOverTheChosenYears() {
        FormHost h = exports();
        h.setValue("yem_starttime", "2023");
        h.setValue("yem_endtime", "2024");
        h.click("yem_select");
        HistogramChart chart = h.control("yem_histogramchartap");
        // Before any row click the bars show CIF, mode 11: 2023 January 100000 → 10.00, 2024
        // January 123456 → 12.35 and February 50000 → 5.00.
        assertEquals(List.of("bar 2023年 [10.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00]",
                "bar 2024年 [12.35, 5.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00]"), series(chart));
        // Totals per mode: CIF is 123456 + 50000 + 100000 = 273456, FOB is 200000, EXW has no
        // declaration, and 473456 is their sum. Each total prints with a dollar sign and thousands
        // separators.
        assertEquals(List.of("CIF $273,456.00", "FOB $200,000.00", "EXW $0.00", "总额 $473,456.00"), h.data().getDynamicObjectCollection("yem_entryentity").stream()
                .map(r -> r.getString("yem_deal") + " " + r.getString("yem_outmoney")).collect(Collectors.toList()));
        ((EntryGrid) h.control("yem_entryentity")).clickRow(1);
        // Clicking row 1 switches to FOB and appends two series, so index 3 is FOB 2024 with its
        // December 20.00.
        assertEquals("bar 2024年 [0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 20.00]", series(chart).get(3));
    }

    @Test
    public void aQueryMayNotSpanMoreThanThreeYearsNorRunBackwards() {
        FormHost h = exports();
        // A range of 2020 to 2024 spans five years and is refused. A reversed range and then an
        // empty start year each give their own message, in that order.
        h.setValue("yem_starttime", "2020");
        h.setValue("yem_endtime", "2024");
        h.click("yem_select");
        h.setValue("yem_starttime", "2024");
        h.setValue("yem_endtime", "2023");
        h.click("yem_select");
        h.setValue("yem_starttime", "");
        h.click("yem_select");
        assertEquals(List.of("message: 最多只允许同时查询3年数据", "message: 起始年份无法大于截止年份", "message: 开始或截止年份为空，无法查询!"), h.messages());
    }

    @Test
    public void aRowClickRedrawsThisFormsLastAcceptedYears() {
        FormHost h = exports();
        h.setValue("yem_starttime", "2023");
        h.setValue("yem_endtime", "2024");
        h.click("yem_select");
        // A second form opened in between must not replace the years h remembers.
        exports();
        // This start year makes a five-year span, so the query is refused. The range 2023 to 2024
        // stays the accepted one, and the row click below uses it.
        h.setValue("yem_starttime", "2020");
        h.click("yem_select");
        ((EntryGrid) h.control("yem_entryentity")).clickRow(1);
        assertEquals(List.of("bar 2023年 [0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00]",
                "bar 2024年 [0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 0.00, 20.00]"), series(h.control("yem_histogramchartap")));
    }
}
