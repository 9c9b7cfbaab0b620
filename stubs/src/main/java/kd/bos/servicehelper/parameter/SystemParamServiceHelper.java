// Stand-in for the host platform: system parameters, as set in stubs.host.Settings.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppParam;
import stubs.host.Settings;

public class SystemParamServiceHelper {
    /** An app with no parameters gives an empty map. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return loadAppParameterFromCache(param.getAppId(), 0L);
    }

    public static Map<String, Object> loadAppParameterFromCache(String appId, long orgId) {
        Map<String, Object> m = Settings.appParams(appId);
        return m == null ? new HashMap<>() : m;
    }

    public static Object getAppParameter(String appId, String viewType, Long orgId, String paramKey) {
        Map<String, Object> m = Settings.appParams(appId);
        return m == null ? null : m.get(paramKey);
    }

    public static Object getBillTypeParameter(String formId, String paramFormId, long billTypeId) {
        return Settings.billTypeParam(formId, billTypeId);
    }
}
