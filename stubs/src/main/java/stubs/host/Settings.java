// Stand-in for the host platform: host-side settings read by the service helpers, and messages sent.
package stubs.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Keeps host-side settings in static maps keyed by joined strings (application id; form id plus
 * bill type key; cloud/app/service/method; user id plus key), plus a list of sent messages. Every
 * method synchronizes on the class; appParams returns a copy or null, messages returns the live
 * list, and clear empties all of it.
 */
public class Settings {
    private static final Map<String, Map<String, Object>> APP_PARAMS = new HashMap<>();
    private static final Map<String, DynamicObject> BILLTYPE_PARAMS = new HashMap<>();
    private static final Map<String, Function<Object[], Object>> SERVICES = new HashMap<>();
    private static final Map<String, String> USER_SETTINGS = new HashMap<>();
    private static final List<Object> MESSAGES = new ArrayList<>();

    /** System parameter of an application (appId as the parts pass it). */
    public static synchronized void appParam(String appId, String key, Object value) {
        APP_PARAMS.computeIfAbsent(appId, k -> new LinkedHashMap<>()).put(key, value);
    }

    public static synchronized Map<String, Object> appParams(String appId) {
        Map<String, Object> m = APP_PARAMS.get(appId);
        return m == null ? null : new LinkedHashMap<>(m);
    }

    public static synchronized void billTypeParam(String formId, Object billTypeId, DynamicObject param) {
        BILLTYPE_PARAMS.put(formId + "/" + Store.key(billTypeId), param);
    }

    public static synchronized DynamicObject billTypeParam(String formId, Object billTypeId) {
        return BILLTYPE_PARAMS.get(formId + "/" + Store.key(billTypeId));
    }

    /** Business service reached through DispatchServiceHelper.invokeBizService. */
    public static synchronized void bizService(String cloud, String app, String service, String method,
            Function<Object[], Object> handler) {
        SERVICES.put(cloud + "/" + app + "/" + service + "/" + method, handler);
    }

    public static synchronized Function<Object[], Object> bizService(String cloud, String app, String service,
            String method) {
        return SERVICES.get(cloud + "/" + app + "/" + service + "/" + method);
    }

    public static synchronized void userSetting(long userId, String key, String value) {
        USER_SETTINGS.put(userId + "/" + key, value);
    }

    public static synchronized String userSetting(long userId, String key) {
        return USER_SETTINGS.get(userId + "/" + key);
    }

    /** Messages sent through the message center (MessageInfo objects), in order. */
    public static synchronized List<Object> messages() {
        return MESSAGES;
    }

    public static synchronized void clear() {
        APP_PARAMS.clear();
        BILLTYPE_PARAMS.clear();
        SERVICES.clear();
        USER_SETTINGS.clear();
        MESSAGES.clear();
    }
}
