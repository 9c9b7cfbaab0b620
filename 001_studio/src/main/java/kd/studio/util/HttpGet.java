/*
 * A GET request that can carry a request body; URI.create rejects a malformed URL string with
 * IllegalArgumentException.
 */
package kd.studio.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * 可携带请求体的 GET 请求
 */
public class HttpGet extends HttpEntityEnclosingRequestBase {

    public HttpGet(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "GET";
    }
}
