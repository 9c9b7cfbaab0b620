/*
 * Drives the ship-tracking flow from a lading bill. The viewshipping operation looks up the data
 * registration for the bill, copies the mapped fields into a Viewshipping value and opens the
 * viewer; when the bill has no MMSI, it first opens a vessel search. Picking a search row writes
 * the MMSI back to the stored bill and then opens the viewer. The viewer lists the port calls
 * stored for that MMSI and opens a map and a tracking wizard as child forms. Failures end as tip
 * or error messages.
 */
package yem.wm.gs.trsnport.unknow.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Search;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.gs.trsnport.YdnService;
import yem.wm.gs.trsnport.unknow.dynamic.Viewshipping;

/** 船舶动态：按数据注册表把单据字段映射到船舶动态；无MMSI时按船名从YDN搜索并回写；查看界面列出该船靠港记录。 */
public class ShipDynamicsTest {
    /**
     * Package prefix for the plugins that are opened by name.
     */
    private static final String D = "yem.wm.gs.trsnport.unknow.dynamic.";

    @Before
    public void setUp() throws Exception {
        // YdnService is obtained before the Store and Operations are reset.
        YdnService.get();
        Store.clear();
        Operations.clear();
        put("yem_gs_port", "{\"id\": 1, \"number\": \"SGSIN\", \"name\": \"新加坡\"}");
        // The registration is keyed by button name and source bill, and each colsmap row maps a
        // bill field to a viewer field.
        put("yem_gs_dataregistration", "{\"id\": 1, \"yem_buttonname\": \"viewshipping\", \"yem_requirebill\": \"yem_gs_ladingbill\","
                + " \"yem_targetbill\": \"yem_gs_viewshipping\", \"yem_colsmap\": ["
                + "{\"yem_billcolno\": \"yem_referenceno\", \"yem_targebillcolno\": \"yem_blno\"},"
                + "{\"yem_billcolno\": \"yem_pol\", \"yem_targebillcolno\": \"yem_pol\"},"
                + "{\"yem_billcolno\": \"yem_poldate\", \"yem_targebillcolno\": \"yem_poldate\"},"
                + "{\"yem_billcolno\": \"yem_mmsi\", \"yem_targebillcolno\": \"yem_mmsi\"},"
                + "{\"yem_billcolno\": \"yem_other\", \"yem_targebillcolno\": \"yem_shipname\"}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Stores bill 10 and opens it from Store.get, so a later Store.get shows whatever the plugin
     * wrote back. An empty mmsi sends viewshipping through the vessel search.
     */
    private static FormHost ladingBill(String mmsi) {
        put("yem_gs_ladingbill", "{\"id\": 10, \"yem_referenceno\": \"COSU6426289040\", \"yem_shipname\": \"MSC AURORA [MSK]\","
                + " \"yem_pol\": {\"_entity\": \"yem_gs_port\", \"id\": 1}, \"yem_poldate\": \"2025-05-22\", \"yem_mmsi\": \"" + mmsi + "\"}");
        return new FormHost("yem_gs_ladingbill").bill().plugins(YdnBseClass.class.getName())
                .data(Store.get("yem_gs_ladingbill", 10L)).open();
    }

    @Test
    public void withoutMmsiTheVesselSearchReturnsOneWhichIsSavedAndTheViewerOpens() {
        FormHost bill = ladingBill("");
        bill.invokeOperation("viewshipping");
        FormShowParameter query = bill.lastShownForm();
        assertEquals("yem_gs_queryshipdy", query.getFormId());
        // The raw ship name, bracket tag included, is passed as the shipname parameter; the tag is
        // stripped in the search form.
        assertEquals("MSC AURORA [MSK]", query.getCustomParam("shipname"));

        FormHost search = bill.openShown(0, D + "QueryshipdyDynamicForm")
                .control("yem_searchap", Search.class).control("yem_entryentity", EntryGrid.class).open();
        // 船名末尾的 [..] 标注在搜索前去掉
        assertEquals("MSC AURORA", search.<Search>control("yem_searchap").getSearchKey());
        // Two vessels match the stripped name.
        assertEquals(2, search.getModel().getEntryRowCount("yem_entryentity"));
        // 再搜一次只列本次结果
        search.<Search>control("yem_searchap").enter("MSC AURORA");
        assertEquals(2, search.getModel().getEntryRowCount("yem_entryentity"));
        // Row index 1 is the second vessel. Choosing it saves its MMSI to the bill and opens the
        // viewer as a form shown by the bill.
        search.<EntryGrid>control("yem_entryentity").doubleClickRow(1);

        assertEquals("636019837", Store.get("yem_gs_ladingbill", 10L).getString("yem_mmsi"));
        FormShowParameter viewer = bill.lastShownForm();
        assertEquals("yem_gs_viewshipping", viewer.getFormId());
        Viewshipping v = viewer.getCustomParam("data");
        assertEquals("COSU6426289040", v.getblno());
        // The port reference arrives as the port's name.
        assertEquals("新加坡", v.getpol());
        assertEquals("2025-05-22", v.getpoldate());
        assertEquals("636019837", v.getMMSI());
        // Null because the mapping reads yem_other, a field the lading bill does not carry.
        assertEquals(null, v.getshipname());
    }

    @Test
    public void theViewerListsThePortCallsNewestFirstWithTheStayInPort() {
        // Only this record's MMSI matches the viewer input; its two port calls are given arrival
        // and departure times below.
        DynamicObject docking = Data.fromJson("yem_gs_shipdocking", JSON.parseObject("{\"id\": 50, \"yem_mmsi\": \"636019825\","
                + " \"yem_gs_shipdocking_gk\": [{\"yem_portnamecn\": \"新加坡\", \"yem_countrycn\": \"新加坡\"},"
                + " {\"yem_portnamecn\": \"吉达\", \"yem_countrycn\": \"沙特阿拉伯\"}]}"));
        // 靠港时间是文本字段
        DynamicObjectCollection rows = docking.getDynamicObjectCollection("yem_gs_shipdocking_gk");
        rows.get(0).set("yem_ata", "2025-05-22 08:00:00");
        rows.get(0).set("yem_atd", "2025-05-22 20:30:00");
        rows.get(1).set("yem_ata", "2025-05-28 02:00:00");
        rows.get(1).set("yem_atd", "2025-05-29 11:45:00");
        Store.put(docking);
        // A second docking record with another MMSI must not show up in the list.
        put("yem_gs_shipdocking", "{\"id\": 51, \"yem_mmsi\": \"477123400\", \"yem_gs_shipdocking_gk\": [{\"yem_portnamecn\": \"上海\"}]}");

        // The MMSI key in the viewer input is spelled mMSI.
        JSONObject data = JSON.parseObject("{\"blno\": \"COSU6426289040\", \"pol\": \"新加坡\", \"mMSI\": \"636019825\", \"poldate\": \"2025-05-22\"}");
        FormHost viewer = new FormHost("yem_gs_viewshipping").plugins(D + "ViewShippingEdit").customParam("data", data).open();
        assertEquals("COSU6426289040", viewer.value("yem_blnos"));
        // Only the two calls of 636019825 are listed.
        assertEquals(2, viewer.getModel().getEntryRowCount("yem_entryentity"));
        // The newest arrival comes first: the 28 May call is listed before the 22 May one.
        assertEquals("吉达", viewer.value("yem_portname_cn", 0));
        // The stay is departure minus arrival: from the 28th at 02:00 to the 29th at 11:45 is 24h
        // + 9h45m = 33h45m.
        assertEquals("33h45m", viewer.value("yem_stayinport", 0));
        assertEquals("沙特阿拉伯", viewer.value("yem_countrycn", 0));
        // From 08:00 to 20:30 on the 22nd is 12h30m.
        assertEquals("12h30m", viewer.value("yem_stayinport", 1));

        FormHost map = viewer.openShown(0, "yem.wm.gs.trsnport.bill.seafreight.dynamic.ViewMapEdit").control("yem_iframeap", IFrame.class).open();
        // The map URL carries the MMSI and uses the POL date as begin.
        assertTrue(map.<IFrame>control("yem_iframeap").getSrc().contains("mmsi=636019825&begin=2025-05-22"));
        FormHost track = viewer.openShown(1, D + "TrackinformDynamicForm").control("yem_wizardap", Wizard.class).open();
        // The tracking wizard has nine steps and shows the POL from the data passed to the viewer.
        assertEquals(9, track.<Wizard>control("yem_wizardap").getStepsOptions().size());
        assertEquals("新加坡", track.value("yem_pol"));
    }

    @Test
    public void missingMmsiFieldRegistrationOrShipNameStopWithAMessage() {
        FormHost noShip = ladingBill("");
        // The ship name is cleared before the operation, so no search can start.
        noShip.getModel().setValue("yem_shipname", "");
        noShip.invokeOperation("viewshipping");
        assertTrue(noShip.messages().contains("tip: 船名为空,无法搜索MMSI号"));

        // With the only registration deleted, even a bill that has an MMSI stops with an error.
        Store.delete("yem_gs_dataregistration", 1L);
        FormHost noRegistration = ladingBill("636019825");
        noRegistration.invokeOperation("viewshipping");
        assertTrue(noRegistration.messages().contains("error: 没有找到符合条件的数据注册表"));

        // A bill with no MMSI field stops with its own error.
        FormHost other = new FormHost("yem_gs_other").bill().plugins(YdnBseClass.class.getName()).data("{\"id\": 3}").open();
        other.invokeOperation("viewshipping");
        assertTrue(other.messages().contains("error: 此单据不包含MMSI号字段或者MMSI号标识不正确"));
    }

    @Test
    public void vesselSearchWithNoMatchSaysSoAndARowWithoutMmsiIsNotReturned() {
        FormHost search = new FormHost("yem_gs_queryshipdy").plugins(D + "QueryshipdyDynamicForm")
                .control("yem_searchap", Search.class).control("yem_entryentity", EntryGrid.class)
                .customParam("shipname", "EVER GIVEN").open();
        // A name that matches nothing shows one tip and leaves the grid empty.
        assertEquals(List.of("tip: 未搜索到任何数据"), search.messages());

        // A blank row has no MMSI, so double-clicking it warns and keeps the search form open
        // instead of returning a value.
        search.getModel().createNewEntryRow("yem_entryentity");
        search.<EntryGrid>control("yem_entryentity").doubleClickRow(0);
        assertTrue(search.messages().contains("tip: 请选择有效的行数"));
        assertTrue(!search.isClosed());
    }
}
