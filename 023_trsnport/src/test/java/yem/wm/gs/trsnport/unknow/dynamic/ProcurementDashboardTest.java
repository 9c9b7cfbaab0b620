/*
 * Checks the procurement widgets over HomeData's type-B rows this year: 80 finished in February,
 * 40 unfinished in March and 30 finished in June. That gives a total of 150 and an executed amount
 * of 110. The monthly line holds only those three months, and the executed and unexecuted tables
 * split the rows two to one.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import stubs.host.FormHost;

/** 采购分析（需求类型B）：总量与已执行量、按月折线、已执行与未执行明细及占比。 */
public class ProcurementDashboardTest {

    @Before
    public void setUp() {
        HomeData.load();
    }

    @Test
    public void procurementWidgetsSumTypeBOfThisYear() {
        assertEquals(6, new FormHost("yem_ca_procuana").plugins(ProcuanaBillForm.class.getName()).open().shownForms().size());
        assertEquals(new BigDecimal("150"), DemandDashboardTest.qty(DemandDashboardTest.widget("PurtotalTopFormPlugin"), "yem_grossqty"));
        assertEquals(new BigDecimal("110"), DemandDashboardTest.qty(DemandDashboardTest.widget("ExetotalTOPFormPlugin"), "yem_grossqty"));

        FormHost line = DemandDashboardTest.widget("CenterPurchaseLineDynamic");
        assertEquals(Arrays.asList(new BigDecimal("80.0"), BigDecimal.ZERO, new BigDecimal("30.0")), DemandDashboardTest.line(line, "已完成"));

        FormHost executed = DemandDashboardTest.widget("LowExecuPonNeed");
        assertEquals(2, executed.getModel().getEntryRowCount("yem_needtable"));
        FormHost unexecuted = DemandDashboardTest.widget("LowUnexecuPonNeed");
        // The single unexecuted row is 40 out of an unexecuted total of 40, so its share is 100 on
        // a percent scale, whereas the home page uses a 0.25-style fraction.
        assertEquals(1, unexecuted.getModel().getEntryRowCount("yem_needtable"));
        // 唯一的未执行分组占未执行总量的100%
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) unexecuted.value("yem_finish", 0)));
    }
}
