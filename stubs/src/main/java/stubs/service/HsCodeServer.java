// Stand-in for an outside service: the customs HS-code middle layer (sign-in, then the HS-code list).
package stubs.service;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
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
 * "hscodes": [{"hscode": "0101210010", "cnName": "改良种用马", "unit": "千克", ...}]}}.
 * <ul>
 * <li>POST /admin-api/system/auth/login {username, password} (header tenant-id): {code 0, data {accessToken}}
 * for a known user, else {code 401, msg} without data.</li>
 * <li>GET /admin-api/sw/hscode/get?hscode=all|code (header Authorization = "Bearer " + a token it gave):
 * {code 0, data [rows]} with every HS code for "all", else the rows of that code; {code 401, msg} for an
 * unknown token.</li>
 * </ul>
 * Use: {@code HsCodeServer s = new HsCodeServer(data); String url = s.start(); ... s.stop();}
 */
public class HsCodeServer {
    private final JSONObject data;
    private final Set<String> tokens = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public HsCodeServer(JSONObject data) {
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
        server.createContext("/admin-api/sw/hscode/get", ex -> {
            JSONObject r;
            try {
                r = hscodes(ex);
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

    /** The requests received, in order ("METHOD path?query"). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized JSONObject login(HttpExchange ex) throws IOException {
        record(ex);
        if (!"POST".equals(ex.getRequestMethod())) {
            return fail(405, "请求方法不正确");
        }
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

    private synchronized JSONObject hscodes(HttpExchange ex) throws IOException {
        record(ex);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ") || !tokens.contains(auth.substring(7))) {
            return fail(401, "账号未登录");
        }
        String code = query(ex.getRequestURI().getRawQuery(), "hscode");
        JSONArray rows = new JSONArray();
        JSONArray all = data.getJSONArray("hscodes");
        for (int i = 0; all != null && i < all.size(); i++) {
            JSONObject row = all.getJSONObject(i);
            // hscode=all 返回全部，否则只返回该编码
            if ("all".equals(code) || (code != null && code.equals(row.getString("hscode")))) {
                rows.add(row);
            }
        }
        return ok(rows);
    }

    private static String query(String rawQuery, String name) throws IOException {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(URLDecoder.decode(key, "UTF-8"))) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private void record(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (q == null ? "" : "?" + q));
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    private static JSONObject ok(Object d) {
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
