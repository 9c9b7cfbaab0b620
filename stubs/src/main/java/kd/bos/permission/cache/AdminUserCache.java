// Stand-in for the host platform: cache of administrator users (every user is an admin unless marked otherwise).
package kd.bos.permission.cache;

import java.util.HashSet;
import java.util.Set;

public class AdminUserCache {
    private static final Set<Long> NOT_ADMIN = new HashSet<>();

    public static synchronized boolean isAdmin(long userId) {
        return !NOT_ADMIN.contains(userId);
    }

    /** Driver: mark a user as a plain (non-admin) user. */
    public static synchronized void setAdmin(long userId, boolean admin) {
        if (admin) {
            NOT_ADMIN.remove(userId);
        } else {
            NOT_ADMIN.add(userId);
        }
    }

    public static synchronized void removeAllCache() {
        // nothing cached beyond the driver's marks
    }
}
