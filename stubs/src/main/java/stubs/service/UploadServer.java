// Stand-in for an outside service: the file service's attachment upload endpoint (multipart upload, then download).
package stubs.service;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the data given to it: {@code {"tokens": ["t1"]}}.
 * <ul>
 * <li>POST {any prefix}/attachment/uploadFile.do, multipart/form-data with a "file" part (header accessToken =
 * one of the tokens): stores the file and answers {url, name, size}, the url being where it can be
 * downloaded; an unknown token gives {code 401, msg} without url.</li>
 * <li>GET {any prefix}/attachment/download.do?id=N: the bytes stored under that id (404 when none).</li>
 * </ul>
 * Use: {@code UploadServer s = new UploadServer(data); String url = s.start(); ... s.files(); s.stop();}
 */
public class UploadServer extends LocalServer {
    private final Set<String> tokens = new HashSet<>();
    private final Map<String, Stored> files = new LinkedHashMap<>();
    private String base;

    /** A stored file: its name, the form fields sent with it and its bytes. */
    public static final class Stored {
        public final String name;
        public final Map<String, String> fields;
        public final byte[] bytes;

        Stored(String name, Map<String, String> fields, byte[] bytes) {
            this.name = name;
            this.fields = fields;
            this.bytes = bytes;
        }
    }

    public UploadServer(JSONObject data) {
        super(data);
        JSONArray t = this.data.getJSONArray("tokens");
        for (int i = 0; t != null && i < t.size(); i++) {
            tokens.add(t.getString(i));
        }
    }

    /** Starts on a free 127.0.0.1 port; returns the base address with a closing slash, e.g. http://127.0.0.1:40123/. */
    @Override
    public String start() throws IOException {
        base = super.start() + "/";
        return base;
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                if ("POST".equals(ex.getRequestMethod()) && path.endsWith("attachment/uploadFile.do")) {
                    answer(ex, 200, JSON_TYPE, upload(ex).toJSONString());
                } else if ("GET".equals(ex.getRequestMethod()) && path.endsWith("attachment/download.do")) {
                    String q = ex.getRequestURI().getQuery();
                    Stored s = q != null && q.startsWith("id=") ? stored(q.substring(3)) : null;
                    if (s == null) {
                        answer(ex, 404, "text/plain", "not found");
                    } else {
                        answer(ex, 200, "application/octet-stream", s.bytes);
                    }
                } else {
                    answer(ex, 404, "text/plain", "not found");
                }
            } catch (RuntimeException e) {
                answer(ex, 500, "text/plain", String.valueOf(e));
            }
        });
    }

    /** The files stored, by id, in order. */
    public synchronized Map<String, Stored> files() {
        return new LinkedHashMap<>(files);
    }

    private synchronized Stored stored(String id) {
        return files.get(id);
    }

    private synchronized JSONObject upload(HttpExchange ex) throws IOException {
        JSONObject r = new JSONObject(true);
        if (!tokens.contains(ex.getRequestHeaders().getFirst("accessToken"))) {
            r.put("code", 401);
            r.put("msg", "accessToken无效");
            return r;
        }
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        int b = type == null ? -1 : type.indexOf("boundary=");
        if (b < 0) {
            r.put("code", 400);
            r.put("msg", "不是multipart/form-data请求");
            return r;
        }
        byte[] body = bytes(ex);
        String fileName = null;
        byte[] fileBytes = null;
        Map<String, String> fields = new LinkedHashMap<>();
        for (byte[] part : parts(body, type.substring(b + "boundary=".length()).trim())) {
            int split = indexOf(part, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0);
            if (split < 0) {
                continue;
            }
            String headers = new String(part, 0, split, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(part, split + 4, part.length);
            String name = attribute(headers, "name");
            String filename = attribute(headers, "filename");
            if ("file".equals(name) && filename != null) {
                fileName = filename;
                fileBytes = content;
            } else if (name != null) {
                fields.put(name, new String(content, StandardCharsets.UTF_8));
            }
        }
        if (fileBytes == null) {
            r.put("code", 400);
            r.put("msg", "没有文件");
            return r;
        }
        String id = String.valueOf(files.size() + 1);
        files.put(id, new Stored(fileName, fields, fileBytes));
        r.put("url", base + "attachment/download.do?id=" + id);
        r.put("name", fileName);
        r.put("size", fileBytes.length);
        return r;
    }

    /** The parts of a multipart body (each: headers, blank line, content), without the closing CRLF. */
    private static List<byte[]> parts(byte[] body, String boundary) {
        List<byte[]> out = new ArrayList<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            // "--" right after the delimiter closes the body
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0) {
                break;
            }
            out.add(Arrays.copyOfRange(body, start, next));
            at = next + 2;
        }
        return out;
    }

    /** name="x" in a Content-Disposition header. */
    private static String attribute(String headers, String key) {
        String k = "; " + key + "=\"";
        int i = headers.indexOf(k);
        if (i < 0) {
            return null;
        }
        int end = headers.indexOf('"', i + k.length());
        return end < 0 ? null : headers.substring(i + k.length(), end);
    }
}
