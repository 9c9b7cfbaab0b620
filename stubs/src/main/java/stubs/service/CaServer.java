// Stand-in for an outside service: the customs CA service (sign-in, then pages of its code tables and rates).
package stubs.service;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
public class CaServer extends LocalServer {
    public CaServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/admin-api/system/auth/login", json(this::login));
        server.createContext("/admin-api/ca/", json(this::page));
    }

    private synchronized JSONObject login(HttpExchange ex) throws IOException {
        String text = text(ex);
        record(ex.getRequestURI().getPath());
        return signIn(ex, object(text));
    }

    private synchronized JSONObject page(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        record(path + (rawQuery == null ? "" : "?" + rawQuery));
        if (!knows(ex.getRequestHeaders().getFirst("Authorization"))) {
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
}
