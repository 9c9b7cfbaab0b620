// Stand-in for the host platform: in-memory per-application caches.
package kd.bos.entity.cache;

import java.util.HashMap;
import java.util.Map;

public class AppCache {
    private static final Map<String, IAppCache> CACHES = new HashMap<>();

    public static synchronized IAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new MapCache());
    }

    /** Driver: empties every application's cache (between runs). */
    public static synchronized void clear() {
        CACHES.clear();
    }

    static class MapCache implements IAppCache {
        private final Map<String, Object> values = new HashMap<>();

        public synchronized <T> T get(String key, Class<T> cls) {
            Object v = values.get(key);
            return v == null ? null : cls.cast(v);
        }

        public synchronized void put(String key, Object value) {
            values.put(key, value);
        }

        public synchronized void remove(String key) {
            values.remove(key);
        }
    }
}
