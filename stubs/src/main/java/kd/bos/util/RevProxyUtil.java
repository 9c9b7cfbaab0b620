// Stand-in for the host platform: reads the tenant of a request.
package kd.bos.util;

import javax.servlet.http.HttpServletRequest;

public class RevProxyUtil {
    public static String getTenantId(HttpServletRequest request) {
        String t = request.getParameter("tenantId");
        if (t == null || t.isEmpty()) {
            t = request.getHeader("tenantId");
        }
        return t == null || t.isEmpty() ? System.getProperty("stubs.tenant", "tenant") : t;
    }
}
