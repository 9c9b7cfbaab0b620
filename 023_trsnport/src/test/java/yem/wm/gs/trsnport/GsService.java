package yem.wm.gs.trsnport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import stubs.host.Settings;
import stubs.service.GsServer;

/** 测试用：以 gs-tracking.json 的跟踪数据启动GS接口的本地替身，并把系统参数 yem_gs 指向它。 */
public final class GsService {
    private GsService() {
    }

    public static JSONObject data() throws IOException {
        try (InputStream in = GsService.class.getResourceAsStream("/gs-tracking.json")) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public static GsServer start(JSONObject data) throws IOException {
        GsServer server = new GsServer(data);
        String url = server.start();
        Settings.clear();
        Settings.appParam("yem_gs", "yem_apiendpoint", url);
        Settings.appParam("yem_gs", "yem_username", "gsapi");
        Settings.appParam("yem_gs", "yem_password", "gs-pass");
        // 上一个服务发的token不能带到这个服务
        CacheFactory.getCommonCacheFactory()
                .getDistributeSessionlessCache("yem.wm.gs.trsnport.bill.seafreight.dynamic.LandCarriageFormPlugin").remove("token");
        return server;
    }
}
