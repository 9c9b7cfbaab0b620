/*
 * Drives three dashboard card plugins through a form host over an in-memory store, and checks the
 * labels, entry rows and chart points they produce from seeded declarations. Each test stores
 * bills with cusdec, opens a FormHost with the plugin and its controls registered, then fires
 * clicks or value changes and reads the controls back. The currencies and bill types stored in
 * setUp are the records that cusdec links to by id, so they must be stored before any bill. Charts
 * are read through points, which looks only at the first series, and lists are sorted before
 * comparing so point order is not part of the check.
 */
package yem.wm.ca.affairs.card;

import static org.junit.Assert.assertEquals;
import static yem.wm.ca.affairs.CaFixture.put;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.Chart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import stubs.host.FormHost;
import stubs.host.Store;
import yem.wm.ca.affairs.CaFixture;

/** 通关仪表盘：总额与明细、报关行饼图与点击、商品图；报关金额月度分析；前三报关行月度金额。 */
public class CustomsCardsTest {

    @Before
    public void setUp() {
        // Clears whatever the previous test stored, so the same bill ids can be used again in
        // every test.
        CaFixture.reset();
        put("bd_currency", "{\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\"}");
        put("bd_currency", "{\"id\": 7, \"number\": \"USD\", \"name\": \"美元\"}");
        // Import bills link bill type 1 and every other type links 2, matching the mapping in
        // cusdec.
        put("bd_billtype", "{\"id\": 1, \"number\": \"I\", \"name\": \"进口\"}");
        put("bd_billtype", "{\"id\": 2, \"number\": \"E\", \"name\": \"出口\"}");
    }

    /**
     * Stores one declaration whose billno and yem_entryid are both "B" + id, which is how the tax
     * payments and customs declarations below find it (B61, B64). A type of "I" links bill type 1
     * and anything else 2; "CNY" links currency 1 and anything else USD, id 7; goods is a raw JSON
     * array for the detail entry and is left out when null.
     */
    private static void cusdec(long id, String type, String agent, String total, String date, String currency, String goods) {
        put("yem_ca_cusdec", "{\"id\": " + id + ", \"billno\": \"B" + id + "\", \"yem_entryid\": \"B" + id + "\", \"yem_spdecseqno\": \"S" + id
                + "\", \"yem_billtypefield\": {\"_entity\": \"bd_billtype\", \"id\": " + ("I".equals(type) ? 1 : 2) + "}, \"yem_agentname\": \""
                + agent + "\", \"yem_sumlocdecltotal\": " + total + ", \"yem_fiedatets\": \"" + date
                + "\", \"yem_localcurrency\": {\"_entity\": \"bd_currency\", \"id\": " + ("CNY".equals(currency) ? 1 : 7) + "}"
                + (goods == null ? "" : ", \"yem_ca_cddetailedentry\": " + goods) + "}");
    }

    private static String text(FormHost form, String label) {
        return form.<Label>control(label).getText();
    }

    /** The points of the chart's first series as "name=value". */
    private static List<String> points(FormHost form, String chart) {
        // Reads series 0 only, and the cast assumes every data item is an ItemValue.
        return form.<Chart>control(chart).getSeries().get(0).getData().stream()
                .map(o -> ((ItemValue) o).getName() + "=" + ((ItemValue) o).getValue()).collect(Collectors.toList());
    }

    private static FormHost dashboard() {
        // The controls registered here are the ones the assertions read back by key.
        return new FormHost("yem_ca_dashcustoms").plugins("yem.wm.ca.affairs.card.DashCustomsCardPlugin")
                .control("yem_piechartap", PieChart.class).control("yem_piechartap1", PieChart.class)
                .control("yem_pointlinechartap", PointLineChart.class)
                .control("yem_labelap1", Label.class).control("yem_labelap11", Label.class).control("yem_labelap12", Label.class)
                .control("yem_labelap13", Label.class).control("yem_labelap14", Label.class).control("yem_labelap19", Label.class)
                .open();
    }

    @Test
    public void dashboardTotalsListsAndAgentClicks() {
        // Imports are 8884.8025 + 20000.5 + 0.0 = 28885.3025, shown as 28885.30. The export
        // 35920.6 stands alone, and the grand total 64805.9025 shows as 64805.90.
        cusdec(61, "I", "上海报关行", "8884.8025", "2024-03-01", "CNY",
                "[{\"yem_gname\": \"轴承\", \"yem_rmbdecltotal\": 7105.0}, {\"yem_gname\": \"齿轮\", \"yem_rmbdecltotal\": 1779.8025}]");
        cusdec(62, "I", "宁波报关行", "20000.5", "2024-03-01", "CNY", "[{\"yem_gname\": \"轴承\", \"yem_rmbdecltotal\": 20000.5}]");
        cusdec(63, "I", "上海报关行", "0.0", "2024-03-09", "CNY", null);
        cusdec(64, "E", "上海报关行", "35920.6", "2024-03-12", "CNY", null);
        // Both taxes reach B61 through yem_entryid: 621.45 + 1235.6 = 1857.05, the figure on its
        // import row and on the agent click.
        put("yem_ca_taxpayment", "{\"id\": 71, \"yem_entryid\": \"B61\", \"yem_taxtypename\": \"关税\", \"yem_traamt\": 621.45}");
        put("yem_ca_taxpayment", "{\"id\": 72, \"yem_entryid\": \"B61\", \"yem_taxtypename\": \"增值税\", \"yem_traamt\": 1235.6}");
        // Customs declaration rows for the export bill B64: quantities 12 + 30 give the 42 on the
        // export row, and declared totals 3600 + 1455.5 give the 5055.50 of the export agent
        // click.
        put("yem_ca_cuslaration", "{\"id\": 81, \"yem_entryid\": \"B64\", \"yem_ca_cuslcard\": ["
                + "{\"yem_gqty\": 12.0, \"yem_decltotal\": 3600.0, \"yem_rmbprice\": 2131.2, \"yem_usdprice\": 300.0},"
                + "{\"yem_gqty\": 30.0, \"yem_decltotal\": 1455.5, \"yem_rmbprice\": 344.5, \"yem_usdprice\": 48.5}]}");

        FormHost form = dashboard();

        assertEquals("28885.30", text(form, "yem_labelap1"));
        assertEquals("35920.60", text(form, "yem_labelap11"));
        assertEquals("64805.90", text(form, "yem_labelap12"));
        // the zero declaration counts in the totals but gets no row
        DynamicObjectCollection imports = form.getModel().getEntryEntity("yem_entryentity");
        assertEquals(2, imports.size());
        assertEquals("1857.05", imports.get(0).getBigDecimal("yem_amountfield1").toPlainString());
        DynamicObjectCollection exports = form.getModel().getEntryEntity("yem_entryentity1");
        assertEquals("42", exports.get(0).getBigDecimal("yem_decimalfield").stripTrailingZeros().toPlainString());
        assertEquals("7.10", exports.get(0).getBigDecimal("yem_decimalfield1").toPlainString());
        // Pie values are whole numbers, so 8884.8025 appears as 8884, and the zero bill adds
        // nothing to 上海报关行.
        assertEquals(List.of("上海报关行=8884", "宁波报关行=20000"), points(form, "yem_piechartap").stream().sorted().collect(Collectors.toList()));

        // The import agent click fills its tax and amount labels: taxes of B61 only, since B63 has
        // none, and 8884.8025 + 0.0 = 8884.80.
        form.<PieChart>control("yem_piechartap").fireChartClick("进口报关行占比", "上海报关行", 8884);
        assertEquals("1857.05", text(form, "yem_labelap13"));
        assertEquals("8884.80", text(form, "yem_labelap14"));
        // The second pie carries export agents, and its click reads the customs declaration totals
        // of that agent's export bill.
        form.<PieChart>control("yem_piechartap1").fireChartClick("进口报关行占比", "上海报关行", 35920);
        assertEquals("5055.50", text(form, "yem_labelap19"));

        // Picking a date charts the goods of bills on that day: 轴承 comes from both B61 and B62,
        // 7105.0 + 20000.5 = 27105.50.
        form.setValue("yem_datefield", java.sql.Date.valueOf("2024-03-01"));
        assertEquals(List.of("轴承=27105.50", "齿轮=1779.80"), points(form, "yem_pointlinechartap").stream().sorted().collect(Collectors.toList()));
    }

    @Test
    public void analysisSumsCnyByMonthAndNarrowsByFiltersOnQuery() {
        put("bos_org", "{\"id\": 100, \"number\": \"ORG-SH\", \"name\": \"上海贸易公司\"}");
        // March CNY bills of both years sum to 88848 + 200005 + 50000 = 338853, which is 33.8853
        // in ten-thousands, shown as 33.89. The USD bill 64 is left out.
        cusdec(61, "I", "上海报关行", "88848.0", "2024-03-05", "CNY", null);
        cusdec(62, "I", "宁波报关行", "200005.0", "2024-03-20", "CNY", null);
        cusdec(63, "I", "上海报关行", "50000.0", "2023-03-10", "CNY", null);
        cusdec(64, "I", "上海报关行", "999999.0", "2024-03-06", "USD", null);
        put("yem_ca_analysisfilter", "{\"id\": 5, \"yem_customsbroker\": \"宁波报关行\", \"yem_date\": \"2024-06-30\"}");

        FormHost form = new FormHost("yem_ca_declarationanalysis").plugins("yem.wm.ca.affairs.card.DeclarationAnalysisCardPlugin")
                .control("yem_declaration_chart", PointLineChart.class).open();
        // every CNY bill of every year, by calendar month, in ten-thousands
        assertEquals("03=33.89", points(form, "yem_declaration_chart").get(2));
        // One point per calendar month, with March at index 2.
        assertEquals(12, points(form, "yem_declaration_chart").size());

        // Setting the filters alone leaves the chart as it was; only the query click redraws it.
        form.setValue("yem_customsbrokers", "上海报关行");
        form.setValue("yem_date", java.sql.Date.valueOf("2024-05-01"));
        assertEquals("03=33.89", points(form, "yem_declaration_chart").get(2));
        // With 上海报关行 and a 2024 date only bill 61 remains, so 88848 shows as 8.88 and the 2023
        // bill no longer counts.
        form.click("yem_query");
        assertEquals("03=8.88", points(form, "yem_declaration_chart").get(2));

        // Choosing a saved filter copies its broker into the form field. The query then charts
        // 200005 as 20.00.
        form.setValue("yem_filter_bd", Store.get("yem_ca_analysisfilter", 5L));
        assertEquals("宁波报关行", form.value("yem_customsbrokers"));
        form.click("yem_query");
        assertEquals("03=20.00", points(form, "yem_declaration_chart").get(2));

        // Reset clears the broker, and the redrawn March point reads 3=0.0, which differs in name
        // and scale from the queried points.
        form.click("yem_reset");
        assertEquals(null, form.value("yem_customsbrokers"));
        assertEquals("3=0.0", points(form, "yem_declaration_chart").get(2));
    }

    @Test
    public void brokerCardChartsTheThreeAgentsWithTheMostMonths() {
        // Months with a CNY amount: 上海 has January (88848 + 11152 = 100000, shown 10.00) and
        // February, 宁波 has January and March (123456 shown 12.35), 天津 has February and December,
        // and 广州 has only March.
        cusdec(61, "I", "上海报关行", "88848.0", "2024-01-05", "CNY", null);
        cusdec(62, "I", "上海报关行", "11152.0", "2024-01-25", "CNY", null);
        cusdec(63, "I", "上海报关行", "250000.0", "2024-02-10", "CNY", null);
        cusdec(64, "I", "宁波报关行", "200005.0", "2024-01-20", "CNY", null);
        cusdec(65, "I", "宁波报关行", "123456.0", "2024-03-15", "CNY", null);
        cusdec(66, "I", "天津报关行", "45000.0", "2024-02-02", "CNY", null);
        cusdec(69, "I", "天津报关行", "5000.0", "2024-12-02", "CNY", null);
        cusdec(67, "I", "广州报关行", "900000.0", "2024-03-02", "CNY", null);
        // the largest amount, but only one month in CNY: its USD bill does not count
        cusdec(68, "I", "广州报关行", "70000.0", "2024-04-02", "USD", null);

        FormHost form = new FormHost("yem_ca_customsbrokeramount").plugins("yem.wm.ca.affairs.card.CustomsBrokerAmountCardPlugin")
                .control("yem_chart", PointLineChart.class).open();

        // Only line series are compared. The regex strips any parenthesised #-token from each
        // series text, and sorting takes series order out of the check.
        List<String> lines = form.<Chart>control("yem_chart").getSeries().stream()
                .filter(s -> s.getType().toString().equals("line"))
                .map(s -> (s.getName() + " " + s.getData()).replaceAll("\\(#\\w+\\)", "")).sorted()
                .collect(Collectors.toList());
        // every month is a point of every line, 0 where the agent has no amount
        assertEquals(List.of("上海报关行 [1=10.00, 2=25.00, 3=0, 4=0, 5=0, 6=0, 7=0, 8=0, 9=0, 10=0, 11=0, 12=0]",
                "天津报关行 [1=0, 2=4.50, 3=0, 4=0, 5=0, 6=0, 7=0, 8=0, 9=0, 10=0, 11=0, 12=0.50]",
                "宁波报关行 [1=20.00, 2=0, 3=12.35, 4=0, 5=0, 6=0, 7=0, 8=0, 9=0, 10=0, 11=0, 12=0]"), lines);
    }
}
