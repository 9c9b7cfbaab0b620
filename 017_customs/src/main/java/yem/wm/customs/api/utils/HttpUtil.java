/*
 * Fluent builder for a single HTTP call. Callers chain setters that record the URL, method,
 * headers, query pairs, body and content type on the instance. execute() then appends the query
 * pairs to the URL, builds a GET or POST, adds the headers and returns the response body as a
 * UTF-8 string. Every instance shares one static client, and the builder's fields are not reset
 * after execute, so a second call reuses the earlier state.
 */
package yem.wm.customs.api.utils;

import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpUtil {
    /**
     * Shared by every builder; execute closes each response but never closes this client.
     */
    private static final CloseableHttpClient httpClient = HttpClients.createDefault();

    private String url;
    /**
     * Stays GET unless post() is called; execute treats any other value as GET.
     */
    private String method = "GET";
    private Map<String, String> headers = new HashMap<>();
    private String body;
    /**
     * Backed by a HashMap, so query pairs are joined in no guaranteed order.
     */
    private Map<String, String> queris = new HashMap<>();

    /**
     * Only reaches the request when no Content-Type header was set before execute.
     */
    private String contentType ="application/json;charset=utf-8";

    // 静态工厂方法
    public static HttpUtil create() { return new HttpUtil(); }

    // URL设置（支持链式调用）
    public HttpUtil url(String url) {
        this.url = url; // 存储原始URL
        return this;
    }



    // 请求方法设置
    public HttpUtil post() { method = "POST"; return this; }

    // Header设置
    public HttpUtil headers(Map<String, String> headers) {
        // Merged into the existing headers, so an incoming key replaces an earlier value.
        this.headers.putAll(headers);
        return this;
    }

    public HttpUtil header(String name, String value) {
            headers.put(name, value);
           return this;
    }

    public HttpUtil token(String token) {
            // Replaces any Authorization value set earlier through header().
            headers.put("Authorization", "Bearer " + token);
            return this;

    }

    // 请求体设置
    public HttpUtil body(String body) {
            this.body = body;
            return this;
    }

        public HttpUtil body(JSONObject body){
            // Serialized at call time, so later changes to the JSONObject are not sent.
            this.body = body.toJSONString();
            return this;
        }

    // 查询参数设置
    public HttpUtil query(String k, String v) {
        // A repeated key keeps only the last value.
        queris.put(k, v);
        return this;
    }

    // Content-Type设置
    public HttpUtil contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    // 执行请求（在此时拼接查询参数）
    public String execute() throws Exception {
        String requestUrl = url;
        // 拼接查询参数
        if (queris != null && !queris.isEmpty()) {
            String queryString = toQueryString(queris);
            if (requestUrl.contains("?")) {
                requestUrl += "&" + queryString;
            } else {
                requestUrl += "?" + queryString;
            }
        }

        // 创建请求对象
        HttpRequestBase request;
        if ("POST".equalsIgnoreCase(method)) {
            HttpPost post = new HttpPost(requestUrl);
            // A POST without a body is sent with no entity, and a body set on a GET is ignored.
            if (body != null) {
                StringEntity entity = new StringEntity(body, StandardCharsets.UTF_8);
                post.setEntity(entity);
            }
            request = post;
        } else {
            request = new HttpGet(requestUrl);
        }

        // Restores the JSON default when contentType was given null or an empty string.
        if (contentType == null || contentType.isEmpty()) {
            this.contentType = "application/json;charset=utf-8";
        }

        // putIfAbsent keeps an explicit Content-Type header, and it also stores the value in the
        // instance's headers, so a later contentType() change does not affect a repeated execute.
        headers.putIfAbsent("Content-Type", contentType);

        // 添加请求头
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }

        // try-with-resources closes the response after its entity has been read into the string.
        try (CloseableHttpResponse response = httpClient.execute(request)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    // 将Map转换为查询字符串
    private String toQueryString(Map<String, String> queryParams) {
        return queryParams.entrySet()
                .stream()
                .map(entry -> encode(entry.getKey()) + "=" + encode(entry.getValue()))
                .collect(Collectors.joining("&"));
    }

    // URL编码工具方法
    private String encode(String value) {
        try {
            // A null key or value makes encode throw, and the catch rewraps that as a
            // RuntimeException.
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (Exception e) {
            throw new RuntimeException("URL encoding failed", e);
        }
    }
}
