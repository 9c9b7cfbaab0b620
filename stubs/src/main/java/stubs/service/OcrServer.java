// Stand-in for an outside service: the OCR recognition gateway (sign-in, then recognition of an uploaded picture against a prompt template).
package stubs.service;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the data given to it, {@code {"tenantId": "1", "users": [{"username": "u", "password": "p"}]}},
 * and from the file sent to it. It reads no pixels: the text of the file (UTF-8) stands for what the
 * recognition reads off the page:
 * <ul>
 * <li>a line "名称：值" (or "名称: 值") is a field;</li>
 * <li>a line with a name and no value, followed by a header line "列|列|..." and rows "值|值|...", is a table
 * (its rows end at a blank line or a line without "|");</li>
 * <li>a line "---" starts the next document of the same file (several bills on one picture).</li>
 * </ul>
 * Endpoints:
 * <ul>
 * <li>POST /admin-api/system/auth/login {username, password} (header tenant-id): {code 0, data {accessToken}} for a
 * known user, else {code 401, msg} without data.</li>
 * <li>POST /admin-api/system/DeepSeekocr/yemocr and /yemocr-image (multipart: file, msg) and /yemalibabaocr (JSON
 * {base64: "data:&lt;mime&gt;;base64,...", msg}), header Authorization "Bearer " + a token it gave: msg is the template
 * JSON, a line break, then the remark. data is a JSON string: for an object template every template key in order,
 * with the document's value (the template's own value when the document has none; for an array key one object per
 * table row, keyed like the template's element), then the document's other fields; for an array template (batch)
 * one flat object per document, keyed by every key of the template's elements. Without a template (free text) data
 * is the document's fields. {code 500, msg} when the file has no readable text.</li>
 * <li>POST /admin-api/system/DeepSeekocr/yemdeepseekocr (multipart: file, msg, first_page, last_page): data {json: the
 * document's fields as a JSON string, markdown: the document as markdown}.</li>
 * </ul>
 * Use: {@code OcrServer s = new OcrServer(data); String url = s.start(); ... s.stop();}
 */
public class OcrServer extends LocalServer {
    private static final String OCR = "/admin-api/system/DeepSeekocr/";

    public OcrServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/admin-api/system/auth/login", json(ex -> handle(ex, "login")));
        server.createContext(OCR + "yemocr", json(ex -> handle(ex, "yemocr")));
        server.createContext(OCR + "yemocr-image", json(ex -> handle(ex, "yemocr")));
        server.createContext(OCR + "yemalibabaocr", json(ex -> handle(ex, "yemalibabaocr")));
        server.createContext(OCR + "yemdeepseekocr", json(ex -> handle(ex, "yemdeepseekocr")));
    }

    private synchronized JSONObject handle(HttpExchange ex, String kind) throws IOException {
        record(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        byte[] body = bytes(ex);
        if (!"POST".equals(ex.getRequestMethod())) {
            return fail(405, "请求方法不正确");
        }
        if ("login".equals(kind)) {
            return signIn(ex, object(new String(body, StandardCharsets.UTF_8)));
        }
        if (!bearer(ex)) {
            return fail(401, "账号未登录");
        }
        byte[] file;
        String msg;
        if ("yemalibabaocr".equals(kind)) {
            JSONObject json = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            String base64 = json == null ? null : json.getString("base64");
            int comma = base64 == null ? -1 : base64.indexOf(',');
            if (base64 == null || !base64.startsWith("data:") || comma < 0) {
                return fail(400, "图片base64格式不正确");
            }
            file = Base64.getDecoder().decode(base64.substring(comma + 1));
            msg = json.getString("msg");
        } else {
            Map<String, byte[]> parts = parts(ex.getRequestHeaders().getFirst("Content-Type"), body);
            file = parts.get("file");
            msg = parts.containsKey("msg") ? new String(parts.get("msg"), StandardCharsets.UTF_8) : null;
            if (file == null) {
                return fail(400, "未上传文件");
            }
        }
        List<Map<String, Object>> docs = documents(file);
        if (docs == null) {
            return fail(500, "未识别到文字内容");
        }
        if ("yemdeepseekocr".equals(kind)) {
            JSONObject d = new JSONObject(true);
            d.put("json", JSON.toJSONString(docs.size() == 1 ? docs.get(0) : docs));
            d.put("markdown", markdown(docs));
            return ok(d);
        }
        return ok(JSON.toJSONString(fill(template(msg), docs)));
    }

    // ---- reading the document ----

    /** The documents of the file (fields in order, tables as lists of rows), or null when it has no readable text. */
    static List<Map<String, Object>> documents(byte[] file) {
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(file)).toString();
        } catch (CharacterCodingException e) {
            return null;
        }
        if (text.indexOf('\0') >= 0) {
            return null;
        }
        List<Map<String, Object>> docs = new ArrayList<>();
        Map<String, Object> doc = new LinkedHashMap<>();
        String[] lines = text.replace("\r", "").split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if ("---".equals(line)) {
                if (!doc.isEmpty()) {
                    docs.add(doc);
                }
                doc = new LinkedHashMap<>();
                continue;
            }
            if (line.isEmpty()) {
                continue;
            }
            int colon = colon(line);
            String name = colon < 0 ? line : line.substring(0, colon).trim();
            String value = colon < 0 ? "" : line.substring(colon + 1).trim();
            if (value.isEmpty() && i + 1 < lines.length && lines[i + 1].contains("|")) {
                // 表格：名称行、表头行、数据行
                String[] heads = cells(lines[++i]);
                List<Map<String, Object>> rows = new ArrayList<>();
                while (i + 1 < lines.length && lines[i + 1].contains("|")) {
                    String[] cells = cells(lines[++i]);
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 0; c < heads.length; c++) {
                        row.put(heads[c], c < cells.length ? cells[c] : "");
                    }
                    rows.add(row);
                }
                doc.put(name, rows);
            } else if (colon > 0) {
                doc.put(name, value);
            }
        }
        if (!doc.isEmpty()) {
            docs.add(doc);
        }
        return docs.isEmpty() ? null : docs;
    }

    private static int colon(String line) {
        int a = line.indexOf('：');
        int b = line.indexOf(':');
        return a < 0 ? b : b < 0 ? a : Math.min(a, b);
    }

    private static String[] cells(String line) {
        String[] c = line.trim().split("\\|", -1);
        for (int i = 0; i < c.length; i++) {
            c[i] = c[i].trim();
        }
        return c;
    }

    // ---- answering the template ----

    /** The template at the head of msg (up to the first line break after which it parses as JSON), or null. */
    static Object template(String msg) {
        if (msg == null) {
            return null;
        }
        for (int at = msg.indexOf('\n'); ; at = msg.indexOf('\n', at + 1)) {
            String head = at < 0 ? msg : msg.substring(0, at);
            try {
                Object t = JSON.parse(head, Feature.OrderedField);
                if (t instanceof JSONObject || t instanceof JSONArray) {
                    return t;
                }
            } catch (RuntimeException e) {
                // not yet a whole JSON value
            }
            if (at < 0) {
                return null;
            }
        }
    }

    static Object fill(Object template, List<Map<String, Object>> docs) {
        if (template instanceof JSONArray) {
            // 批量识别：每张单据一个对象，键为模板各元素的全部键
            Map<String, Object> keys = new LinkedHashMap<>();
            for (Object element : (JSONArray) template) {
                if (element instanceof JSONObject) {
                    flatKeys((JSONObject) element, keys);
                }
            }
            JSONArray out = new JSONArray();
            for (Map<String, Object> doc : docs) {
                JSONObject o = new JSONObject(true);
                for (Map.Entry<String, Object> k : keys.entrySet()) {
                    o.put(k.getKey(), doc.containsKey(k.getKey()) ? doc.get(k.getKey()) : k.getValue());
                }
                rest(o, doc);
                out.add(o);
            }
            return out;
        }
        Map<String, Object> doc = docs.get(0);
        JSONObject o = new JSONObject(true);
        if (template instanceof JSONObject) {
            for (Map.Entry<String, Object> t : ((JSONObject) template).entrySet()) {
                Object v = doc.get(t.getKey());
                if (t.getValue() instanceof JSONArray) {
                    o.put(t.getKey(), rows((JSONArray) t.getValue(), v));
                } else {
                    o.put(t.getKey(), v instanceof String ? v : t.getValue());
                }
            }
        }
        rest(o, doc);
        return o;
    }

    private static void flatKeys(JSONObject element, Map<String, Object> keys) {
        for (Map.Entry<String, Object> e : element.entrySet()) {
            if (e.getValue() instanceof JSONArray) {
                for (Object row : (JSONArray) e.getValue()) {
                    if (row instanceof JSONObject) {
                        flatKeys((JSONObject) row, keys);
                    }
                }
            } else if (!keys.containsKey(e.getKey())) {
                keys.put(e.getKey(), e.getValue());
            }
        }
    }

    /** The table's rows keyed like the template's element (its own value where the row has none). */
    private static JSONArray rows(JSONArray template, Object table) {
        JSONArray out = new JSONArray();
        JSONObject element = template.isEmpty() || !(template.get(0) instanceof JSONObject) ? new JSONObject()
                : template.getJSONObject(0);
        if (table instanceof List) {
            for (Object r : (List<?>) table) {
                Map<?, ?> row = (Map<?, ?>) r;
                JSONObject o = new JSONObject(true);
                for (Map.Entry<String, Object> k : element.entrySet()) {
                    Object v = row.get(k.getKey());
                    o.put(k.getKey(), v != null && !"".equals(v) ? v : k.getValue());
                }
                out.add(o);
            }
        }
        return out;
    }

    private static void rest(JSONObject o, Map<String, Object> doc) {
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            if (!o.containsKey(e.getKey())) {
                o.put(e.getKey(), e.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    static String markdown(List<Map<String, Object>> docs) {
        StringBuilder sb = new StringBuilder();
        for (int d = 0; d < docs.size(); d++) {
            if (d > 0) {
                sb.append("\n---\n\n");
            }
            for (Map.Entry<String, Object> e : docs.get(d).entrySet()) {
                if (e.getValue() instanceof List) {
                    List<Map<String, Object>> rows = (List<Map<String, Object>>) e.getValue();
                    sb.append("\n### ").append(e.getKey()).append("\n\n");
                    if (!rows.isEmpty()) {
                        List<String> heads = new ArrayList<>(rows.get(0).keySet());
                        sb.append("| ").append(String.join(" | ", heads)).append(" |\n|");
                        for (int i = 0; i < heads.size(); i++) {
                            sb.append(" --- |");
                        }
                        sb.append('\n');
                        for (Map<String, Object> row : rows) {
                            List<String> cells = new ArrayList<>();
                            for (String h : heads) {
                                cells.add(String.valueOf(row.get(h)));
                            }
                            sb.append("| ").append(String.join(" | ", cells)).append(" |\n");
                        }
                    }
                    sb.append('\n');
                } else {
                    sb.append("**").append(e.getKey()).append("**：").append(e.getValue()).append("  \n");
                }
            }
        }
        return sb.toString();
    }

    // ---- HTTP ----

    /** The parts of a multipart/form-data body by name. */
    static Map<String, byte[]> parts(String contentType, byte[] body) {
        Map<String, byte[]> out = new LinkedHashMap<>();
        int b = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (b < 0) {
            return out;
        }
        String boundary = contentType.substring(b + 9).split(";")[0].trim().replace("\"", "");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, delim, start);
            if (next < 0) {
                break;
            }
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd > 0 && headEnd < next) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                int end = next - 2;
                byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
                System.arraycopy(body, headEnd + 4, content, 0, content.length);
                int n = head.indexOf("name=\"");
                if (n >= 0) {
                    out.put(head.substring(n + 6, head.indexOf('"', n + 6)), content);
                }
            }
            at = next;
        }
        return out;
    }
}
