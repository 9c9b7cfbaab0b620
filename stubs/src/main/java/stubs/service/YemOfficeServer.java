// Stand-in for an outside service: the YemOffice document editor server (sign-in, then its bookmark editor page for a token).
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
 * Answers from the data given to it: {@code {"tenantId": "1", "users": [{"username": "u", "password": "p"}]}}.
 * <ul>
 * <li>POST /admin-api/system/auth/login {username, password} (header tenant-id): {code 0, data {userId, accessToken}}
 * for a known user of that tenant, else {code 401, msg} without data.</li>
 * <li>GET /infra/file/bookmark?token= : the editor page (text/html) for a token it gave, else 401.</li>
 * </ul>
 * Use: {@code YemOfficeServer s = new YemOfficeServer(data); String url = s.start(); ... s.stop();}
 */
public class YemOfficeServer {
    private final JSONObject data;
    private final Set<String> tokens = new HashSet<>();
    private final List<String> requests = new ArrayList<>();
    private HttpServer server;

    public YemOfficeServer(JSONObject data) {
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
            answer(ex, 200, "application/json;charset=UTF-8", r.toJSONString());
        });
        server.createContext("/infra/file/bookmark", ex -> {
            String token = token(ex.getRequestURI().getRawQuery());
            synchronized (this) {
                requests.add(ex.getRequestURI().getPath());
            }
            if (token != null && knows(token)) {
                answer(ex, 200, "text/html;charset=UTF-8", "<html><body data-token=\"" + token + "\">YemOffice bookmark editor</body></html>");
            } else {
                answer(ex, 401, "text/plain;charset=UTF-8", "token invalid");
            }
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

    /** The requests received (paths), in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private synchronized boolean knows(String token) {
        return tokens.contains(token);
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

    private static String token(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("token=")) {
                return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        return null;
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

    private static void answer(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
