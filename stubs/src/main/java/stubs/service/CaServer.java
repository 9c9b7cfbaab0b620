// Stand-in for an outside service: the customs CA service (sign-in, then pages of its code tables and rates).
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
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
 * "tables": {"bd-unit": [{"id": 1, "code": "001", "name": "台"}],
 * "bd-exchange-rate-cny": [{"id": 9, "date": [2024, 3, 4], "currencyCode": "usd", "exchangeRate": 710.5}]}}}.
 * <ul>
 * <li>POST /admin-api/system/auth/login {username, password} (header tenant-id): {code 0, data {accessToken}}
 * for a known user, else {code 401, msg} without data.</li>
 * <li>GET /admin-api/ca/{table}/page?pageNo=&pageSize=[&date=yyyy-MM-dd] (header Authorization = a token it
 * gave): {code 0, data {list, total}}, the rows of that page (only the rows of that day when a date is
 * given; a row's date is [year, month, day]).</li>
 * <li>GET /admin-api/ca/{table}/page?id= : {code 0, data} with the one row of that id (data null when none).</li>
 * </ul>
 * An unknown token gives {code 401, msg}, an unknown table {code 404, msg}.
 * Use: {@code CaServer s = new CaServer(data); String url = s.start(); ... s.stop();}
 */
public class CaServer {
    private final JSONObject data;
    private final Set<String> tokens = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public CaServer(JSONObject data) {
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
        server.createContext("/admin-api/ca/", ex -> {
            JSONObject r;
            try {
                r = page(ex);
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

    /** The requests received ("path?query"), in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized JSONObject login(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        requests.add(ex.getRequestURI().getPath());
        JSONObject body = text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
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

    private synchronized JSONObject page(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        requests.add(path + (rawQuery == null ? "" : "?" + rawQuery));
        if (!tokens.contains(ex.getRequestHeaders().getFirst("Authorization"))) {
            return fail(401, "账号未登录");
        }
        // /admin-api/ca/{table}/page
        String[] parts = path.substring("/admin-api/ca/".length()).split("/");
        JSONObject tables = data.getJSONObject("tables");
        JSONArray rows = tables == null ? null : tables.getJSONArray(parts[0]);
        if (parts.length != 2 || !"page".equals(parts[1]) || rows == null) {
            return fail(404, "接口不存在：" + path);
        }
        Map<String, String> q = query(rawQuery);
        if (q.containsKey("id") && !q.containsKey("pageNo")) {
            JSONObject one = null;
            for (int i = 0; i < rows.size(); i++) {
                if (q.get("id").equals(rows.getJSONObject(i).getString("id"))) {
                    one = rows.getJSONObject(i);
                }
            }
            return ok(one);
        }
        List<Object> chosen = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (q.containsKey("date") && !q.get("date").equals(day(row.getJSONArray("date")))) {
                continue;
            }
            chosen.add(row);
        }
        int pageNo = q.containsKey("pageNo") ? Integer.parseInt(q.get("pageNo")) : 1;
        int pageSize = q.containsKey("pageSize") ? Integer.parseInt(q.get("pageSize")) : 10;
        int from = Math.min(chosen.size(), Math.max(0, (pageNo - 1) * pageSize));
        int to = Math.min(chosen.size(), from + pageSize);
        JSONObject d = new JSONObject(true);
        d.put("list", new JSONArray(new ArrayList<>(chosen.subList(from, to))));
        d.put("total", chosen.size());
        return ok(d);
    }

    /** [2024, 3, 4] as 2024-03-04. */
    private static String day(JSONArray date) {
        if (date == null || date.size() < 3) {
            return null;
        }
        return String.format("%04d-%02d-%02d", date.getIntValue(0), date.getIntValue(1), date.getIntValue(2));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return q;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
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
