package yem.wm.gs.trsnport.bill.carfreight.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import kd.bos.entity.IFrameMessage;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import stubs.host.FormHost;

/** J3 陆运跟踪（演示）：线路卡片与按运单号查询均取插件自带的预置车辆数据。 */
public class J3CarTrackingTest {

    private static FormHost open() {
        FormHost h = new FormHost("yem_gs_cartracking").plugins(CarTrackingFormPlugin.class.getName());
        String[] labels = {"yem_card_title_", "yem_a_shipname_", "yem_a_pol_", "yem_a_pod_", "yem_a_eta_", "yem_a_etd_",
                "yem_ac_pol_", "yem_ac_pod_", "yem_ac_eta_", "yem_ac_etd_", "yem_a_relay_", "yem_a_callno_", "yem_a_imo_",
                "yem_a_mmsi_", "yem_a_podn_", "yem_ac_shiptype_", "yem_ac_bdyear_", "yem_ac_payload_", "yem_ac_length_",
                "yem_ac_width_", "yem_ac_cog_", "yem_ac_hdg_", "yem_ac_draught_", "yem_ac_longitude_", "yem_ac_latitude_",
                "yem_ac_status_", "yem_ac_cstatus_", "yem_ac_sog_", "yem_b_boxnum_", "yem_b_sealno_", "yem_b_size_",
                "yem_b_type_", "yem_b_qty_", "yem_b_gwgt_", "yem_b_totalqty_"};
        for (String l : labels) {
            h.control(l + 1, Label.class);
        }
        for (int i = 1; i <= 4; i++) {
            for (String l : new String[] {"yem_ent_pol_", "yem_ent_pod_", "yem_ent_polen_", "yem_ent_poden_"}) {
                h.control(l + i, Label.class);
            }
            h.control("yem_ent_" + i, EntryGrid.class);
        }
        h.control("yem_iframe", IFrame.class).control("yem_wizardap", Wizard.class);
        return h.data("{\"yem_contract\": \"\", \"yem_bol\": \"\", \"yem_vesselname\": \"\", \"yem_voyage\": \"\"}").open();
    }

    private static long count(FormHost h, String type) {
        List<IFrameMessage> all = h.<IFrame>control("yem_iframe").getMessages();
        return all.stream().filter(m -> type.equals(m.getType())).count();
    }

    @Test
    public void waybillSearchShowsThePresetTruckAndItsRoute() {
        FormHost h = open();
        assertEquals("约翰内斯堡", h.<Label>control("yem_ent_pol_1").getText());

        h.setValue("yem_bol", "CAR-ZA-001").click("yem_btn_search");
        assertEquals("运单号:CAR-ZA-001", h.<Label>control("yem_card_title_1").getText());
        assertEquals("车牌号:LAND-ZA-KE-001", h.<Label>control("yem_a_callno_1").getText());
        assertEquals("箱子总数:2", h.<Label>control("yem_b_totalqty_1").getText());
        assertEquals(Boolean.FALSE, h.visible("yem_a_relayinfo_1"));

        h.clientCallBack("map-init");
        assertTrue(count(h, "DRAW_TRAJECTORY") >= 1);
    }

    @Test
    public void searchWithoutWaybillAsksForInputAndBackReturnsToTheRouteCards() {
        FormHost h = open();
        h.click("yem_btn_search");
        assertEquals(List.of("error: 输入有效数据!"), h.messages());

        h.setValue("yem_bol", "CAR-ZA-001").click("yem_btn_search").click("yem_btn_back");
        assertFalse(h.visible("yem_btn_back"));
        assertEquals(null, h.value("yem_bol"));
        assertTrue(h.getView().clientCallBacks.contains("clear"));
    }
}
