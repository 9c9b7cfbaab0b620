/*
 * Creates at most one YdnServer per JVM on first use and publishes its address in a system
 * property.
 */
package yem.wm.gs.trsnport;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSON;

import stubs.service.YdnServer;

/**
 * 测试用：以 ydn-data.json 启动YDN中间层的本地替身（每个JVM一次），并把 yem.gs.ydn.url 指向它。
 * APIAddressUtils 在类加载时读取一次该地址，所以同一JVM里的测试共用这一个服务。
 */
public final class YdnService {
    private static YdnServer server;

    private YdnService() {
    }

    public static synchronized YdnServer get() throws IOException {
        // The synchronized method and this null check together make sure concurrent callers start
        // the server only once. The property is set only after start has returned the URL.
        if (server == null) {
            try (InputStream in = YdnService.class.getResourceAsStream("/ydn-data.json")) {
                server = new YdnServer(JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            System.setProperty("yem.gs.ydn.url", server.start());
        }
        return server;
    }
}
