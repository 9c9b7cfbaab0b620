// Stand-in for the host platform: cache factory (in-memory caches, temp files in a local folder).
package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();
    private final Map<String, DistributeSessionlessCache> regions = new HashMap<>();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public synchronized DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return regions.computeIfAbsent(region, DistributeSessionlessCache::new);
    }

    /** Driver: empties every region (between runs). */
    public synchronized void clear() {
        regions.clear();
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
