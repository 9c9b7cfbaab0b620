// Stand-in for the host platform: a small real HTTP client (HttpURLConnection).
package kd.bos.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class HttpClientUtils {
    /** GET with the parameters as query string; returns the body. */
    public static String get(String url, Map<String, String> headers, Map<String, Object> params,
            int connectTimeout, int readTimeout) {
        StringBuilder u = new StringBuilder(url);
        if (params != null && !params.isEmpty()) {
            char sep = url.contains("?") ? '&' : '?';
            for (Map.Entry<String, Object> e : params.entrySet()) {
                u.append(sep).append(enc(e.getKey())).append('=').append(enc(String.valueOf(e.getValue())));
                sep = '&';
            }
        }
        try {
            return send("GET", u.toString(), headers, null, null, connectTimeout, readTimeout);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** POST with the body as JSON; returns the body. */
    public static String postAppJson(String url, Map<String, String> headers, Map<String, Object> body,
            int connectTimeout, int readTimeout) throws IOException {
        return send("POST", url, headers, JSON.toJSONString(body), "application/json;charset=UTF-8",
                connectTimeout, readTimeout);
    }

    private static String send(String method, String url, Map<String, String> headers, String body,
            String contentType, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                c.setRequestProperty(e.getKey(), e.getValue());
            }
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = c.getResponseCode();
        InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream is = in) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8);
        if (code >= 400) {
            throw new IOException("HTTP " + code + " " + url + ": " + text);
        }
        return text;
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }
}
