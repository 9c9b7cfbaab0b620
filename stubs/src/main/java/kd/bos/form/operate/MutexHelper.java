// Stand-in for the host platform: in-memory network locks on data (entity, pk, operation).
package kd.bos.form.operate;

import java.util.HashSet;
import java.util.Set;

import kd.bos.form.IFormView;

public class MutexHelper {
    /**
     * Held per JVM only; the host shares these locks between servers.
     */
    private static final Set<String> LOCKS = new HashSet<>();

    public static synchronized boolean require(IFormView view, String entityKey, Object pk, String operationKey,
            boolean strict, StringBuilder errInfo) {
        String lock = entityKey + "/" + pk + "/" + operationKey;
        if (LOCKS.add(lock)) {
            return true;
        }
        if (errInfo != null) {
            errInfo.append("data ").append(pk).append(" is locked by ").append(operationKey);
        }
        return false;
    }

    public static synchronized boolean release(String entityKey, String operationKey, String pk) {
        return LOCKS.remove(entityKey + "/" + pk + "/" + operationKey);
    }

    public static synchronized void clear() {
        LOCKS.clear();
    }
}
