/*
 * Opens the performance report over yem_xgl_samancordb rows and checks that every row comes back
 * with thirty text columns and that the first fourteen are set to merge. row stores a record whose
 * values fill the text columns in order.
 */
package yem.wm.ca.affairs.xgl;

import static org.junit.Assert.assertEquals;
import static yem.wm.ca.affairs.CaFixture.put;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubs.host.ReportHost;
import yem.wm.ca.affairs.CaFixture;

/** 业绩报表：读取自建表的三十个文本列，前十四列合并相同单元格。 */
public class PerformanceRptTest {

    @Before
    public void setUp() {
        CaFixture.reset();
    }

    /**
     * Value 0 goes to yem_textfield and value i to yem_textfield + i, so five values fill
     * yem_textfield to yem_textfield4.
     */
    private static void row(long id, String... values) {
        StringBuilder sb = new StringBuilder("{\"id\": " + id);
        for (int i = 0; i < values.length; i++) {
            sb.append(", \"yem_textfield").append(i == 0 ? "" : String.valueOf(i)).append("\": \"").append(values[i]).append('"');
        }
        put("yem_xgl_samancordb", sb.append('}').toString());
    }

    @Test
    public void everyRowIsReadWithThirtyColumnsAndTheFirstFourteenMerge() {
        row(401, "报关一部", "张三", "2024-03", "进口报关单", "38");
        row(402, "报关一部", "李四", "2024-03", "出口报关单", "21");
        String[] thirty = new String[30];
        for (int i = 0; i < 30; i++) {
            thirty[i] = "v" + i;
        }
        row(403, thirty);

        ReportHost report = new ReportHost("yem_xgl_performancerpt").listPlugin("yem.wm.ca.affairs.xgl.PerformanceRptPlugin")
                .plugins("yem.wm.ca.affairs.xgl.PerformanceRptFormPlugin").open();
        report.search();

        List<Map<String, Object>> rows = report.rows();
        assertEquals(3, rows.size());
        // A row stored with only five values still comes back with all thirty keys.
        assertEquals(30, rows.get(0).size());
        assertEquals("李四", rows.get(1).get("yem_textfield1"));
        assertEquals("v29", rows.get(2).get("yem_textfield29"));
        List<String> merged = new ArrayList<>();
        // The unnumbered column comes first, then 1 to 13, fourteen names in order.
        merged.add("yem_textfield");
        for (int i = 1; i < 14; i++) {
            merged.add("yem_textfield" + i);
        }
        assertEquals(merged, report.getView().getMergeColumns());
    }
}
