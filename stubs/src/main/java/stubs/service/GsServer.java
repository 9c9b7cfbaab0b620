// Stand-in for an outside service: the GS shipping-tracking API (sign-in, bills of lading, containers, AIS ship positions and tracks).
package stubs.service;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the tracking data given to it (times as "yyyy-MM-dd HH:mm:ss", sent back as epoch milliseconds
 * except track points and transshipment legs, which keep their text):
 * <pre>
 * {"tenantId": "1", "users": [{"username": "u", "password": "p"}], "tokenMinutes": 120,
 *  "now": "2025-06-10 00:00:00",
 *  "ports": [{"name": "鹿特丹", "countryName": "荷兰", "longitude": 4.4, "latitude": 51.9}],
 *  "bills": [{"referenceNo": "B1", "vesselName": "V1", "voyage": "001W", "pol": "上海", "pod": "鹿特丹",
 *             "polNameEn": "SHANGHAI", "podNameEn": "ROTTERDAM", "etd": "...", "eta": "...",
 *             "nodes": [{"stateDescCn": "装船", "planTime": "...", "actualityTime": "..."}],
 *             "relays": [{"shipname", "voy", "polName", "podName", "polNameEn", "podNameEn", "etd", "eta"}],
 *             "boxes": [{"ctnrNo", "sealNo", "ctnrSize", "ctnrType", "pkgs", "gwgt", "vgm"}]}],
 *  "boxEvents": [{"ctnrNo", "statusCd", "statusDesc", "statusDescEn", "eventTime", "dateUpdateTime", "placeCd", "place",
 *                 "vesselName", "voyage", "sourceCd", "transportMode"}],
 *  "ships": [{"vslName", "mmsi", "imo", "callSign", "shipType", "naviStatus", "latitude", "longitude", "dest", ...,
 *             "track": [{"utc": "...", "latitude": 31.2, "longitude": 121.5}]}]}
 * </pre>
 * Every path is under /admin-api; replies are {code, data, msg}:
 * <ul>
 * <li>POST /system/auth/login {username, password} (header tenant-id): data {accessToken, expiresTime = now + tokenMinutes};
 * the other paths need header Authorization "Bearer " + a token it gave, else code 401.</li>
 * <li>GET /gs/shipping/info/bill-node?number (a bill or one of its containers): the bill's nodes.</li>
 * <li>POST /gs/shipping/bill/batch/landing-bill [bols]: the known bills {referenceNo, vesselName, pol, pod, eta, etd}.</li>
 * <li>POST /gs/shipping/bill/batch/relay-info [bols]: {bol: has transshipment legs}.</li>
 * <li>POST /gs/shipping/batch/info/box-number [bols]: {bol: [containers with currentStatus/Time/Place from their latest event]}.</li>
 * <li>GET /gs/shipping/info/box-number?number: the bill's containers.</li>
 * <li>POST /gs/ais/batch/ship-location [names], POST /gs/ais/ship-location {vessel}: the ships (without track).</li>
 * <li>POST /gs/ais/ship-trajectory {vessel, startTime, endTime}: the ship's track points in that time, by time.</li>
 * <li>GET /gs/shipping/info/box-node?number, GET /gs/ship-ctnr-status/page?ctnrNo&amp;pageNo&amp;pageSize: the container's
 * events (the page one as data {list, total}).</li>
 * <li>POST /gs/shipping/port/box?number: the port of discharge of the container's bill.</li>
 * <li>POST /gs/shipping/relay/info?number: the bill's transshipment legs.</li>
 * <li>POST /gs/shipping/sum/count: vessels of all bills, on the way (etd &lt;= now &lt; eta), arrived (eta &lt;= now) and
 * arriving within 7 days; POST /gs/shipping/sum/ship: the ships on the way; POST /gs/shipping/sum/info: the bills
 * grouped by route (pol, pod).</li>
 * </ul>
 * Use: {@code GsServer s = new GsServer(data); String url = s.start(); ... s.stop();}
 */
public class GsServer extends LocalServer {
    private static final long DAY = 24L * 60 * 60 * 1000;

    public GsServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/admin-api/", json(ex -> {
            try {
                return handle(ex);
            } catch (ParseException e) {
                return failed(e);
            }
        }));
    }

    private synchronized JSONObject handle(HttpExchange ex) throws IOException, ParseException {
        String q = ex.getRequestURI().getRawQuery();
        String path = ex.getRequestURI().getPath().substring("/admin-api".length());
        record(ex);
        String body = text(ex).trim();
        if ("/system/auth/login".equals(path)) {
            return login(ex, body);
        }
        if (!bearer(ex)) {
            return fail(401, "账号未登录");
        }
        String number = query(q, "number");
        switch (path) {
            case "/gs/shipping/info/bill-node": {
                JSONObject bill = billOf(number);
                JSONArray nodes = new JSONArray();
                for (JSONObject n : list(bill == null ? null : bill.getJSONArray("nodes"))) {
                    nodes.add(times(n, "actualityTime", "planTime"));
                }
                return ok(nodes);
            }
            case "/gs/shipping/bill/batch/landing-bill": {
                JSONArray out = new JSONArray();
                for (String bol : strings(body)) {
                    JSONObject bill = bill(bol);
                    if (bill != null) {
                        out.add(times(pick(bill, "referenceNo", "vesselName", "pol", "pod", "eta", "etd"), "eta", "etd"));
                    }
                }
                return ok(out);
            }
            case "/gs/shipping/bill/batch/relay-info": {
                JSONObject out = new JSONObject(true);
                for (String bol : strings(body)) {
                    JSONObject bill = bill(bol);
                    if (bill != null) {
                        out.put(bol, !list(bill.getJSONArray("relays")).isEmpty());
                    }
                }
                return ok(out);
            }
            case "/gs/shipping/batch/info/box-number": {
                JSONObject out = new JSONObject(true);
                for (String bol : strings(body)) {
                    JSONObject bill = bill(bol);
                    if (bill != null) {
                        JSONArray boxes = new JSONArray();
                        for (JSONObject box : list(bill.getJSONArray("boxes"))) {
                            JSONObject b = new JSONObject(true);
                            b.putAll(box);
                            // 当前状态取该箱最新的一条箱动态
                            JSONObject last = null;
                            for (JSONObject e : events(box.getString("ctnrNo"))) {
                                if (last == null || millis(e.getString("eventTime")) >= millis(last.getString("eventTime"))) {
                                    last = e;
                                }
                            }
                            if (last != null) {
                                b.put("currentStatus", last.getString("statusDesc"));
                                b.put("currentStatusTime", millis(last.getString("eventTime")));
                                b.put("currentPlace", last.getString("place"));
                            }
                            boxes.add(b);
                        }
                        out.put(bol, boxes);
                    }
                }
                return ok(out);
            }
            case "/gs/shipping/info/box-number": {
                JSONObject bill = bill(number);
                return ok(bill == null ? new JSONArray() : new JSONArray(new ArrayList<>(list(bill.getJSONArray("boxes")))));
            }
            case "/gs/ais/batch/ship-location": {
                Set<String> names = new HashSet<>(strings(body));
                JSONArray out = new JSONArray();
                for (JSONObject s : list(data.getJSONArray("ships"))) {
                    if (names.contains(s.getString("vslName"))) {
                        out.add(withoutTrack(s));
                    }
                }
                return ok(out);
            }
            case "/gs/ais/ship-location": {
                JSONObject s = ship(JSON.parseObject(body).getString("vessel"));
                return ok(s == null ? null : withoutTrack(s));
            }
            case "/gs/ais/ship-trajectory": {
                JSONObject req = JSON.parseObject(body);
                JSONObject s = ship(req.getString("vessel"));
                long from = millis(req.getString("startTime"));
                long to = millis(req.getString("endTime"));
                List<JSONObject> points = new ArrayList<>();
                for (JSONObject p : list(s == null ? null : s.getJSONArray("track"))) {
                    long t = millis(p.getString("utc"));
                    if (t >= from && t <= to) {
                        points.add(p);
                    }
                }
                points.sort((a, b) -> a.getString("utc").compareTo(b.getString("utc")));
                return ok(new JSONArray(new ArrayList<>(points)));
            }
            case "/gs/shipping/info/box-node": {
                JSONArray out = new JSONArray();
                for (JSONObject e : events(number)) {
                    out.add(times(pick(e, "vesselName", "eventTime", "dateUpdateTime", "voyage", "statusCd", "ctnrNo"),
                            "eventTime", "dateUpdateTime"));
                }
                return ok(out);
            }
            case "/gs/ship-ctnr-status/page": {
                List<JSONObject> all = events(query(q, "ctnrNo"));
                int pageNo = Integer.parseInt(nvl(query(q, "pageNo"), "1"));
                int pageSize = Integer.parseInt(nvl(query(q, "pageSize"), "10"));
                JSONArray page = new JSONArray();
                for (int i = (pageNo - 1) * pageSize; i < all.size() && i < pageNo * pageSize; i++) {
                    page.add(times(pick(all.get(i), "ctnrNo", "statusCd", "statusDesc", "statusDescEn", "eventTime",
                            "placeCd", "place", "vesselName", "voyage", "sourceCd", "transportMode"), "eventTime"));
                }
                JSONObject d = new JSONObject(true);
                d.put("list", page);
                d.put("total", all.size());
                return ok(d);
            }
            case "/gs/shipping/port/box": {
                JSONObject bill = billOf(number);
                JSONObject port = null;
                for (JSONObject p : list(data.getJSONArray("ports"))) {
                    if (bill != null && p.getString("name").equals(bill.getString("pod"))) {
                        port = p;
                    }
                }
                return ok(port);
            }
            case "/gs/shipping/relay/info": {
                JSONObject bill = bill(number);
                return ok(bill == null ? new JSONArray() : new JSONArray(new ArrayList<>(list(bill.getJSONArray("relays")))));
            }
            case "/gs/shipping/sum/count": {
                long now = now();
                Set<String> total = new LinkedHashSet<>();
                Set<String> onWay = new LinkedHashSet<>();
                Set<String> arrived = new LinkedHashSet<>();
                Set<String> willArrive = new LinkedHashSet<>();
                for (JSONObject b : list(data.getJSONArray("bills"))) {
                    String v = b.getString("vesselName");
                    total.add(v);
                    long etd = millis(b.getString("etd"));
                    long eta = millis(b.getString("eta"));
                    if (eta <= now) {
                        arrived.add(v);
                    } else if (etd <= now) {
                        onWay.add(v);
                        if (eta - now <= 7 * DAY) {
                            willArrive.add(v);
                        }
                    }
                }
                JSONObject d = new JSONObject(true);
                d.put("totalCount", total.size());
                d.put("onWayCount", onWay.size());
                d.put("arrivedCount", arrived.size());
                d.put("willArrivedCount", willArrive.size());
                return ok(d);
            }
            case "/gs/shipping/sum/ship": {
                long now = now();
                Set<String> onWay = new LinkedHashSet<>();
                for (JSONObject b : list(data.getJSONArray("bills"))) {
                    if (millis(b.getString("etd")) <= now && now < millis(b.getString("eta"))) {
                        onWay.add(b.getString("vesselName"));
                    }
                }
                JSONArray out = new JSONArray();
                for (String v : onWay) {
                    JSONObject s = ship(v);
                    if (s != null) {
                        out.add(withoutTrack(s));
                    }
                }
                return ok(out);
            }
            case "/gs/shipping/sum/info": {
                Map<String, JSONObject> routes = new LinkedHashMap<>();
                for (JSONObject b : list(data.getJSONArray("bills"))) {
                    JSONObject route = routes.computeIfAbsent(b.getString("pol") + "->" + b.getString("pod"), k -> {
                        JSONObject r = new JSONObject(true);
                        r.put("polName", b.getString("pol"));
                        r.put("podName", b.getString("pod"));
                        r.put("polNameEn", b.getString("polNameEn"));
                        r.put("podNameEn", b.getString("podNameEn"));
                        r.put("data", new JSONArray());
                        return r;
                    });
                    JSONObject row = new JSONObject(true);
                    row.put("shipName", b.getString("vesselName"));
                    row.put("voyage", b.getString("voyage"));
                    row.put("bol", b.getString("referenceNo"));
                    row.put("eta", millis(b.getString("eta")));
                    row.put("etd", millis(b.getString("etd")));
                    route.getJSONArray("data").add(row);
                }
                return ok(new JSONArray(new ArrayList<>(routes.values())));
            }
            default:
                return fail(404, "接口不存在：" + path);
        }
    }

    private JSONObject login(HttpExchange ex, String text) {
        if (!"POST".equals(ex.getRequestMethod())) {
            return fail(405, "请求方法不正确");
        }
        JSONObject body = object(text);
        String tenant = data.getString("tenantId");
        if (tenant != null && !tenant.equals(ex.getRequestHeaders().getFirst("tenant-id"))) {
            return fail(401, "租户不存在");
        }
        for (JSONObject u : list(data.getJSONArray("users"))) {
            if (u.getString("username").equals(body.getString("username"))
                    && u.getString("password").equals(body.getString("password"))) {
                String token = newToken();
                JSONObject d = new JSONObject(true);
                d.put("accessToken", token);
                d.put("expiresTime", System.currentTimeMillis()
                        + (data.containsKey("tokenMinutes") ? data.getLongValue("tokenMinutes") : 120L) * 60 * 1000);
                return ok(d);
            }
        }
        return fail(401, "账号或密码不正确");
    }

    /** A bill by its number. */
    private JSONObject bill(String number) {
        for (JSONObject b : list(data.getJSONArray("bills"))) {
            if (b.getString("referenceNo").equals(number)) {
                return b;
            }
        }
        return null;
    }

    /** A bill by its number or by one of its containers. */
    private JSONObject billOf(String number) {
        JSONObject bill = bill(number);
        if (bill != null) {
            return bill;
        }
        for (JSONObject b : list(data.getJSONArray("bills"))) {
            for (JSONObject box : list(b.getJSONArray("boxes"))) {
                if (box.getString("ctnrNo").equals(number)) {
                    return b;
                }
            }
        }
        return null;
    }

    private JSONObject ship(String name) {
        for (JSONObject s : list(data.getJSONArray("ships"))) {
            if (s.getString("vslName").equals(name)) {
                return s;
            }
        }
        return null;
    }

    private List<JSONObject> events(String ctnrNo) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject e : list(data.getJSONArray("boxEvents"))) {
            if (e.getString("ctnrNo").equals(ctnrNo)) {
                out.add(e);
            }
        }
        return out;
    }

    private long now() throws ParseException {
        return data.containsKey("now") ? millis(data.getString("now")) : System.currentTimeMillis();
    }

    private static JSONObject withoutTrack(JSONObject ship) {
        JSONObject s = new JSONObject(true);
        s.putAll(ship);
        s.remove("track");
        return s;
    }

    private static JSONObject pick(JSONObject o, String... keys) {
        JSONObject r = new JSONObject(true);
        for (String k : keys) {
            if (o.containsKey(k)) {
                r.put(k, o.get(k));
            }
        }
        return r;
    }

    /** A copy with the named times as epoch milliseconds. */
    private static JSONObject times(JSONObject o, String... keys) throws ParseException {
        JSONObject r = new JSONObject(true);
        r.putAll(o);
        for (String k : keys) {
            String v = o.getString(k);
            if (v != null && !v.isEmpty()) {
                r.put(k, millis(v));
            }
        }
        return r;
    }

    private static long millis(String time) throws ParseException {
        if (time == null) {
            throw new ParseException("时间为空", 0);
        }
        return new SimpleDateFormat(time.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(time).getTime();
    }

    private static Collection<String> strings(String body) {
        JSONArray a = body.isEmpty() ? new JSONArray() : JSON.parseArray(body);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.size(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    private static String nvl(String v, String other) {
        return v == null || v.isEmpty() ? other : v;
    }

    /** Answers with the null values written out. */
    @Override
    protected void answer(HttpExchange ex, JSONObject result) throws IOException {
        answer(ex, 200, JSON_TYPE, JSON.toJSONString(result, SerializerFeature.WriteMapNullValue));
    }
}
