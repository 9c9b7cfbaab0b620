/*
 * Tests the sea tracking form against a GsServer started for each test on the shared tracking
 * data. open() builds the form through GsService.trackingForm, text() reads a label, and
 * messages() collects the MapMessage contents of iframe messages of one type. The tests cover a
 * bill search that fills card 1, the step bar and the container grid; map drawing on map-init;
 * statistics on map-loaded; failures from missing input or settings; and the container and relay
 * forms opened from the card.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;


import kd.bos.entity.IFrameMessage;
import kd.bos.exception.KDBizException;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.StepsOption;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.host.Store;
import stubs.service.GsServer;
import yem.wm.gs.service.map.dal.MapMessage;
import yem.wm.gs.service.map.dal.StatisticsData;
import yem.wm.gs.service.map.dal.TrajectoryData;
import yem.wm.gs.service.map.dal.TrajectoryPoint;
import yem.wm.gs.trsnport.GsService;

/** 海运跟踪：按提单号从GS接口取提单、AIS、节点、箱信息，地图画航段、船舶与到目的港的虚线；箱信息与中转航程表单。 */
public class ShippingTrackingTest {
    private static final String BOL = "COSU6426289040";
    private GsServer server;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        // Each test gets a new server, and GsService.start also drops the cached token, so a token
        // from the previous server is never reused.
        server = GsService.start(GsService.data());
    }

    @After
    public void tearDown() {
        server.stop();
        Settings.clear();
    }

    private static FormHost open() {
        return GsService.trackingForm("yem_gs_seatracking", ShippingTrackingFormPlugin.class.getName());
    }

    private static String text(FormHost h, String key) {
        return h.<Label>control(key).getText();
    }

    private static List<MapMessage> messages(FormHost h, String type) {
        List<MapMessage> out = new ArrayList<>();
        for (IFrameMessage m : h.<IFrame>control("yem_iframe").getMessages()) {
            if (type.equals(m.getType())) {
                // Only messages of the requested type are cast, because any other type may carry a
                // different content class.
                out.add((MapMessage) m.getContent());
            }
        }
        return out;
    }

    @Test
    public void searchByBillFillsTheCardStepsAndContainers() {
        FormHost h = open();
        // Before any search, opening already fills the route cards and the voyage grids from the
        // service.
        assertEquals("上海", text(h, "yem_ent_pol_1"));
        assertEquals("LOS ANGELES", text(h, "yem_ent_poden_2"));
        assertEquals("ONE HARMONY", h.value("yem_e_shipname_3", 0));

        h.setValue("yem_bol", BOL).click("yem_btn_search");

        assertEquals("提单号：" + BOL, text(h, "yem_card_title_1"));
        assertEquals("船名：COSCO SHIPPING ARIES", text(h, "yem_a_shipname_1"));
        assertEquals("ETA：2025-06-02 08:00:00", text(h, "yem_a_eta_1"));
        // A yes in the transfer field makes the relay info link visible.
        assertEquals("是否中转：是", text(h, "yem_a_relay_1"));
        assertTrue(h.visible("yem_a_relayinfo_1"));
        assertEquals("船舶类型：货轮", text(h, "yem_ac_shiptype_1"));
        assertEquals("航行状态：在航", text(h, "yem_ac_status_1"));
        assertEquals("箱子总数：2", text(h, "yem_b_totalqty_1"));
        // 箱当前状态取该箱最新的箱动态
        assertEquals("目的港抵港", h.value("yem_poc_dqdt", 0));
        assertEquals("鹿特丹", h.value("yem_poc_dqdd", 0));
        assertEquals("装船", h.value("yem_poc_dqdt", 1));

        Wizard wizard = h.control("yem_wizardap");
        List<StepsOption> steps = wizard.getStepsOptions();
        // Five steps: index 1 is finished, and later steps move from done to expected to waiting.
        assertEquals(5, steps.size());
        assertEquals("finish", steps.get(1).getStatus());
        // 实际晚于计划36小时，按整天计延1天
        assertEquals("2025-05-02延1天", steps.get(1).getDescription().getLocaleValue());
        assertEquals("2025-05-02", steps.get(2).getDescription().getLocaleValue());
        // A step not yet reached shows its expected date and is marked as delayed.
        assertEquals("预计：2025-05-19（延误）", steps.get(3).getDescription().getLocaleValue());
        assertEquals("wait", steps.get(4).getStatus());
        // currentStep is zero-based, so 2 is the third step.
        assertEquals(2, wizard.getWizardCurrentStep().get("currentStep"));
        // The search only asks the client for map-init; the map is drawn after the client replies.
        assertEquals(List.of("map-init"), h.getView().clientCallBacks);

        h.click("yem_boxinfo_1");
        // openShown takes the index of the form shown by the view: the box form is 0 and the relay
        // form is 1.
        FormHost box = h.openShown(0, "yem.wm.gs.trsnport.bill.boxinfo.dynamic.BoxInfoFormPlugin").open();
        assertEquals(2, box.getModel().getEntryRowCount("yem_boxinfo"));
        // The VGM value comes back as a string.
        assertEquals("22300", box.value("yem_vgm", 0));
        h.click("yem_a_relayinfo_1");
        FormHost relay = h.openShown(1, "yem.wm.gs.trsnport.bill.relayinfo.dynamic.RelayInfoFormPlugin").open();
        assertEquals("新加坡", relay.value("yem_pod", 0));
        assertEquals("MSC AURORA", relay.value("yem_shipname", 1));
    }

    @Test
    public void mapInitDrawsEachVesselLegTheShipAndADashedLineToThePort() {
        FormHost h = open();
        h.setValue("yem_bol", BOL).click("yem_btn_search");
        h.clientCallBack("map-init");

        // One CLEAR_ALL comes before drawing, so earlier drawings are removed.
        assertEquals(1, messages(h, "CLEAR_ALL").size());
        List<MapMessage> lines = messages(h, "DRAW_TRAJECTORY");
        // Three lines: two vessel legs and a dashed line to the destination.
        assertEquals(3, lines.size());
        TrajectoryData first = (TrajectoryData) lines.get(0).getPayload();
        assertEquals("COSCO SHIPPING ARIES", first.getName());
        // 只取该船在箱动态时间段内的轨迹点，按时间排序
        assertEquals(4, first.getData().size());
        // Coordinates are carried as strings, such as 31.0.
        assertEquals("31.0", first.getData().get(0).getLatitude());
        // 两条航段：首段起点、中转到港；末段中转离港、终点
        assertEquals("起点", first.getData().get(0).getPopupTitle());
        assertEquals("到港", first.getData().get(3).getPopupTitle());
        // The second leg belongs to the vessel after the transfer, so it starts at departure and
        // ends at the end point.
        TrajectoryData second = (TrajectoryData) lines.get(1).getPayload();
        assertEquals("MSC AURORA", second.getName());
        assertEquals("离港", second.getData().get(0).getPopupTitle());
        assertEquals("终点", second.getData().get(2).getPopupTitle());
        TrajectoryData dashed = (TrajectoryData) lines.get(2).getPayload();
        assertTrue(dashed.getDashed());
        TrajectoryPoint port = dashed.getData().get(2);
        // Index 2 of the dashed line is the destination port, and its popup data is a map keyed by
        // label text.
        assertEquals("4.47", port.getLongitude());
        assertEquals("荷兰", ((Map<?, ?>) port.getPopupData()).get("国家"));
        // 最后的箱动态是在海运中的BDAR：画出该船
        assertEquals(1, messages(h, "DRAW_SHIP").size());
    }

    @Test
    public void mapLoadedShowsStatisticsAndTheShipsOnTheWay() {
        FormHost h = open();
        // The map-loaded event is sent to the form's own page id.
        h.customEvent(h.getView().getPageId(), "invokeCustomEvent", "{\"content\": {\"event\": \"map-loaded\"}}");

        // The view is set and the bounds are fitted once each.
        assertEquals(1, messages(h, "SET_VIEW").size());
        assertEquals(1, messages(h, "FIT_BOUNDS").size());
        @SuppressWarnings("unchecked")
        List<StatisticsData> stats = (List<StatisticsData>) messages(h, "INIT_STATS").get(0).getPayload();
        // The four statistics are counts returned as strings, in a fixed order.
        assertEquals("3", stats.get(0).getValue());
        assertEquals("1", stats.get(1).getValue());
        assertEquals("2", stats.get(2).getValue());
        assertEquals("1", stats.get(3).getValue());
        assertEquals(1, messages(h, "DRAW_SHIP").size());

        // An event for another page id is ignored, so SET_VIEW is still sent only once.
        h.customEvent("another-page", "invokeCustomEvent", "{\"content\": {\"event\": \"map-loaded\"}}");
        assertEquals(1, messages(h, "SET_VIEW").size());
    }

    @Test
    public void searchWithoutBillOrContractAsksForInput() {
        FormHost h = open();
        h.click("yem_btn_search");
        // With neither a contract nor a bill number, the form shows one error and runs no search.
        assertEquals(List.of("error: 输入有效数据！"), h.messages());
        // Card 1 keeps a null title, because no search ran.
        assertNull(h.<Label>control("yem_card_title_1").getText());
    }

    @Test
    public void aContractNarrowsItsBillsToTheTypedOne() {
        FormHost h = open();
        // With a contract, the bills are fetched through the batch request and card 1 shows only
        // the typed bill.
        h.setValue("yem_contract", "HT-1").setValue("yem_bol", BOL).click("yem_btn_search");
        assertEquals("提单号：" + BOL, text(h, "yem_card_title_1"));
        assertTrue(server.requests().stream().anyMatch(r -> r.startsWith("POST /admin-api/gs/shipping/bill/batch/landing-bill")));
    }

    @Test
    public void wrongCredentialsOrNoEndpointStopTheForm() throws Exception {
        // A rejected login makes opening the form throw a RuntimeException whose message starts
        // with the invalid-reply text.
        Settings.appParam("yem_gs", "yem_password", "wrong");
        try {
            open();
            fail("no failure");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("返回参数无效！"));
        }
        // With every setting cleared there is no endpoint, so opening throws KDBizException with
        // the missing-parameter message.
        Settings.clear();
        try {
            open();
            fail("no failure");
        } catch (KDBizException e) {
            assertEquals("系统参数未配置，检查GS_系统参数是否配置正确！", e.getMessage());
        }
    }

    @Test
    public void containerAndRelayFormsNeedTheBill() {
        // Without a bill number, the box form shows one error.
        FormHost box = new FormHost("yem_gs_sea_boxinfo").plugins("yem.wm.gs.trsnport.bill.boxinfo.dynamic.BoxInfoFormPlugin").open();
        assertEquals(List.of("error: 无法获提单号！"), box.messages());
        // A bill number the service does not know leaves the relay grid empty and shows no
        // message.
        FormHost relay = new FormHost("yem_gs_sea_relayinfo").customParam("bol", "257300165")
                .plugins("yem.wm.gs.trsnport.bill.relayinfo.dynamic.RelayInfoFormPlugin").open();
        assertEquals(0, relay.getModel().getEntryRowCount("yem_relayinfo"));
        assertTrue(relay.messages().isEmpty());
    }

}
