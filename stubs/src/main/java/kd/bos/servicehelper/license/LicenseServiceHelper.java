// Stand-in for the host platform: licence service; it always refuses.
package kd.bos.servicehelper.license;

import java.util.ArrayList;
import java.util.List;

public class LicenseServiceHelper {
    private static final List<String> REFUSALS = new ArrayList<>();

    /** Refused: no licence is assigned (the refusal is recorded). */
    public static boolean addUserListByGroupId(Object groupId, List<Long> userIds) {
        synchronized (REFUSALS) {
            REFUSALS.add("licence refused: group " + groupId + " users " + userIds);
        }
        return false;
    }

    public static void reLoadLicenseCache() {
    }

    /** Driver: the refusals so far ("licence refused: group g users [..]"), in order. */
    public static List<String> refusals() {
        synchronized (REFUSALS) {
            return new ArrayList<>(REFUSALS);
        }
    }
}
