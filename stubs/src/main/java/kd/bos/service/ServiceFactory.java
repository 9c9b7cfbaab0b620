// Stand-in for the host platform: looks up platform services (licence service always refuses).
package kd.bos.service;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    /** Driver: provide an implementation of a service interface. */
    public static void register(Class<?> type, Object impl) {
        SERVICES.put(type, impl);
    }

    /**
     * A registered implementation, else the interface's nested "Refusing" or "Default" class, else a proxy
     * answering false / 0 / null to everything (a refusing service).
     */
    public static Object getService(Class<?> type) {
        Object s = SERVICES.get(type);
        if (s != null || !type.isInterface()) {
            return s;
        }
        for (Class<?> nested : type.getDeclaredClasses()) {
            String n = nested.getSimpleName();
            if ((n.equals("Refusing") || n.equals("Default")) && type.isAssignableFrom(nested)) {
                try {
                    java.lang.reflect.Constructor<?> c = nested.getDeclaredConstructor();
                    c.setAccessible(true);
                    return c.newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, m, args) -> {
            Class<?> r = m.getReturnType();
            if (m.getName().equals("toString")) {
                return "refusing " + type.getSimpleName();
            }
            if (r == boolean.class) {
                return false;
            }
            if (r == int.class || r == short.class || r == byte.class) {
                return 0;
            }
            if (r == long.class) {
                return 0L;
            }
            if (r == double.class || r == float.class) {
                return r == double.class ? (Object) 0d : (Object) 0f;
            }
            if (r == char.class) {
                return '\0';
            }
            return null;
        });
    }
}
