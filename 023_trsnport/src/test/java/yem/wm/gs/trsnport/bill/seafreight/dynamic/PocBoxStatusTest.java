/*
 * Tests the POC sea tracking list and its container slide bill against a GsServer started on the
 * shared tracking data. The first test clicks a container link and reads the client proxy calls,
 * then opens the slide bill with the arguments the afterShowSlideBill event carries. The second
 * test covers a missing container number and a source code with no mapping. setUp and tearDown
 * start and stop a new server for each test and clear the settings.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.form.control.EntryGrid;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.host.Store;
import stubs.service.GsServer;
import yem.wm.gs.trsnport.GsService;

/** POC箱状态：箱号超链接打开侧滑单据，侧滑单据按时间列出该箱在GS的状态节点。 */
public class PocBoxStatusTest {
    private GsServer server;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        server = GsService.start(GsService.data());
    }

    @After
    public void tearDown() {
        server.stop();
        Settings.clear();
    }

    private static FormHost slideBill(String args) {
        FormHost h = new FormHost("yem_gs_sea_boxinfo_poc").plugins(POCBoxInfoFormPlugin.class.getName()).open();
        // The event arrives only after opening, and its JSON holds a params object with the
        // container number, or an empty params object.
        return h.customEvent("afterShowSlideBill", "afterShowSlideBill", args);
    }

    @Test
    public void containerLinkOpensTheSlideBillWhichListsTheStatusNodes() {
        FormHost h = new FormHost("yem_gs_seatracking_poc").plugins(POCShippingTrackingFormPlugin.class.getName())
                .control("yem_entryentity", EntryGrid.class)
                .data("{\"id\": 1, \"yem_entryentity\": [{\"yem_poc_xh\": \"TGHU1234567\"}, {\"yem_poc_xh\": \"TGHU7654321\"}]}").open();
        // Row index 1 is the second row, so the second container number should be passed on.
        h.<EntryGrid>control("yem_entryentity").clickHyperLink("yem_poc_xh", 1);

        // The first client action sets the slide form id, and the entry at index 1 of params holds
        // the show parameters.
        assertTrue(h.getView().clientProxy.actions.get(0).startsWith("setSlideBillFormId: "));
        @SuppressWarnings("unchecked")
        Map<String, Object> show = (Map<String, Object>) h.getView().clientProxy.params.get(1);
        assertEquals("yem_gs_sea_boxinfo_poc", show.get("formId"));
        assertEquals(Map.of("yem_poc_xh", "TGHU7654321"), show.get("params"));

        FormHost slide = slideBill("{\"params\": {\"yem_poc_xh\": \"TGHU1234567\"}}");
        assertEquals("TGHU1234567", slide.value("yem_xh"));
        // That container has seven status nodes, listed by time from row 0 to row 6.
        assertEquals(7, slide.getModel().getEntryRowCount("yem_entryentity"));
        assertEquals("STSP   提空箱", slide.value("yem_poc_dtdm", 0));
        // Source codes are replaced by display names.
        assertEquals("云当计算", slide.value("yem_poc_ly", 0));
        assertEquals("船东", slide.value("yem_poc_ly", 1));
        assertEquals("BDAR   目的港抵港", slide.value("yem_poc_dtdm", 6));
    }

    @Test
    public void withoutANumberNoContainerIsAskedAndUnknownSourcesStayAsCodes() {
        FormHost empty = slideBill("{\"params\": {}}");
        // Without a number, no request carries a container number at all.
        assertTrue(server.requests().stream().noneMatch(r -> r.contains("ctnrNo=")));
        // This checks that no default container number is filled in.
        assertNotEquals("BMOU2086941", empty.value("yem_xh"));
        assertEquals(0, empty.getModel().getEntryRowCount("yem_entryentity"));

        // A source code with no known name is shown as the raw code.
        assertEquals("C", slideBill("{\"params\": {\"yem_poc_xh\": \"TGHU7654321\"}}").value("yem_poc_ly", 0));
    }
}
