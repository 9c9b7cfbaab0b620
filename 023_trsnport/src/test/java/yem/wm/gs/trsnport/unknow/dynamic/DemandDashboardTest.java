/*
 * Checks the demand-analysis widgets against HomeData, counting only this year's type-A rows: 100,
 * 60, 50 and 70, which total 280, of which 100 + 70 = 170 is finished. The helpers open a widget
 * plugin by its simple class name, read a rounded quantity and pull one named series from the
 * monthly line chart. The operator and procurement tests reuse these helpers.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Series;
import stubs.host.FormHost;

/** 需求分析（需求类型A）：总量与已完成量、按月已完成/未完成折线、人员柱状图、已完成与未完成明细。 */
public class DemandDashboardTest {

    @Before
    public void setUp() {
        HomeData.load();
    }

    /**
     * The form id comes from the plugin name; for example, DemToptotalFormPlugin opens
     * yem_ca_demtoptotalformplugin inside HomeBillForm's package.
     */
    static FormHost widget(String plugin) {
        return new FormHost("yem_ca_" + plugin.toLowerCase()).plugins(HomeBillForm.class.getPackageName() + "." + plugin)
                .control("yem_needline", PointLineChart.class).control("yem_barchartap", BarChart.class).open();
    }

    static BigDecimal qty(FormHost h, String key) {
        // Rounds to scale 0 because BigDecimal.equals compares scale, so 280.0 would not equal
        // 280.
        return ((BigDecimal) h.value(key)).setScale(0, java.math.RoundingMode.HALF_UP);
    }

    static List<Object> line(FormHost h, String title) {
        for (Series s : h.<PointLineChart>control("yem_needline").getSeries()) {
            if (title.equals(s.getName())) {
                return s.getData();
            }
        }
        // Returns null when no series has that title, which makes the caller's assertEquals fail
        // instead of throwing here.
        return null;
    }

    @Test
    public void demandWidgetsSumTypeAOfThisYear() {
        assertEquals(6, new FormHost("yem_ca_demand").plugins(DemandBillForm.class.getName()).open().shownForms().size());
        assertEquals(new BigDecimal("280"), qty(widget("DemToptotalFormPlugin"), "yem_grossqty"));
        assertEquals(new BigDecimal("170"), qty(widget("DemTopexecuteFormPlugin"), "yem_grossqty"));

        FormHost done = widget("AtexecutLowNeed");
        assertEquals(2, done.getModel().getEntryRowCount("yem_needtable"));
        FormHost open = widget("IsfinishLowNeed");
        assertEquals("李四", open.value("yem_operator", 0));
        assertEquals(2, open.getModel().getEntryRowCount("yem_needtable"));
    }

    @Test
    public void theMonthlyLineNamesFinishedQuantitiesFinished() {
        // The line has one point per month that has type-A rows (January, February, March, May).
        // Empty points are BigDecimal.ZERO at scale 0, while filled ones keep the stored scale of
        // one, as equals requires.
        FormHost h = widget("CenterNeedLineDynamic");
        // 一月100、五月70已完成；二月60、三月50未完成
        assertEquals(Arrays.asList(new BigDecimal("100.0"), BigDecimal.ZERO, BigDecimal.ZERO, new BigDecimal("70.0")), line(h, "已完成"));
        assertEquals(Arrays.asList(BigDecimal.ZERO, new BigDecimal("60.0"), new BigDecimal("50.0"), BigDecimal.ZERO), line(h, "未完成"));
    }
}
