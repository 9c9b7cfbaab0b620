// Stand-in for an outside service: the mid-platform exchange-rate service (sign-in, then the rate of one currency to another on a day).
package stubs.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the data given to it:
 * {@code {"tenantId": "1", "users": [{"username": "u", "password": "p"}],
 * "rates": [{"fromCd": "USD", "toCd": "CNY", "exrateDate": "2024-06-03", "exchangeRate": 7.1}]}}.
 * <ul>
 * <li>POST /admin-api/system/auth/login {username, password} (header tenant-id): {code 0, data {accessToken}}
 * for a known user, else {code 401, msg} without data.</li>
 * <li>POST /admin-api/ca/realtime-exrate/query {fromCd, toCd, exrateDate} (header Authorization = a token
 * it gave): {code 0, data {fromCd, toCd, exrateDate, exchangeRate}} with the latest rate published on or
 * before that day; {code 0, msg} without data when there is none; {code 401, msg} for an unknown token.</li>
 * </ul>
 * Use: {@code RateServer s = new RateServer(data); String url = s.start(); ... s.stop();}
 */
public class RateServer {
    private final JSONObject data;
    private final Set<String> tokens = new HashSet<>();
    private HttpServer server;

    public RateServer(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
    }

    /** Starts on a free 127.0.0.1 port; returns the base address, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/admin-api/system/auth/login", ex -> {
            JSONObject r;
            try {
                r = login(ex);
            } catch (RuntimeException e) {
                r = fail(500, String.valueOf(e));
            }
            answer(ex, r);
        });
        server.createContext("/admin-api/ca/realtime-exrate/query", ex -> {
            JSONObject r;
            try {
                r = query(ex);
            } catch (RuntimeException e) {
                r = fail(500, String.valueOf(e));
            }
            answer(ex, r);
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private synchronized JSONObject login(HttpExchange ex) throws IOException {
        JSONObject body = body(ex);
        String tenant = data.getString("tenantId");
        if (tenant != null && !tenant.equals(ex.getRequestHeaders().getFirst("tenant-id"))) {
            return fail(401, "租户不存在");
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; users != null && i < users.size(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(body.getString("username"))
                    && u.getString("password").equals(body.getString("password"))) {
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.add(token);
                JSONObject d = new JSONObject(true);
                d.put("userId", i + 1);
                d.put("accessToken", token);
                return ok(d);
            }
        }
        return fail(401, "账号或密码不正确");
    }

    private synchronized JSONObject query(HttpExchange ex) throws IOException {
        JSONObject body = body(ex);
        if (!tokens.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
            return fail(401, "账号未登录");
        }
        String from = body.getString("fromCd");
        String to = body.getString("toCd");
        String day = body.getString("exrateDate");
        JSONObject found = null;
        JSONArray rates = data.getJSONArray("rates");
        for (int i = 0; rates != null && i < rates.size(); i++) {
            JSONObject r = rates.getJSONObject(i);
            String d = r.getString("exrateDate");
            // 取该日（含）之前最近一次公布的汇率
            if (r.getString("fromCd").equals(from) && r.getString("toCd").equals(to)
                    && (day == null || d.compareTo(day) <= 0)
                    && (found == null || d.compareTo(found.getString("exrateDate")) > 0)) {
                found = r;
            }
        }
        if (found == null) {
            JSONObject r = new JSONObject(true);
            r.put("code", 0);
            r.put("msg", "未找到汇率：" + from + "->" + to);
            return r;
        }
        JSONObject d = new JSONObject(true);
        d.put("fromCd", from);
        d.put("toCd", to);
        d.put("exrateDate", found.getString("exrateDate"));
        d.put("exchangeRate", new BigDecimal(found.getString("exchangeRate")));
        return ok(d);
    }

    private JSONObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    private static JSONObject ok(JSONObject d) {
        JSONObject r = new JSONObject(true);
        r.put("code", 0);
        r.put("data", d);
        r.put("msg", "");
        return r;
    }

    private static JSONObject fail(int code, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }

    private static void answer(HttpExchange ex, JSONObject result) throws IOException {
        byte[] b = result.toJSONString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
