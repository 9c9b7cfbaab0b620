// Stand-in for the host platform: builds the URL of the office document browser page.
package kd.bos.mvc.form.helper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

public class WebOfficeBrowserHelper {
    public static String buildUrl(WebOfficeBrowserParam param) {
        String base = System.getProperty("stubs.web.url", "http://127.0.0.1:8080/ierp");
        StringBuilder sb = new StringBuilder(base).append("/weboffice.html?formId=").append(enc(param.getFormId()));
        if (param.isHideAddressBar()) {
            sb.append("&hideAddressBar=true");
        }
        for (Map.Entry<String, Object> e : new TreeMap<>(param.getParams()).entrySet()) {
            sb.append('&').append(enc(e.getKey())).append('=').append(enc(String.valueOf(e.getValue())));
        }
        return sb.toString();
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            return s;
        }
    }
}
