// Stand-in for an outside service: the YDN shipping middle layer (sign-in, vessel search, port calls, port-data and liner-tracking subscriptions).
package stubs.service;

import java.io.IOException;
import java.util.Locale;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the data given to it:
 * <pre>
 * {"tenantId": "1", "users": [{"username": "u", "password": "p"}],
 *  "ships": [{"vslname": "MSC AURORA", "imono": "9839272", "mmsi": "636019825"}],
 *  "portcalls": [{"mmsi": "636019825", "portnamecn": "新加坡", "countrycn": "新加坡", "ata": "2025-05-20 06:00:00", "atd": "..."}],
 *  "bookings": [{"referenceno": "B1", "portcd": "CNSHA", "ieid": "E", ...}],
 *  "trackings": [{"carriercd": "COSCO", "referenceno": "B1", "ctnrno": "C1", ...}]}
 * </pre>
 * Every request needs header tenant-id equal to tenantId (else code 401); replies are {code, data, msg}:
 * <ul>
 * <li>POST /admin-api/system/auth/login {username, password}: data {accessToken} for a known user, else code 401.</li>
 * <li>POST /yapi/ydn/bk/queryship {keyword}: data {success true, data [ships whose name, IMO or MMSI contains the
 * keyword, ignoring case]}.</li>
 * <li>POST /yapi/ydn/bk/portofcall {mmsi, begin, end}: data {success true, total, data [the vessel's port calls arriving
 * between begin and end]}; for an MMSI with no calls at all data {success false, message}.</li>
 * <li>POST /yapi/ydn/bk/portdatabooking {localkeyid, referenceno, portcd, ieid}: data = the booking of that bill, port
 * and direction (with localkeyid); else data {status "2", message}.</li>
 * <li>POST /yapi/ydn/bk/portdatabookingdownload {referenceno, portcd}: data = the booking with status 0; else data
 * {status 1, message}.</li>
 * <li>POST /yapi/ydn/bk/bookingsv2 [{keyid, carriercd, referenceno, ctnrno, pol, dtp}]: data {result [per item: the
 * tracking of that carrier and bill (or container) with success true and keyid, else {success false, message}]}.</li>
 * <li>POST /yapi/ydn/bk/bookingv3-liner [{localkeyid, carriercd, referenceno, ctnrno, pol, dtp}]: data [per item
 * {success true, objlinertracking: the tracking with localkeyid} or {success false, message}].</li>
 * </ul>
 * Use: {@code YdnServer s = new YdnServer(data); String url = s.start(); ... s.stop();}
 */
public class YdnServer extends LocalServer {
    public YdnServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/", json(this::handle));
    }

    private synchronized JSONObject handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String text = text(ex).trim();
        record(ex.getRequestMethod() + " " + path + " " + text);
        if (!"POST".equals(ex.getRequestMethod())) {
            return fail(405, "请求方法不正确");
        }
        String tenant = data.getString("tenantId");
        if (tenant != null && !tenant.equals(ex.getRequestHeaders().getFirst("tenant-id"))) {
            return fail(401, "租户不存在");
        }
        switch (path) {
            case "/admin-api/system/auth/login": {
                JSONObject body = object(text);
                for (JSONObject u : list(data.getJSONArray("users"))) {
                    if (u.getString("username").equals(body.getString("username"))
                            && u.getString("password").equals(body.getString("password"))) {
                        JSONObject d = new JSONObject(true);
                        d.put("accessToken", UUID.randomUUID().toString().replace("-", ""));
                        return ok(d);
                    }
                }
                return fail(401, "账号或密码不正确");
            }
            case "/yapi/ydn/bk/queryship": {
                String keyword = nvl(object(text).getString("keyword")).toLowerCase(Locale.ROOT);
                JSONArray found = new JSONArray();
                for (JSONObject s : list(data.getJSONArray("ships"))) {
                    if (nvl(s.getString("vslname")).toLowerCase(Locale.ROOT).contains(keyword)
                            || nvl(s.getString("imono")).contains(keyword) || nvl(s.getString("mmsi")).contains(keyword)) {
                        found.add(s);
                    }
                }
                JSONObject d = new JSONObject(true);
                d.put("success", true);
                d.put("data", found);
                return ok(d);
            }
            case "/yapi/ydn/bk/portofcall": {
                JSONObject body = object(text);
                String mmsi = body.getString("mmsi");
                String begin = nvl(body.getString("begin"));
                String end = nvl(body.getString("end"));
                boolean known = false;
                JSONArray calls = new JSONArray();
                for (JSONObject c : list(data.getJSONArray("portcalls"))) {
                    if (c.getString("mmsi").equals(mmsi)) {
                        known = true;
                        // 按到港时间筛选（文本同为 yyyy-MM-dd HH:mm:ss，可直接比较）
                        String ata = nvl(c.getString("ata"));
                        if (ata.compareTo(begin) >= 0 && ata.compareTo(end) <= 0) {
                            calls.add(c);
                        }
                    }
                }
                JSONObject d = new JSONObject(true);
                d.put("success", known);
                if (known) {
                    d.put("total", calls.size());
                    d.put("data", calls);
                } else {
                    d.put("message", "未查询到该船舶的靠港记录");
                }
                return ok(d);
            }
            case "/yapi/ydn/bk/portdatabooking": {
                JSONObject body = object(text);
                for (JSONObject b : list(data.getJSONArray("bookings"))) {
                    if (b.getString("referenceno").equals(body.getString("referenceno"))
                            && b.getString("portcd").equals(body.getString("portcd"))
                            && b.getString("ieid").equals(body.getString("ieid"))) {
                        JSONObject d = new JSONObject(true);
                        d.putAll(b);
                        d.put("localkeyid", body.get("localkeyid"));
                        return ok(d);
                    }
                }
                JSONObject d = new JSONObject(true);
                d.put("status", "2");
                d.put("message", "港区无此提单/订舱号");
                return ok(d);
            }
            case "/yapi/ydn/bk/portdatabookingdownload": {
                JSONObject body = object(text);
                for (JSONObject b : list(data.getJSONArray("bookings"))) {
                    if (b.getString("referenceno").equals(body.getString("referenceno"))
                            && b.getString("portcd").equals(body.getString("portcd"))) {
                        JSONObject d = new JSONObject(true);
                        d.putAll(b);
                        d.put("status", 0);
                        return ok(d);
                    }
                }
                JSONObject d = new JSONObject(true);
                d.put("status", 1);
                d.put("message", "没有该提单的订阅数据");
                return ok(d);
            }
            case "/yapi/ydn/bk/bookingsv2": {
                JSONArray result = new JSONArray();
                for (JSONObject item : list(JSON.parseArray(text))) {
                    JSONObject t = tracking(item);
                    JSONObject r = new JSONObject(true);
                    if (t == null) {
                        r.put("success", false);
                        r.put("message", "船公司无此提单/箱号：" + item.getString("referenceno"));
                    } else {
                        r.putAll(t);
                        r.put("keyid", item.get("keyid"));
                        r.put("success", true);
                    }
                    result.add(r);
                }
                JSONObject d = new JSONObject(true);
                d.put("result", result);
                return ok(d);
            }
            case "/yapi/ydn/bk/bookingv3-liner": {
                JSONArray out = new JSONArray();
                for (JSONObject item : list(JSON.parseArray(text))) {
                    JSONObject t = tracking(item);
                    JSONObject r = new JSONObject(true);
                    if (t == null) {
                        r.put("success", false);
                        r.put("message", "船公司无此提单/箱号：" + item.getString("referenceno"));
                    } else {
                        JSONObject o = new JSONObject(true);
                        o.putAll(t);
                        o.put("localkeyid", item.get("localkeyid"));
                        r.put("success", true);
                        r.put("objlinertracking", o);
                    }
                    out.add(r);
                }
                return ok(out);
            }
            default:
                return fail(404, "接口不存在：" + path);
        }
    }

    /** The tracking of the item's carrier with the item's bill, or else with its container. */
    private JSONObject tracking(JSONObject item) {
        for (JSONObject t : list(data.getJSONArray("trackings"))) {
            if (!t.getString("carriercd").equals(item.getString("carriercd"))) {
                continue;
            }
            String ref = nvl(item.getString("referenceno"));
            String ctn = nvl(item.getString("ctnrno"));
            if ((!ref.isEmpty() && ref.equals(t.getString("referenceno"))) || (!ctn.isEmpty() && ctn.equals(t.getString("ctnrno")))) {
                return t;
            }
        }
        return null;
    }

    private static String nvl(String v) {
        return v == null ? "" : v;
    }
}
