/*
 * Test helper for the tracking tests that use the GS interface. data() reads the tracking JSON
 * from the classpath. start() runs a GsServer on that data and points the yem_gs application
 * parameters at its URL. trackingForm() opens a tracking form that has every control its plugin
 * looks up. start() has to run before a form is opened, because opening a form already calls the
 * endpoint and logs in; with a wrong password or no endpoint, opening throws.
 */
package yem.wm.gs.trsnport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.service.GsServer;

/** 测试用：以 gs-tracking.json 的跟踪数据启动GS接口的本地替身，并把系统参数 yem_gs 指向它；打开海运、陆运跟踪表单。 */
public final class GsService {
    private GsService() {
    }

    public static JSONObject data() throws IOException {
        try (InputStream in = GsService.class.getResourceAsStream("/gs-tracking.json")) {
            // getResourceAsStream returns null when the resource is missing, so a missing file
            // fails here with a NullPointerException. The bytes are decoded as UTF-8.
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static GsServer start(JSONObject data) throws IOException {
        GsServer server = new GsServer(data);
        String url = server.start();
        // Clears every setting first, so parameters left by an earlier test cannot mix with this
        // server's values.
        Settings.clear();
        Settings.appParam("yem_gs", "yem_apiendpoint", url);
        Settings.appParam("yem_gs", "yem_username", "gsapi");
        Settings.appParam("yem_gs", "yem_password", "gs-pass");
        // 上一个服务发的token不能带到这个服务
        CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("yem.wm.gs.trsnport.bill.seafreight.dynamic.LandCarriageFormPlugin").remove("token");
        return server;
    }

    /** 海运、陆运跟踪表单：卡片上的标签、四段航程分录、地图框与向导，数据为空的查询条件。 */
    public static FormHost trackingForm(String form, String plugin) {
        FormHost h = new FormHost(form).plugins(plugin);
        // Each label prefix gets the suffix 1, so only card 1 exists; for example, yem_card_title_
        // becomes yem_card_title_1.
        String[] labels = {"yem_card_title_", "yem_a_shipname_", "yem_a_pol_", "yem_a_pod_", "yem_a_eta_", "yem_a_etd_",
                "yem_ac_pol_", "yem_ac_pod_", "yem_ac_eta_", "yem_ac_etd_", "yem_a_relay_", "yem_a_callno_", "yem_a_imo_",
                "yem_a_mmsi_", "yem_a_podn_", "yem_ac_shiptype_", "yem_ac_bdyear_", "yem_ac_payload_", "yem_ac_length_",
                "yem_ac_width_", "yem_ac_cog_", "yem_ac_hdg_", "yem_ac_draught_", "yem_ac_longitude_", "yem_ac_latitude_",
                "yem_ac_status_", "yem_ac_cstatus_", "yem_ac_sog_", "yem_b_boxnum_", "yem_b_sealno_", "yem_b_size_",
                "yem_b_type_", "yem_b_qty_", "yem_b_gwgt_", "yem_b_totalqty_"};
        for (String l : labels) {
            h.control(l + 1, Label.class);
        }
        // Adds four voyage sections, each with four port labels and one grid: yem_ent_pol_1
        // through yem_ent_poden_4, and yem_ent_1 through yem_ent_4.
        for (int i = 1; i <= 4; i++) {
            for (String l : new String[] {"yem_ent_pol_", "yem_ent_pod_", "yem_ent_polen_", "yem_ent_poden_"}) {
                h.control(l + i, Label.class);
            }
            h.control("yem_ent_" + i, EntryGrid.class);
        }
        h.control("yem_iframe", IFrame.class).control("yem_wizardap", Wizard.class);
        // Opening runs the plugin's load with all four query fields empty, so the route cards and
        // grids are already filled before any search.
        return h.data("{\"yem_contract\": \"\", \"yem_bol\": \"\", \"yem_vesselname\": \"\", \"yem_voyage\": \"\"}").open();
    }
}
