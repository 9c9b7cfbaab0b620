/*
 * Checks the home-page widgets over every row dated this year in HomeData, whatever its demand
 * type, while the 999 row from last December must stay out of every figure. The totals are 430
 * overall, 260 for TFM (100+80+50+30) and 170 for KFM (60+40+70). Quantities are compared with
 * compareTo, so the scale does not matter.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.PieChart;
import stubs.host.FormHost;

/** 业务首页：今年的总量（全部/TFM/KFM）、按需求类型的饼图、按月柱状图、需求与采购明细及完成占比。 */
public class HomeDashboardTest {

    @Before
    public void setUp() {
        HomeData.load();
    }

    /**
     * Registers the pie and histogram controls on every widget, whether or not that plugin uses
     * them.
     */
    private static FormHost widget(String plugin) {
        return new FormHost("yem_ca_" + plugin.toLowerCase()).plugins(HomeBillForm.class.getPackageName() + "." + plugin)
                .control("yem_piechartap", PieChart.class).control("yem_histogramchartap", HistogramChart.class).open();
    }

    @Test
    public void theHostEmbedsEightWidgetsWhichSumThisYearsQuantities() {
        FormHost home = new FormHost("yem_ca_home").plugins(HomeBillForm.class.getName()).open();
        assertEquals(8, home.shownForms().size());

        assertEquals(0, new BigDecimal("430").compareTo((BigDecimal) widget("HomeTopTotalForm").value("yem_grossqty")));
        assertEquals(0, new BigDecimal("260").compareTo((BigDecimal) widget("HomeTopTFMFormPlugin").value("yem_tfmqty")));
        assertEquals(0, new BigDecimal("170").compareTo((BigDecimal) widget("HomeTopKFMFormPlugin").value("yem_kfmqty")));

        List<Object> tfm = widget("CenterHomeTFM").<PieChart>control("yem_piechartap").getSeries().get(0).getData();
        // TFM rows fall under two demand types, A (100, 50) and B (80, 30), which gives two
        // slices.
        assertEquals(2, tfm.size());

        FormHost need = widget("LowHomeNeed");
        assertEquals(4, need.getModel().getEntryRowCount("yem_needtable"));
        // 完成的分组占当年A类总量的比例
        assertEquals(0, new BigDecimal("0.25").compareTo(((BigDecimal) need.value("yem_finish", 3)).setScale(2, java.math.RoundingMode.HALF_UP)));
        // Row 3 gives 70 / 280 = 0.25, from the finished May group. Row 1 is an unfinished group
        // and shows zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) need.value("yem_finish", 1)));
        FormHost pur = widget("LowHomePur");
        // There are three type-B rows this year (80, 40, 30); the third one is the June row.
        assertEquals(3, pur.getModel().getEntryRowCount("yem_purchase"));
        assertEquals("赵六", pur.value("yem_operate", 2));
    }

    @Test
    public void monthlyBarsSkipEmptyMonthsAndLastYear() {
        // Months are keyed only from this year's dates: January, February, March, May and June.
        // There is no April row, and last December is skipped.
        Map<String, Map<String, BigDecimal>> months = CenterHomebarDynamic.inia();
        assertEquals(5, months.size());
        assertEquals(null, months.get("四月"));
        assertEquals(0, new BigDecimal("100").compareTo(months.get("一月").get("TFM")));
        assertEquals(0, new BigDecimal("60").compareTo(months.get("二月").get("KFM")));
        // Only checks that the bar widget opens on this data without failing.
        widget("CenterHomebarDynamic");
    }
}
