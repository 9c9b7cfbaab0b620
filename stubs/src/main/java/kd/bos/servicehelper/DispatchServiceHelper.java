// Stand-in for the host platform: calls a business service of another application (registered in stubs.host.Settings).
package kd.bos.servicehelper;

import java.util.function.Function;

import stubs.host.Settings;

public class DispatchServiceHelper {
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Function<Object[], Object> f = Settings.bizService(cloudId, appId, serviceName, methodName);
        if (f == null) {
            throw new IllegalStateException("service not available: " + cloudId + "/" + appId + "/" + serviceName
                    + "." + methodName);
        }
        return f.apply(params);
    }
}
