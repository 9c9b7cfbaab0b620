// Stand-in for the host platform: adds a session token parameter to a URL.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        if (url == null) {
            return null;
        }
        String token = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(("session:" + System.getProperty("user.name", "")).getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + token;
    }
}
