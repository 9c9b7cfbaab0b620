// Stand-in for an outside service: the mid-platform exchange-rate service (sign-in, then the rate of one currency to another on a day).
package stubs.service;

import java.io.IOException;
import java.math.BigDecimal;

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
public class RateServer extends LocalServer {
    public RateServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/admin-api/system/auth/login", json(this::login));
        server.createContext("/admin-api/ca/realtime-exrate/query", json(this::rate));
    }

    private synchronized JSONObject login(HttpExchange ex) throws IOException {
        return signIn(ex, body(ex));
    }

    private synchronized JSONObject rate(HttpExchange ex) throws IOException {
        JSONObject body = body(ex);
        if (!knows(ex.getRequestHeaders().getFirst("Authorization"))) {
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
}
