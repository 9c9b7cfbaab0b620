// Stand-in for an outside service: the customs HS-code middle layer (sign-in, then the HS-code list).
package stubs.service;

import java.io.IOException;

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
public class HsCodeServer extends LocalServer {
    public HsCodeServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/admin-api/system/auth/login", json(this::login));
        server.createContext("/admin-api/sw/hscode/get", json(this::hscodes));
    }

    private synchronized JSONObject login(HttpExchange ex) throws IOException {
        record(ex);
        if (!"POST".equals(ex.getRequestMethod())) {
            return fail(405, "请求方法不正确");
        }
        return signIn(ex, body(ex));
    }

    private synchronized JSONObject hscodes(HttpExchange ex) {
        record(ex);
        if (!bearer(ex)) {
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
}
