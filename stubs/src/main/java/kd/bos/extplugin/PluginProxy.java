// Stand-in for the host platform: extension-point proxy: calls the implementations registered for an interface and business key.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTRY = new HashMap<>();
    private final List<T> plugins;

    private PluginProxy(List<T> plugins) {
        this.plugins = plugins;
    }

    private static String key(Class<?> type, String businessKey) {
        return type.getName() + "#" + businessKey;
    }

    /** Driver: register an implementation of an extension point for a business key. */
    public static <T> void register(Class<T> type, String businessKey, T impl) {
        REGISTRY.computeIfAbsent(key(type, businessKey), k -> new ArrayList<>()).add(impl);
    }

    public static void clear() {
        REGISTRY.clear();
    }

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(Class<T> type, String businessKey) {
        List<T> list = new ArrayList<>();
        for (Object o : REGISTRY.getOrDefault(key(type, businessKey), new ArrayList<>())) {
            list.add((T) o);
        }
        return new PluginProxy<>(list);
    }

    public <R> List<R> callReplace(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : plugins) {
            results.add(call.apply(p));
        }
        return results;
    }

    public List<T> getPlugins() {
        return plugins;
    }
}
