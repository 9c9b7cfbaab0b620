package yem.base.common.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * http请求工具
 */
public class HttpHelper {

    /**
     * 连接、读取、等待连接的超时时间均为100秒
     */
    private static final RequestConfig REQUEST_CONFIG = RequestConfig.custom().setSocketTimeout(100000)
            .setConnectTimeout(100000).setConnectionRequestTimeout(100000).build();

    /**
     * post请求，请求体为json字符串
     *
     * @param url     请求地址
     * @param headers 请求头，可为null
     * @param body    请求体(json)
     * @return 响应内容(UTF-8)
     * @throws IOException
     */
    public static String httpPost(String url, Map<String, String> headers, String body) throws IOException {
        // Each call builds its own request; only the body and the JSON type differ from the GET
        // path.
        HttpPost httpPost = new HttpPost(url);
        setHeaders(httpPost, headers);
        // The body is sent as UTF-8 JSON; a Content-Type given in headers still names the type,
        // because an entity's own type header is only added when none is set.
        httpPost.setEntity(new StringEntity(body == null ? "" : body, ContentType.APPLICATION_JSON));
        return executeToString(httpPost);
    }

    /**
     * post请求，请求体为multipart(上传文件)
     *
     * @param url     请求地址
     * @param headers 请求头，可为null
     * @param builder 已组装好的multipart请求体
     * @return 响应内容(UTF-8)
     * @throws IOException
     */
    public static String httpPost(String url, Map<String, String> headers, MultipartEntityBuilder builder)
            throws IOException {
        HttpPost httpPost = new HttpPost(url);
        setHeaders(httpPost, headers);
        // The multipart entity brings its own Content-Type with the boundary, so a Content-Type in
        // headers is dropped here; otherwise the server could not split the parts.
        httpPost.removeHeaders("Content-Type");
        httpPost.setEntity(builder.build());
        return executeToString(httpPost);
    }

    /**
     * get请求
     *
     * @param url     请求地址
     * @param headers 请求头，可为null
     * @return 响应内容(UTF-8)
     * @throws IOException
     */
    public static String httpGet(String url, Map<String, String> headers) throws IOException {
        HttpGet httpGet = new HttpGet(url);
        setHeaders(httpGet, headers);
        return executeToString(httpGet);
    }

    /**
     * get请求，返回字节(下载文件)
     *
     * @param url     请求地址
     * @param headers 请求头，可为null
     * @return 响应字节，状态码不是200或没有内容时返回null
     * @throws IOException
     */
    public static byte[] httpGet2(String url, Map<String, String> headers) throws IOException {
        HttpGet httpGet = new HttpGet(url);
        setHeaders(httpGet, headers);
        httpGet.setConfig(REQUEST_CONFIG);
        // A new client is made and closed on every call, so no connection is reused between
        // downloads.
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(httpGet)) {
            HttpEntity entity = response.getEntity();
            // An error page is not a file, so any status other than 200 gives null like an empty
            // body does; the caller treats null as a failed download.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || entity == null) {
                // Releases the unread error body before the response is closed.
                EntityUtils.consumeQuietly(entity);
                return null;
            }
            byte[] bytes = EntityUtils.toByteArray(entity);
            // A zero-length body counts as no file and gives null, the same as a missing entity.
            return bytes == null || bytes.length == 0 ? null : bytes;
        }
    }

    /**
     * 设置请求头
     */
    private static void setHeaders(HttpRequestBase request, Map<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // setHeader replaces any earlier value under the same name. Map order decides which
            // one wins when two keys differ only in case.
            request.setHeader(header.getKey(), header.getValue());
        }
    }

    /**
     * 执行请求并以UTF-8读取响应内容
     */
    private static String executeToString(HttpRequestBase request) throws IOException {
        // The three timeouts add up. A request can wait 100 s for a pooled connection and 100 s to
        // connect. After that, each read may stall up to 100 s, so one call can last well over 100
        // s.
        request.setConfig(REQUEST_CONFIG);
        try (CloseableHttpClient httpClient = HttpClients.createDefault();
             CloseableHttpResponse response = httpClient.execute(request)) {
            HttpEntity entity = response.getEntity();
            // The body is returned whatever the status code, because the services answer errors
            // with a JSON body the callers read ("code", "msg"). No body gives null.
            return entity == null ? null : EntityUtils.toString(entity, StandardCharsets.UTF_8);
        }
    }
}
