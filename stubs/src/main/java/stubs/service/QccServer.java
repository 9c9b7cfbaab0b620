// Stand-in for an outside service: the Qichacha (企查查) enterprise-information open API.
package stubs.service;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the enterprise data given to it:
 * {@code {"key": "app key", "secretKey": "secret", "companies": [{"ECIV4": {"Name": "X公司", "CreditCode": "9133...", ...},
 * "ECIPartner": [rows], "ExceptionCheck": [rows], "HistoryEciCheck": {...}, "EquityThrough": {...},
 * "PersonHisSXCheck": {"person name": [rows]}, ...}]}}: per company, one section per API, named by the first
 * segment of the API's path (ECIV4, HistoryEciCheck, ExceptionCheck, ECIPartner, EquityThrough, AR,
 * TaxOweNoticeCheck, TaxIllegalCheck, JudicialSaleCheck, SeriousIllegalCheck, SumptuaryCheck, ZhixingCheck,
 * JudgmentDocCheck, AdminPenaltyCheck, EnvPunishmentCheck, BankruptcyCheck, CreditorBreachCheck, LiquidationCheck,
 * ECIEmployee, PersonHisSXCheck, ECICertification).
 * <ul>
 * <li>GET /{api}/{method}?keyword=...&pageSize=&pageIndex=&personName= with headers Token = upper-case MD5 hex of
 * key + Timespan + secretKey, and Timespan: {Status "101"} when the token does not match; {Status "201"} when no
 * company has that name or credit code (ECIV4.Name / ECIV4.CreditCode); else {Status "200", Result ...}.</li>
 * <li>Result: for a *Check API {VerifyResult 1|0, Data} (rows of a list section paged, with Paging); for a list
 * section the page of rows, with Paging {PageSize, PageIndex, TotalRecords}; else the section object (Status "201"
 * when the company has none). A section keyed by person name is read under the request's personName.</li>
 * </ul>
 * Use: {@code QccServer s = new QccServer(data); String url = s.start(); ... s.stop();}
 */
public class QccServer extends LocalServer {
    public QccServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/", json(this::handle));
    }

    /** A request whose handling threw: {Status "500", Message}. */
    @Override
    protected JSONObject failed(Exception e) {
        return status("500", String.valueOf(e));
    }

    private synchronized JSONObject handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        StringBuilder line = new StringBuilder(ex.getRequestMethod()).append(' ').append(path);
        query.forEach((k, v) -> line.append(line.indexOf("?") < 0 ? '?' : '&').append(k).append('=').append(v));
        record(line.toString());

        String timespan = ex.getRequestHeaders().getFirst("Timespan");
        String token = ex.getRequestHeaders().getFirst("Token");
        String expected = md5(data.getString("key") + timespan + data.getString("secretKey"));
        if (timespan == null || !expected.equals(token)) {
            return status("101", "【无效请求】Token验证失败");
        }
        // Only the first path segment picks the answer. The method segment after it is not read,
        // so every method of one API answers the same section. The keyword must also equal a name
        // or credit code exactly, where the open API's methods differ in what they answer.
        String[] segments = path.replaceFirst("^/", "").split("/");
        String api = segments[0];
        JSONObject company = company(query.get("keyword"));
        if (company == null) {
            return status("201", "【有效请求】查询无结果");
        }
        Object section = company.get(api);
        String personName = query.get("personName");
        if (section instanceof JSONObject && personName != null && api.equals("PersonHisSXCheck")) {
            // 按人员姓名取该人员的记录
            section = ((JSONObject) section).get(personName);
        }
        int pageSize = number(query.get("pageSize"), 10);
        int pageIndex = number(query.get("pageIndex"), 1);
        JSONObject r = status("200", "【有效请求】查询成功");
        if (api.endsWith("Check")) {
            JSONObject result = new JSONObject(true);
            if (section instanceof JSONArray) {
                JSONArray rows = (JSONArray) section;
                result.put("VerifyResult", rows.isEmpty() ? 0 : 1);
                result.put("Data", page(rows, pageSize, pageIndex));
                r.put("Paging", paging(rows, pageSize, pageIndex));
            } else {
                result.put("VerifyResult", section == null ? 0 : 1);
                result.put("Data", section);
            }
            r.put("Result", result);
        } else if (section instanceof JSONArray || section == null && !api.equals("EquityThrough")) {
            JSONArray rows = section == null ? new JSONArray() : (JSONArray) section;
            r.put("Paging", paging(rows, pageSize, pageIndex));
            r.put("Result", page(rows, pageSize, pageIndex));
        } else if (section == null) {
            return status("201", "【有效请求】查询无结果");
        } else {
            r.put("Result", section);
        }
        return r;
    }

    /** The company whose name or credit code is the keyword. */
    private JSONObject company(String keyword) {
        JSONArray companies = data.getJSONArray("companies");
        for (int i = 0; keyword != null && companies != null && i < companies.size(); i++) {
            JSONObject c = companies.getJSONObject(i);
            JSONObject basic = c.getJSONObject("ECIV4");
            if (basic != null && (keyword.equals(basic.getString("Name")) || keyword.equals(basic.getString("CreditCode")))) {
                return c;
            }
        }
        return null;
    }

    private static JSONArray page(JSONArray rows, int pageSize, int pageIndex) {
        JSONArray page = new JSONArray();
        int from = Math.max(0, (pageIndex - 1) * pageSize);
        for (int i = from; i < rows.size() && i < from + pageSize; i++) {
            page.add(rows.get(i));
        }
        return page;
    }

    private static JSONObject paging(JSONArray rows, int pageSize, int pageIndex) {
        JSONObject p = new JSONObject(true);
        p.put("PageSize", pageSize);
        p.put("PageIndex", pageIndex);
        p.put("TotalRecords", rows.size());
        return p;
    }

    private static int number(String s, int dflt) {
        return s == null || s.isEmpty() ? dflt : Integer.parseInt(s);
    }

    private static String md5(String text) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02X", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject status(String status, String message) {
        JSONObject r = new JSONObject(true);
        r.put("Status", status);
        r.put("Message", message);
        return r;
    }
}
