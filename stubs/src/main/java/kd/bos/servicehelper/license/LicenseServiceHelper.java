// Stand-in for the host platform: licence service; it always refuses.
package kd.bos.servicehelper.license;

import java.util.List;

public class LicenseServiceHelper {
    /** Refused: no licence is assigned. */
    public static boolean addUserListByGroupId(Object groupId, List<Long> userIds) {
        return false;
    }

    public static void reLoadLicenseCache() {
    }
}
