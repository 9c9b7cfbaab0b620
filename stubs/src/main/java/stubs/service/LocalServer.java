// Stand-in for an outside service: common plumbing of the local replacement servers (start on a free 127.0.0.1 port, JSON in and out).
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
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * What the local servers share: the data given to them, starting on a free port of 127.0.0.1 and stopping, the
 * requests they note, the tokens they issue at sign-in, reading a request (body, query) and answering it (JSON
 * {code, data, msg}). A server names its contexts in {@link #createContexts(HttpServer)}.
 */
public abstract class LocalServer {
    /** The content type of a JSON answer. */
    protected static final String JSON_TYPE = "application/json;charset=UTF-8";

    /** The data given to the server (an empty object for none). */
    protected final JSONObject data;
    private final List<String> requests = new ArrayList<>();
    private final Set<String> issued = new HashSet<>();
    private HttpServer server;

    protected LocalServer(JSONObject data) {
        this.data = data == null ? new JSONObject() : data;
    }

    /** Starts on a free 127.0.0.1 port; returns the base address, e.g. http://127.0.0.1:40123. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        createContexts(server);
        server.start();
        return address();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Creates the server's contexts (paths and their handlers). */
    protected abstract void createContexts(HttpServer server);

    /** The base address of the running server, e.g. http://127.0.0.1:40123. */
    protected String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ---- requests noted ----

    /** Notes a request received. */
    protected synchronized void record(String request) {
        requests.add(request);
    }

    /** Notes a request received as "METHOD path?query". */
    protected void record(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        record(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (q == null ? "" : "?" + q));
    }

    /** The requests received, in order (as each server notes them: "METHOD path?query", a path, ...). */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- tokens ----

    /** A new token (a UUID without dashes), known from now on. */
    protected synchronized String newToken() {
        String token = UUID.randomUUID().toString().replace("-", "");
        issued.add(token);
        return token;
    }

    /** Whether the token was issued here. */
    protected synchronized boolean knows(String token) {
        return issued.contains(token);
    }

    /** Whether header Authorization is "Bearer " + a token issued here. */
    protected boolean bearer(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") && knows(auth.substring(7));
    }

    /**
     * The sign-in {username, password} (header tenant-id) of the admin API: {code 0, data {userId, accessToken}} with a
     * new token for one of the data's "users" (when the data has a "tenantId", only with that tenant), else {code 401, msg}.
     */
    protected JSONObject signIn(HttpExchange ex, JSONObject body) {
        String tenant = data.getString("tenantId");
        if (tenant != null && !tenant.equals(ex.getRequestHeaders().getFirst("tenant-id"))) {
            return fail(401, "租户不存在");
        }
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; users != null && i < users.size(); i++) {
            JSONObject u = users.getJSONObject(i);
            if (u.getString("username").equals(body.getString("username"))
                    && u.getString("password").equals(body.getString("password"))) {
                String token = newToken();
                JSONObject d = new JSONObject(true);
                d.put("userId", i + 1);
                d.put("accessToken", token);
                return ok(d);
            }
        }
        return fail(401, "账号或密码不正确");
    }

    // ---- reading a request ----

    /** The request body's bytes. */
    protected static byte[] bytes(HttpExchange ex) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toByteArray();
    }

    /** The request body as UTF-8 text. */
    protected static String text(HttpExchange ex) throws IOException {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    /** The request body as a JSON object (an empty one for an empty body). */
    protected static JSONObject body(HttpExchange ex) throws IOException {
        return object(text(ex));
    }

    /** The JSON object of the text (an empty one for no text). */
    protected static JSONObject object(String text) {
        return text.isEmpty() ? new JSONObject() : JSON.parseObject(text);
    }

    /** The decoded parameters of a raw query, in order (the last of a repeated name wins). */
    protected static Map<String, String> query(String rawQuery) {
        Map<String, String> q = new LinkedHashMap<>();
        if (rawQuery == null) {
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

    /** The decoded value of the first parameter of that name in a raw query, or null. */
    protected static String query(String rawQuery, String name) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            if (name.equals(URLDecoder.decode(key, StandardCharsets.UTF_8))) {
                return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    /** Where the bytes p first stand in a at or after index from, or -1 (multipart bodies are split with it). */
    protected static int indexOf(byte[] a, byte[] p, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) {
                if (a[i + j] != p[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The objects of a JSON array (none for no array). */
    protected static List<JSONObject> list(JSONArray a) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.size(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    // ---- answering ----

    /** {code 0, data, msg ""}. */
    protected static JSONObject ok(Object d) {
        JSONObject r = new JSONObject(true);
        r.put("code", 0);
        r.put("data", d);
        r.put("msg", "");
        return r;
    }

    /** {code, msg}, without data. */
    protected static JSONObject fail(int code, String msg) {
        JSONObject r = new JSONObject(true);
        r.put("code", code);
        r.put("msg", msg);
        return r;
    }

    /** Works out the JSON answer to a request. */
    protected interface JsonHandler {
        JSONObject handle(HttpExchange ex) throws IOException;
    }

    /** A handler that answers the JSON the given one works out, or {@link #failed(Exception)} when that throws. */
    protected HttpHandler json(JsonHandler handler) {
        return ex -> {
            JSONObject r;
            try {
                r = handler.handle(ex);
            } catch (RuntimeException e) {
                r = failed(e);
            }
            answer(ex, r);
        };
    }

    /** The answer to a request whose handling threw e: {code 500, msg}. */
    protected JSONObject failed(Exception e) {
        return fail(500, String.valueOf(e));
    }

    /** Answers 200 with the JSON (UTF-8). */
    protected void answer(HttpExchange ex, JSONObject result) throws IOException {
        answer(ex, 200, JSON_TYPE, result.toJSONString());
    }

    /** Answers the status with the text (UTF-8) of that content type. */
    protected static void answer(HttpExchange ex, int status, String type, String text) throws IOException {
        answer(ex, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Answers the status with the bytes of that content type. */
    protected static void answer(HttpExchange ex, int status, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(b);
        }
    }
}
