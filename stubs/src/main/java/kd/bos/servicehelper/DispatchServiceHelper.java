// Stand-in for the host platform: calls a business service of another application (registered in stubs.host.Settings).
package kd.bos.servicehelper;

import java.util.function.Function;

import stubs.host.Settings;

public class DispatchServiceHelper {
    @SuppressWarnings("unchecked")
    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        Function<Object[], Object> f = Settings.bizService(cloudId, appId, serviceName, methodName);
        if (f == null && "imc/rim/FpzsService/save".equals(cloudId + "/" + appId + "/" + serviceName + "/" + methodName)) {
            // the invoice cloud's collector service, when no other is registered
            f = args -> new kd.imc.rim.common.invoice.fpzs.FpzsService().save((java.util.Map<String, Object>) args[0]);
        }
        if (f == null) {
            throw new IllegalStateException("service not available: " + cloudId + "/" + appId + "/" + serviceName
                    + "." + methodName);
        }
        return f.apply(params);
    }
}
