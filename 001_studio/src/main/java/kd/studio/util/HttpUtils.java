/*
 * Sends HTTP requests through one pooled Apache HttpClient, built once in the static block and
 * shared by every caller, and returns the response body as UTF-8 text. Most methods follow the
 * same path: build a request, attach headers (often URL-encoded through urlEncode), attach a body
 * or query (JSON, form fields, query parameters or multipart parts), apply the shared
 * RequestConfig, then execute and read the entity inside try-with-resources. request, post(url,
 * Map) and httpPostRequest all go through httpRequest, which also keeps the status code.
 * postNotEncode and getNotEncode instead open and close a client of their own on each call and
 * send headers unchanged.
 */
package kd.studio.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HttpUtils {

    /**
     * Built once in the static block and never closed, so every method except postNotEncode and
     * getNotEncode reuses its pooled connections.
     */
    private static CloseableHttpClient httpClient;

    /**
     * Applied to every request except those from get(url, timeoutMills): 100000 ms, i.e. 100
     * seconds, each to connect, to wait between data packets and to lease a connection from the
     * pool.
     */
    private static RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(100000)
            .setConnectTimeout(100000).setConnectionRequestTimeout(100000).build();

    static {
        //http连接池
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(300);
        // The per-route cap equals the total, so requests to a single host can hold all 300
        // connections at once.
        cm.setDefaultMaxPerRoute(300);
        // No RequestConfig is set on the client itself; each method sets one on its own request.
        httpClient = HttpClients.custom().setConnectionManager(cm).build();
    }

    /**
     * get请求
     *
     * @param url
     * @return
     * @throws IOException
     */
    public static String get(String url) throws IOException {
        // Any query string must already be in url and percent-encoded, since the HttpGet(String)
        // constructor rejects characters a URI cannot hold.
        org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(url);
        httpget.setConfig(requestConfig);
        // The whole body is read before try-with-resources closes the response, which lets the
        // connection go back to the pool; a response with no entity makes EntityUtils.toString
        // throw IllegalArgumentException.
        try (CloseableHttpResponse response = httpClient.execute(httpget)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * get请求
     *
     * @param url
     * @param timeoutMills 设置超时时间
     * @return
     * @throws IOException
     */
    public static String get(String url, int timeoutMills) throws IOException {
        org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(url);
        // This config replaces the shared one for this request only: timeoutMills = 5000 allows 5
        // s each to lease, connect and wait for data, and 0 means no limit in HttpClient.
        RequestConfig requestConfig2 = RequestConfig.custom().setSocketTimeout(timeoutMills)
                .setConnectTimeout(timeoutMills).setConnectionRequestTimeout(timeoutMills).build();
        httpget.setConfig(requestConfig2);
        try (CloseableHttpResponse response = httpClient.execute(httpget)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * get请求
     *
     * @param url
     * @return
     * @throws IOException
     */
    public static String getByUseEntity(String url, Map<String, Object> body)
            throws IOException, URISyntaxException {
        // Sends the request with no extra headers.
        return getByUseEntity(url, null, body);
    }

    public static String getByUseEntity(String url, Map<String, String> headers, Map<String, Object> body)
            throws IOException, URISyntaxException {

        // URIBuilder parses url, but setParameters below replaces any query already in it with the
        // body entries.
        URIBuilder uriBuilder = new URIBuilder(url);
        List<NameValuePair> list = new LinkedList<>();
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            String mapKey = entry.getKey();
            Object mapValue = entry.getValue();
            // Values must be non-null, because toString on a null value throws
            // NullPointerException; URIBuilder percent-encodes names and values when the URI is
            // built.
            BasicNameValuePair param = new BasicNameValuePair(mapKey, mapValue.toString());
            list.add(param);
            System.out.println(mapKey + ":" + mapValue + ";String: " + mapValue.toString());
        }
        uriBuilder.setParameters(list);
        org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(uriBuilder.build());
        // Builds the URI a second time only to print it to standard output.
        System.out.println(uriBuilder.build());
        if (!(headers == null)) {
            for (String header : headers.keySet()) {
                // Header values are always URL-encoded here, so a space in a value reaches the
                // server as '+'.
                httpget.setHeader(header, urlEncode(headers.get(header)));
            }
        }
        httpget.setConfig(requestConfig);
        try (CloseableHttpResponse response = httpClient.execute(httpget)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * post请求
     *
     * @param url
     * @param json
     * @return
     * @throws IOException
     */
    public static String post(String url, String json) throws IOException {
        // ContentType.APPLICATION_JSON carries charset UTF-8, so json goes out as UTF-8 bytes
        // labelled application/json; charset=UTF-8.
        HttpEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setEntity(entity);
        httpPost.setConfig(requestConfig);
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * post请求
     *
     * @param url
     * @param json
     * @param headers
     * @param isEncode
     * @return
     * @throws IOException
     */
    public static String post(String url, String json, Map<String, String> headers, Boolean isEncode)
            throws IOException {
        HttpEntity entity = new StringEntity(json, ContentType.APPLICATION_JSON);
        HttpPost httpPost = new HttpPost(url);
        if (!(headers == null)) {
            for (String header : headers.keySet()) {
                // isEncode is unboxed, so it must be non-null whenever headers has entries; true
                // sends urlEncode(value), false sends the value as given.
                httpPost.setHeader(header, isEncode ? urlEncode(headers.get(header)) : headers.get(header));

            }
        }
        httpPost.setEntity(entity);
        httpPost.setConfig(requestConfig);
        try (CloseableHttpResponse response = httpClient.execute(httpPost)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    /**
     * 发送Get请求
     *
     * @param url
     * @param params
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static String httpGet(String url, Map<String, String> headers, Map<String, Object> params) throws ClientProtocolException, IOException {
        // Keys and values are form-encoded as UTF-8, and a null value appears as "null". A url
        // that already has '?' gets a second one, and empty params leave url unchanged.
        // HttpGet(String) throws IllegalArgumentException if url holds characters not allowed in
        // a URI, such as a space.
        StringBuffer urlBuffer = new StringBuffer(url);
        boolean start = true;
        for (String key : params.keySet()) {
            if (start) {
                urlBuffer.append("?");
                start = false;
            } else {
                urlBuffer.append("&");
            }
            urlBuffer.append(urlEncode(key)).append("=").append(urlEncode(String.valueOf(params.get(key))));
        }

        org.apache.http.client.methods.HttpGet httpget = new org.apache.http.client.methods.HttpGet(urlBuffer.toString());
        if (!(headers == null)) {
            for (String header : headers.keySet()) {
                // Header values are URL-encoded, as in getByUseEntity.
                httpget.setHeader(header, urlEncode(headers.get(header)));
            }
        }
        httpget.setConfig(requestConfig);
        try (CloseableHttpResponse response = httpClient.execute(httpget)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }

    public static String request(String url, String httpMethod, Map<String, String> opts, Map<String, Object> paramMap,
            Boolean isEncode) throws IOException {

        return getRequest(url, httpMethod, opts, paramMap, isEncode);
    }

    public static String request(String url, String httpMethod, Map<String, String> opts, Map<String, Object> paramMap)
            throws IOException {

        // Header values are URL-encoded by default.
        return getRequest(url, httpMethod, opts, paramMap, true);
    }

    private static String getRequest(String url, String httpMethod, Map<String, String> opts,
            Map<String, Object> paramMap, Boolean isEncode) throws IOException {
        // Only the body text is returned; the status code that httpRequest records is dropped
        // here.
        Map<String, Object> result = httpRequest(url, httpMethod, opts, paramMap, isEncode);

        if (result == null) {
            return "";
        }

        return (String) result.get("data");
    }

    /**
     * Returns a new map holding "code", the status as an Integer, and "data", the body text, so a
     * caller can check the status apart from the body.
     */
    public static Map<String, Object> httpRequest(String url, String httpMethod, Map<String, String> opts,
            Map<String, Object> paramMap, Boolean isEncode) throws IOException {

        // Stays null unless httpMethod is exactly "POST", "PUT", "DELETE" or "GET", compared
        // case-sensitively.
        HttpUriRequest httpRrequest = null;

        // HttpGet / HttpDelete here are the same-package entity-enclosing variants
        if ("POST".equals(httpMethod)) {
            httpRrequest = new HttpPost(url);
        } else if ("PUT".equals(httpMethod)) {
            httpRrequest = new HttpPut(url);
        } else if ("DELETE".equals(httpMethod)) {
            httpRrequest = new HttpDelete(url);
        } else if ("GET".equals(httpMethod)) {
            httpRrequest = new HttpGet(url);
        }
        // 设置 headers

        if (opts != null) {
            // Every request built above is handled through the entity-enclosing base type, so
            // headers, body and config are set the same way for all four methods.
            for (String header : opts.keySet()) {
                ((HttpEntityEnclosingRequestBase) httpRrequest)
                        .setHeader(header, isEncode ? urlEncode(opts.get(header)) : opts.get(header));
            }
        }

        //设置参数

        if (paramMap != null) {
            // Every method, GET and DELETE included, carries paramMap as a form body and not as a
            // query string.
            List<NameValuePair> nameValuePairList = new ArrayList<>();
            for (String key : paramMap.keySet()) {
                // String.valueOf turns a null value into the text "null".
                String value = String.valueOf(paramMap.get(key));
                nameValuePairList.add(new BasicNameValuePair(key, value));
            }
            // Pairs are joined as a UTF-8 form body: {a=1, b=x y} becomes a=1&b=x+y, labelled
            // application/x-www-form-urlencoded; charset=UTF-8.
            UrlEncodedFormEntity urlEncodedFormEntity = new UrlEncodedFormEntity(nameValuePairList, StandardCharsets.UTF_8);

            ((HttpEntityEnclosingRequestBase) httpRrequest).setEntity(urlEncodedFormEntity);
        }
        ((HttpEntityEnclosingRequestBase) httpRrequest).setConfig(requestConfig);
        Map<String, Object> result;

        // result is filled inside the try, so the body is fully read before the response is
        // closed.
        try (CloseableHttpResponse response = httpClient.execute(httpRrequest)) {
            int code = response.getStatusLine().getStatusCode();

            // A response with no entity gives "" here, not the exception the other senders would
            // raise.
            String data = response.getEntity() != null ? EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8) : "";

            result = new HashMap<>();
            result.put("code", code);
            result.put("data", data);
        }

        return result;

    }

    /**
     * 文件上传，上传file、jarFile等文件
     *
     * @param url
     * @param headers
     * @param paramMap
     * @return
     * @throws ClientProtocolException
     * @throws IOException
     */
    public static String uploadFile(String url, Map<String, String> headers, Map<String, Object> paramMap)
            throws ClientProtocolException, IOException {
        // With a null paramMap the POST goes out with no body.
        HttpPost httppost = new HttpPost(url);
        // 设置 headers
        if (!(headers == null)) {
            for (String header : headers.keySet()) {
                httppost.setHeader(header, urlEncode(headers.get(header)));
            }
        }
        // 设置 参数
        if (paramMap != null) {
            MultipartEntityBuilder builder = MultipartEntityBuilder.create().setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

            for (String key : paramMap.keySet()) {
                Object object = paramMap.get(key);
                if (object instanceof File) {
                    // Every File value becomes a part named "file", whatever its key, so two files
                    // give two parts of the same name; FileBody reads the file only when the
                    // request is written, so it must still exist then.
                    builder.addPart("file", new FileBody((File) object));
                } else {
                    // Any other value becomes a text part, and null is sent as "null".
                    builder.addTextBody(key, String.valueOf(object),
                            ContentType.APPLICATION_FORM_URLENCODED.withCharset(StandardCharsets.UTF_8));
                }
            }
            httppost.setEntity(builder.build());
        }

        httppost.setConfig(requestConfig);
        try (CloseableHttpResponse response = httpClient.execute(httppost)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }

    }

    /**
     * post请求
     *
     * @param url
     * @param body
     * @return
     * @throws IOException
     */
    public static String post(String url, Map<String, Object> body)
            throws IOException, URISyntaxException {
        // body travels as a UTF-8 form body of a POST.
        return request(url, "POST", null, body);
    }

    /**
     * post请求获取HttpRequestHeader
     *
     * @return
     */
    public static Map<String, String> getHttpRequestHeader() {
        // A new mutable map on each call, so a caller can add headers without touching other
        // callers' maps.
        Map<String, String> header = new HashMap<>();
        header.put("Content-type", "application/x-www-form-urlencoded;charset=UTF-8");
        return header;
    }

    /**
     * 对入参进行url编码
     *
     * @param header
     */
    public static String urlEncode(String header) {
        try {
            // Form encoding: "a b/c" becomes "a+b%2Fc". A null argument throws inside encode, the
            // catch absorbs it and null comes back; the name "UTF-8" itself always resolves on a
            // Java platform.
            return URLEncoder.encode(header, "UTF-8");
        } catch (Exception e) {
        }
        return header;
    }

    /**
     * httpget 请求
     *
     * @param urlPath
     * @param header
     * @return
     * @throws IOException
     */
    public static Map<String, JSONObject> httpGetRequest(String urlPath, Map<String, String> header) throws IOException {
        Map<String, JSONObject> res = null;
        // An empty parameter map leaves urlPath unchanged, and httpGet URL-encodes the header
        // values.
        String response = httpGet(urlPath, header, new HashMap<>());
        // fastjson returns a JSON object body as a JSONObject, which is a Map, hence the cast.
        res = (Map<String, JSONObject>) JSON.parse(response);
        return res;
    }

    /**
     * 复杂post请求
     *
     * @param urlPath
     * @param header
     * @param body
     * @return
     */
    public static Map<String, Object> httpPostRequest(String urlPath, Map<String, String> header,
            Map<String, Object> body) {
        Map<String, Object> res = null;
        try {
            // body travels as a UTF-8 form body of a POST. An IOException leaves res null, so
            // callers get null back.
            String response = request(urlPath, "POST", header, body);
            // A JSON object body parses to a JSONObject, which is a Map.
            res = (Map<String, Object>) JSON.parse(response);
        } catch (IOException e) {
        }
        return res;
    }

    /**
     * Sends a POST with no body and header values exactly as given. The result holds "status" as
     * decimal text such as "200", plus "msg" only when the response carries an entity.
     */
    public static Map<String, String> postNotEncode(String url, Map<String, String> headers)
            throws ParseException,
            IOException {
        HttpPost post = new HttpPost(url);
        if (!(headers == null)) {
            for (String header : headers.keySet()) {
                post.setHeader(header, headers.get(header));

            }
        }
        post.setConfig(requestConfig);
        Map<String, String> result = new HashMap<String, String>(2);
        // This local client shadows the shared field and is closed together with the response, yet
        // the request still carries the shared 100-second RequestConfig.
        try (CloseableHttpClient httpClient = HttpClients.custom().build();
                CloseableHttpResponse response = httpClient.execute(post);) {
            int status = response.getStatusLine().getStatusCode();
            result.put("status", status + "");
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String msg = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                result.put("msg", msg);
            }
        }
        return result;

    }

    /**
     * Works like postNotEncode but as a GET, so any query string must already be in url.
     */
    public static Map<String, String> getNotEncode(String url, Map<String, String> headers)
            throws ParseException,
            IOException {
        org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(url);
        if (!(headers == null)) {
            for (String header : headers.keySet()) {
                get.setHeader(header, headers.get(header));

            }
        }
        get.setConfig(requestConfig);
        Map<String, String> result = new HashMap<String, String>(2);
        try (CloseableHttpClient httpClient = HttpClients.custom().build();
                CloseableHttpResponse response = httpClient.execute(get);) {
            int status = response.getStatusLine().getStatusCode();
            result.put("status", status + "");
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                String msg = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                result.put("msg", msg);
            }
        }
        return result;

    }

}
