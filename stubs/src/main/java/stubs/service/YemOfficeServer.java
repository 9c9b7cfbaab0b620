// Stand-in for an outside service: the YemOffice document editor server (sign-in, then its bookmark editor page for a token).
package stubs.service;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers from the data given to it: {@code {"tenantId": "1", "users": [{"username": "u", "password": "p"}]}}.
 * <ul>
 * <li>POST /admin-api/system/auth/login {username, password} (header tenant-id): {code 0, data {userId, accessToken}}
 * for a known user of that tenant, else {code 401, msg} without data.</li>
 * <li>GET /infra/file/bookmark?token= : the editor page (text/html) for a token it gave, else 401.</li>
 * </ul>
 * Use: {@code YemOfficeServer s = new YemOfficeServer(data); String url = s.start(); ... s.stop();}
 */
public class YemOfficeServer extends LocalServer {
    public YemOfficeServer(JSONObject data) {
        super(data);
    }

    @Override
    protected void createContexts(HttpServer server) {
        server.createContext("/admin-api/system/auth/login", json(this::login));
        server.createContext("/infra/file/bookmark", ex -> {
            String token = token(ex.getRequestURI().getRawQuery());
            record(ex.getRequestURI().getPath());
            if (token != null && knows(token)) {
                answer(ex, 200, "text/html;charset=UTF-8", "<html><body data-token=\"" + token + "\">YemOffice bookmark editor</body></html>");
            } else {
                answer(ex, 401, "text/plain;charset=UTF-8", "token invalid");
            }
        });
    }

    private synchronized JSONObject login(HttpExchange ex) throws IOException {
        String text = text(ex);
        record(ex.getRequestURI().getPath());
        return signIn(ex, object(text));
    }

    private static String token(String rawQuery) {
        if (rawQuery == null) {
            return null;
        }
        for (String pair : rawQuery.split("&")) {
            if (pair.startsWith("token=")) {
                return URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
            }
        }
        return null;
    }
}
