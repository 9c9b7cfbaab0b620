// Stand-in for the host platform: per-user cache of the menus a user may open.
package kd.bos.permission.cache;

import java.util.HashMap;
import java.util.Map;

public class UserMenuCache {
    private static final Map<Long, Object> CACHE = new HashMap<>();

    public static synchronized void removeCache(long userId) {
        CACHE.remove(userId);
    }
}
