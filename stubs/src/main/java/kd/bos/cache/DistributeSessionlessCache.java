// Stand-in for the host platform: shared key/value cache (an in-memory map with optional expiry).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DistributeSessionlessCache {
    private final String region;
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, Long> expiry = new HashMap<>();

    public DistributeSessionlessCache(String region) {
        this.region = region;
    }

    public String getRegion() {
        return region;
    }

    public synchronized String get(String key) {
        Long until = expiry.get(key);
        if (until != null && until < System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    public synchronized void put(String key, String value) {
        values.put(key, value);
        expiry.remove(key);
    }

    public synchronized void put(String key, String value, int timeout, TimeUnit unit) {
        values.put(key, value);
        expiry.put(key, System.currentTimeMillis() + unit.toMillis(timeout));
    }

    public synchronized void remove(String key) {
        values.remove(key);
        expiry.remove(key);
    }
}
