/*
 * Checks the operator dashboard over HomeData. Finished rows this year total 100+80+70+30 = 280
 * and unfinished ones 60+40+50 = 150. The personnel line form opens with one operator and is then
 * switched to another. Its two series must follow the newly chosen operator, with one value per
 * calendar month.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Series;
import stubs.host.FormHost;

/** 人员看板：已完成与未完成总量、人员明细、所选人员按月的完成情况折线（12个月与x轴对齐）。 */
public class OperatorDashboardTest {

    @Before
    public void setUp() {
        HomeData.load();
    }

    /**
     * Reads a series from the personnel line chart by its title, or returns null when no series
     * has that title.
     */
    private static List<Object> line(FormHost h, String title) {
        for (Series s : h.<PointLineChart>control("yem_personnelneedline").getSeries()) {
            if (title.equals(s.getName())) {
                return s.getData();
            }
        }
        return null;
    }

    @Test
    public void operatorWidgetsAndTheChosenOperatorsMonthlyLine() {
        assertEquals(4, new FormHost("yem_ca_operator").plugins(OperatorHeadDynamic.class.getName()).open().shownForms().size());
        assertEquals(new BigDecimal("280"), DemandDashboardTest.qty(DemandDashboardTest.widget("OperatorTopFinishDynamic"), "yem_grossqty"));
        assertEquals(new BigDecimal("150"), DemandDashboardTest.qty(DemandDashboardTest.widget("OperatorTopUnFinishDynamic"), "yem_grossqty"));
        assertEquals(3, DemandDashboardTest.widget("PersonnelDetailDynamic").getModel().getEntryRowCount("yem_personeedtable"));

        // Opens with operator 1, so the later change shows that the lines are rebuilt when the
        // value changes, not only when the form opens.
        FormHost h = new FormHost("yem_personneltotalamt").plugins(PersonnelLineDynamic.class.getName())
                .control("yem_personnelneedline", PointLineChart.class)
                .data("{\"yem_operator\": {\"_entity\": \"bos_user\", \"id\": 1}}").open();
        h.setValue("yem_operator", stubs.host.Data.fromJson("bos_user", com.alibaba.fastjson.JSON.parseObject("{\"id\": 2, \"name\": \"李四\"}")));
        // 李四：二月60未完成，五月70已完成
        List<Object> open = line(h, "未完成");
        List<Object> done = line(h, "已完成");
        // There are twelve points, with index 0 for January, so February is index 1 and May is
        // index 4; months with no rows hold BigDecimal.ZERO.
        assertEquals(12, open.size());
        assertEquals(new BigDecimal("60.0"), open.get(1));
        assertEquals(new BigDecimal("70.0"), done.get(4));
        assertEquals(BigDecimal.ZERO, done.get(1));
    }
}
