/*
 * A DELETE request that can carry a request body, since it extends the entity-enclosing base; the
 * URL string goes through URI.create.
 */
package kd.studio.util;

import java.net.URI;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;

/**
 * 可携带请求体的 DELETE 请求
 */
public class HttpDelete extends HttpEntityEnclosingRequestBase {

    public HttpDelete(String url) {
        setURI(URI.create(url));
    }

    @Override
    public String getMethod() {
        return "DELETE";
    }
}
