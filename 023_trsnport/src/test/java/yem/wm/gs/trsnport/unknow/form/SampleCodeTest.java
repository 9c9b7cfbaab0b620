/*
 * Checks two sample plugins, with Store and Operations emptied before each test. The chart plugin
 * must add four series to a histogram keyed by a Chinese identifier. The testnewcreate operation
 * must save a new yem_gs_testbase bill numbered cs001 with status C and report it with exactly one
 * message.
 */
package yem.wm.gs.trsnport.unknow.form;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.HistogramChart;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 样例代码：样例柱状图表单，以及 testnewcreate 保存一张编号 cs001 的同类单据。 */
public class SampleCodeTest {

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
    }

    @Test
    public void sampleChartAndTheCopyNumberedCs001() {
        FormHost chart = new FormHost("yem_gs_testchart").plugins("yem.wm.gs.trsnport.unknow.dynamic.test")
                .control("柱状图标识", HistogramChart.class).open();
        assertEquals(4, chart.<HistogramChart>control("柱状图标识").getSeries().size());

        FormHost h = new FormHost("yem_gs_testbase").plugins(TestNewCreateBill.class.getName())
                .data("{\"id\": 5, \"number\": \"B005\", \"name\": \"样例\"}").open();
        h.invokeOperation("testnewcreate");
        List<DynamicObject> rows = Store.rows("yem_gs_testbase");
        // The created bill is expected to be the last stored row of that entity.
        assertEquals("cs001", rows.get(rows.size() - 1).getString("number"));
        assertEquals("C", rows.get(rows.size() - 1).getString("status"));
        assertEquals(List.of("message: 新增单据成功,单据编号为：cs001"), h.messages());

        h.invokeOperation("save");
        // A plain save adds no second message; only testnewcreate reports one.
        assertEquals(1, h.messages().size());
    }
}
