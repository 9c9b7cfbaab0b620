/*
 * Checks the error-rate forms against repair notes and declarations dated mostly in the current
 * year. CustomsErrorRate counts one org's cancel and change notes into labels and shows this
 * year's notes over declarations as a progress bar. CustomsBrokerTolerate charts each broker's
 * notes over declarations this year, lowest rate first.
 */
package yem.wm.service.common.chart;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 差错率：撤销/修改申请数、年度差错率进度条、报关行差错率。 */
public class ErrorRateTest {
    private static final int YEAR = LocalDate.now().getYear();

    /**
     * Notes 1 to 3 belong to org 1, with note 3 from last year, and note 4 belongs to org 2. The
     * eight declarations all sit in org 1 this year, in months 1 to 6 then 1 and 2; the first four
     * go to the first broker and the rest to the second.
     */
    @Before
    public void setUp() {
        Store.clear();
        note(1, 1, "撤销申请", YEAR, "甲报关行");
        note(2, 1, "修改申请", YEAR, "甲报关行");
        note(3, 1, "修改申请", YEAR - 1, "甲报关行");
        note(4, 2, "修改申请", YEAR, "乙报关行");
        for (int i = 0; i < 8; i++) {
            put("yem_ca_cusdec", "{\"id\": " + (100 + i) + ", \"org\": {\"_entity\": \"bos_org\", \"id\": 1}, \"yem_fddatets\": \"" + YEAR + "-0" + (1 + i % 6)
                    + "-01\", \"yem_fiedatets\": \"" + YEAR + "-0" + (1 + i % 6) + "-01\", \"yem_agentname\": \"" + (i < 4 ? "甲报关行" : "乙报关行") + "\"}");
        }
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static void note(long id, long org, String kind, int year, String agent) {
        put("yem_ca_repairnote", "{\"id\": " + id + ", \"org\": {\"_entity\": \"bos_org\", \"id\": " + org + "}, \"yem_decmodtypename\": \"" + kind
                + "\", \"yem_ddate\": \"" + year + "-01-01\", \"yem_updatetime\": \"" + year + "-01-01\", \"yem_agentname\": \"" + agent + "\"}");
    }

    @Test
    public void theOrgsRequestsAreCountedAndTheBarShowsThisYearsErrorRate() {
        FormHost h = new FormHost("yem_ca_errorrate").bill().plugins(CustomsErrorRate.class.getName()).control("yem_errorrate", ProgressBar.class)
                .control("yem_deletemonad", Label.class).control("yem_changemonad", Label.class).control("yem_totalerror", Label.class).open();
        // Org 1 has one cancel note and two change notes, counting last year's note 3, making 3 in
        // all; org 2's note is left out.
        assertEquals("1", ((Label) h.control("yem_deletemonad")).getText());
        assertEquals("2", ((Label) h.control("yem_changemonad")).getText());
        assertEquals("3", ((Label) h.control("yem_totalerror")).getText());
        // 本年 2 张差错单 / 8 张报关单
        assertEquals(25, ((ProgressBar) h.control("yem_errorrate")).tick());
    }

    @Test
    public void eachBrokersErrorRateIsItsNotesOverItsDeclarationsThisYear() {
        FormHost h = new FormHost("yem_ca_brokerrate").plugins(CustomsBrokerTolerate.class.getName()).control("yem_histogramchartap", HistogramChart.class).open();
        HistogramChart chart = h.control("yem_histogramchartap");
        // The first broker has notes 1 and 2 over 4 declarations, giving 50, and the second has
        // note 4 over 4, giving 25. Last year's note 3 is left out and org plays no part; rates
        // carry four decimals, with categories in the same order.
        assertEquals("bar 差错率 [25.0000, 50.0000]", chart.getSeries().get(0).toString());
        assertEquals(List.of("乙报关行", "甲报关行"), chart.getYAxes().get(0).getCategorys());
    }

    @Test
    public void aBrokersNoteAndDeclarationOnTheLastDayOfTheYearAreCounted() {
        // Both records fall at 18:00 on the last day of the year, so the year's range must take in
        // that whole day; the first broker stays at 50.
        put("yem_ca_repairnote", "{\"id\": 5, \"yem_updatetime\": \"" + YEAR + "-12-31 18:00:00\", \"yem_agentname\": \"乙报关行\"}");
        put("yem_ca_cusdec", "{\"id\": 200, \"yem_fiedatets\": \"" + YEAR + "-12-31 18:00:00\", \"yem_agentname\": \"乙报关行\"}");
        FormHost h = new FormHost("yem_ca_brokerrate").plugins(CustomsBrokerTolerate.class.getName()).control("yem_histogramchartap", HistogramChart.class).open();
        // 乙：2 张差错单 / 5 张报关单
        assertEquals("bar 差错率 [40.0000, 50.0000]", ((HistogramChart) h.control("yem_histogramchartap")).getSeries().get(0).toString());
    }
}
