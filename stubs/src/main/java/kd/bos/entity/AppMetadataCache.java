// Stand-in for the host platform: registry of applications, looked up by id or number (created on demand, id = number).
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppMetadataCache {
    private static final Map<String, AppInfo> APPS = new LinkedHashMap<>();

    public static synchronized void register(AppInfo app) {
        APPS.put(app.getId(), app);
    }

    public static synchronized AppInfo getAppInfo(String idOrNumber) {
        if (idOrNumber == null) {
            return null;
        }
        AppInfo a = APPS.get(idOrNumber);
        if (a != null) {
            return a;
        }
        for (AppInfo x : APPS.values()) {
            if (idOrNumber.equals(x.getNumber())) {
                return x;
            }
        }
        a = new AppInfo(idOrNumber, idOrNumber, idOrNumber);
        APPS.put(idOrNumber, a);
        return a;
    }

    public static String getAppNumberById(String id) {
        AppInfo a = getAppInfo(id);
        return a == null ? null : a.getNumber();
    }
}
