// Stand-in for the host platform: collection checks.
package kd.bos.ais.util;

import java.util.Collection;

public class CollectionUtil {
    public static boolean isNullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
