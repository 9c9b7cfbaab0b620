/*
 * Tests the land tracking form. Opening it shows the route cards, a waybill search fills card 1
 * with the matching truck, and a map-init callback draws its route. Every test opens the form
 * through GsService.trackingForm, so it has the same controls as the sea tracking form.
 */
package yem.wm.gs.trsnport.bill.carfreight.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import stubs.host.FormHost;
import yem.wm.gs.trsnport.GsService;

/** 陆运跟踪（演示）：线路卡片与按运单号查询均取插件自带的预置车辆数据。 */
public class CarTrackingTest {

    private static FormHost open() {
        return GsService.trackingForm("yem_gs_cartracking", CarTrackingFormPlugin.class.getName());
    }

    private static long count(FormHost h, String type) {
        List<IFrameMessage> all = h.<IFrame>control("yem_iframe").getMessages();
        // Counts only the iframe messages whose type equals the given string.
        return all.stream().filter(m -> type.equals(m.getType())).count();
    }

    @Test
    public void waybillSearchShowsThePresetTruckAndItsRoute() {
        FormHost h = open();
        // The route cards are already filled on open, before any search.
        assertEquals("约翰内斯堡", h.<Label>control("yem_ent_pol_1").getText());

        h.setValue("yem_bol", "CAR-ZA-001").click("yem_btn_search");
        // The title prefix uses an ASCII colon.
        assertEquals("运单号:CAR-ZA-001", h.<Label>control("yem_card_title_1").getText());
        // ETA 是5天后的到达时间，ETD 是2天前的出发时间
        assertTrue(h.<Label>control("yem_ac_eta_1").getText().compareTo(h.<Label>control("yem_ac_etd_1").getText()) > 0);
        assertEquals("车牌号:LAND-ZA-KE-001", h.<Label>control("yem_a_callno_1").getText());
        assertEquals("箱子总数:2", h.<Label>control("yem_b_totalqty_1").getText());
        // visible returns Boolean.FALSE rather than null, so the relay link was hidden on purpose
        // for this truck.
        assertEquals(Boolean.FALSE, h.visible("yem_a_relayinfo_1"));

        h.clientCallBack("map-init");
        // The assertion only requires at least one trajectory, so the route may be drawn in
        // several pieces.
        assertTrue(count(h, "DRAW_TRAJECTORY") >= 1);
    }

    @Test
    public void searchWithoutWaybillAsksForInputAndBackReturnsToTheRouteCards() {
        FormHost h = open();
        h.click("yem_btn_search");
        // An empty waybill gives this single error and no search.
        assertEquals(List.of("error: 输入有效数据!"), h.messages());

        h.setValue("yem_bol", "CAR-ZA-001").click("yem_btn_search").click("yem_btn_back");
        // Back hides its own button, clears the waybill field, and sends a clear callback so the
        // map drops the drawn route.
        assertFalse(h.visible("yem_btn_back"));
        assertEquals(null, h.value("yem_bol"));
        assertTrue(h.getView().clientCallBacks.contains("clear"));
    }
}
