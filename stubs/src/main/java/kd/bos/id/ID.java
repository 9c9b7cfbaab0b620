// Stand-in for the host platform: id generator (a counter).
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public class ID {
    /**
     * Restarts in every JVM, unlike the host's ids, which stay unique across processes.
     */
    private static final AtomicLong NEXT = new AtomicLong(1000001L);

    public static long genLongId() {
        return NEXT.getAndIncrement();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }

    public static String genStringId() {
        return String.valueOf(genLongId());
    }
}
