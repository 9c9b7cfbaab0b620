// Stand-in for an outside service: another environment of this program seen over HTTP (open-API app token and login, bill web APIs, attachment download).
package stubs.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import kd.bos.entity.api.ApiResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import stubs.host.WebApiHost;

/**
 * The open API of an environment, answered by this program's own plug-ins:
 * <ul>
 * <li>POST /api/getAppToken.do {appId, appSecuret, tenantid, accountId} gives data.app_token when the app's secret
 * (and the account, when one is configured) match;</li>
 * <li>POST /api/login.do {user, usertype, apptoken, tenantid, accountId} gives data.access_token for a known user
 * and an app token issued here;</li>
 * <li>POST /kapi/app/{app}/{api} with header access_token runs the bill web-API plug-in configured for "{app}/{api}"
 * (WebApiHost.callBillApi) on the JSON body and answers its ApiResult as JSON;</li>
 * <li>GET /attachment/download.do?path=... answers the file of that path from the file service.</li>
 * </ul>
 * Data: {"apps": {appId: secret}, "users": [user...], "accountId": "...", "apis": {"app/api": pluginClassName}}.
 * Use: {@code String url = new BillDataApiServer(data).start();} ... {@code stop()}.
 */
public class BillDataApiServer extends LocalServer {
    private final Map<String, String> apps = new HashMap<>();
    private final Set<String> users = new HashSet<>();
    private final String accountId;
    private final Map<String, String> apis = new HashMap<>();
    private final Map<String, String> appTokens = new HashMap<>();
    private final Set<String> accessTokens = new HashSet<>();

    @SuppressWarnings("unchecked")
    public BillDataApiServer(JSONObject data) {
        super(data);
        Map<String, Object> c = this.data;
        Object a = c.get("apps");
        if (a instanceof Map) {
            ((Map<String, Object>) a).forEach((k, v) -> apps.put(k, String.valueOf(v)));
        }
        Object u = c.get("users");
        if (u instanceof List) {
            for (Object o : (List<Object>) u) {
                users.add(String.valueOf(o));
            }
        }
        accountId = c.get("accountId") == null ? null : String.valueOf(c.get("accountId"));
        Object p = c.get("apis");
        if (p instanceof Map) {
            ((Map<String, Object>) p).forEach((k, v) -> apis.put(k, String.valueOf(v)));
        }
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL (no trailing slash). */
    @Override
    public synchronized String start() throws IOException {
        return super.start();
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/api/getAppToken.do", ex -> answer(ex, 200, appToken(request(ex))));
        server.createContext("/api/login.do", ex -> answer(ex, 200, login(request(ex))));
        server.createContext("/kapi/app/", this::callApi);
        server.createContext("/attachment/download.do", this::download);
    }

    public synchronized String url() {
        return address();
    }

    @Override
    public synchronized void stop() {
        super.stop();
    }

    private synchronized JSONObject appToken(JSONObject req) {
        String appId = req.getString("appId");
        String secret = apps.get(appId);
        if (secret == null || !secret.equals(req.getString("appSecuret"))) {
            return fail("第三方应用不存在或密钥错误：" + appId);
        }
        if (accountId != null && !accountId.equals(req.getString("accountId"))) {
            return fail("数据中心不存在：" + req.getString("accountId"));
        }
        String token = UUID.randomUUID().toString();
        appTokens.put(token, appId);
        JSONObject data = new JSONObject(true);
        data.put("app_token", token);
        return ok(data);
    }

    private synchronized JSONObject login(JSONObject req) {
        if (!appTokens.containsKey(req.getString("apptoken"))) {
            return fail("应用令牌无效");
        }
        if (!users.contains(req.getString("user"))) {
            return fail("用户不存在：" + req.getString("user"));
        }
        if (accountId != null && !accountId.equals(req.getString("accountId"))) {
            return fail("数据中心不存在：" + req.getString("accountId"));
        }
        String token = UUID.randomUUID().toString();
        accessTokens.add(token);
        JSONObject data = new JSONObject(true);
        data.put("access_token", token);
        return ok(data);
    }

    private void callApi(HttpExchange ex) throws IOException {
        String api = ex.getRequestURI().getPath().substring("/kapi/app/".length());
        boolean known;
        synchronized (this) {
            known = accessTokens.contains(ex.getRequestHeaders().getFirst("access_token"));
        }
        if (!known) {
            answer(ex, 401, JSON.toJSON(ApiResult.fail("访问令牌无效", "401")));
            return;
        }
        String plugin = apis.get(api);
        if (plugin == null) {
            answer(ex, 404, JSON.toJSON(ApiResult.fail("接口不存在：" + api, "404")));
            return;
        }
        Map<String, Object> params = new LinkedHashMap<>();
        // JSON integers arrive as the Long values the web-API plug-ins read.
        request(ex).forEach((k, v) -> params.put(k, v instanceof Integer ? Long.valueOf((Integer) v) : v));
        Object result;
        int status = 200;
        try {
            result = JSON.toJSON(WebApiHost.callBillApi(plugin, params));
        } catch (RuntimeException e) {
            status = 500;
            result = JSON.toJSON(ApiResult.fail(String.valueOf(e), "500"));
        }
        answer(ex, status, result);
    }

    private void download(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String path = null;
        for (String kv : query == null ? new String[0] : query.split("&")) {
            if (kv.startsWith("path=")) {
                path = URLDecoder.decode(kv.substring(5), "UTF-8");
            }
        }
        byte[] bytes;
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            bytes = FileService.readAll(in);
        } catch (RuntimeException e) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject r = new JSONObject(true);
        r.put("status", true);
        r.put("data", data);
        return r;
    }

    private static JSONObject fail(String message) {
        JSONObject r = new JSONObject(true);
        r.put("status", false);
        r.put("message", message);
        return r;
    }

    /** The request body as JSON (an empty object for a blank body or null). */
    private static JSONObject request(HttpExchange ex) throws IOException {
        String text = text(ex);
        JSONObject json = text.trim().isEmpty() ? null : JSON.parseObject(text);
        return json == null ? new JSONObject() : json;
    }

    private static void answer(HttpExchange ex, int status, Object json) throws IOException {
        answer(ex, status, JSON_TYPE, JSON.toJSONString(json));
    }
}
