/*
 * Tests the air transport status form, which filters stored yem_gs_transport records by its header
 * fields. setUp stores two records, one with eleven nodes and one with a single node. open() shows
 * the form with every filter empty. The test searches with a partial customer name, checks the
 * entry rows, the nested node rows and the step bar, and then adds a filter that matches nothing.
 */
package yem.wm.gs.trsnport.bill.airtransportation.dynamic;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.StepsOption;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 运输状态列表：按表头条件模糊查询运输记录，填分录、子分录与步骤条（最多10步）。 */
public class TransportStatusTest {

    @Before
    public void setUp() {
        Store.clear();
        StringBuilder nodes = new StringBuilder();
        // Builds eleven node rows, one more than the step bar can show, so the limit is tested.
        // Each row gets a numbered title and a date whose day rises with i.
        for (int i = 1; i <= 11; i++) {
            nodes.append(i > 1 ? "," : "").append("{\"yem_textfield12\": \"节点").append(i)
                    .append("\", \"yem_datetimefield2\": \"2025-05-").append(10 + i).append("\"}");
        }
        put("{\"id\": 1, \"yem_textfield\": \"COSU6426289040\", \"yem_textfield4\": \"鹿特丹贸易有限公司\", \"yem_textfield2\": \"636019825\","
                + " \"entryentity\": [" + nodes + "]}");
        put("{\"id\": 2, \"yem_textfield\": \"TAUO50366300\", \"yem_textfield4\": \"洛杉矶进口公司\","
                + " \"entryentity\": [{\"yem_textfield12\": \"离港\", \"yem_datetimefield2\": \"2025-05-25\"}]}");
    }

    private static void put(String json) {
        // Records go straight into Store, because the form reads them from there.
        Store.put(Data.fromJson("yem_gs_transport", JSON.parseObject(json)));
    }

    private static FormHost open() {
        return new FormHost("yem_gs_airtransport").plugins(AirtransportationDynamic.class.getName())
                .control("yem_wizardap", Wizard.class)
                .data("{\"yem_contractnumber\": \"\", \"yem_custorsup\": \"\", \"yem_shipmentarrival\": \"\", \"yem_blno\": \"\", \"yem_mmsi\": \"\"}")
                .open();
    }

    @Test
    public void headerFiltersSelectTheTransportsAndTheirNodes() {
        FormHost h = open();
        // With every filter empty, both stored records are listed.
        assertEquals(2, h.getModel().getEntryRowCount("yem_entryentity"));

        // The typed text is only the start of the first record's customer name, so a match means
        // the filter is a substring match.
        h.setValue("yem_custorsup", "鹿特丹").click("yem_buttonap");
        DynamicObjectCollection rows = h.data().getDynamicObjectCollection("yem_entryentity");
        assertEquals(1, rows.size());
        // yem_atd shows the record's yem_textfield and yem_atd14 shows its yem_textfield2.
        assertEquals("COSU6426289040", rows.get(0).getString("yem_atd"));
        assertEquals("636019825", rows.get(0).getString("yem_atd14"));
        assertEquals(11, rows.get(0).getDynamicObjectCollection("yem_subentryentity").size());
        // 步骤条最多10步
        List<StepsOption> steps = h.<Wizard>control("yem_wizardap").getStepsOptions();
        // Of eleven nodes, ten steps are kept, and the last one kept is the tenth node, so the
        // list is cut at the end.
        assertEquals(10, steps.size());
        assertEquals("节点10", steps.get(9).getTitle().getLocaleValue());

        // The customer filter is still set, and the added MMSI matches no record, so both the grid
        // and the step bar are emptied rather than left from the previous search.
        h.setValue("yem_mmsi", "999").click("yem_buttonap");
        assertEquals(0, h.getModel().getEntryRowCount("yem_entryentity"));
        assertEquals(0, h.<Wizard>control("yem_wizardap").getStepsOptions().size());
    }
}
