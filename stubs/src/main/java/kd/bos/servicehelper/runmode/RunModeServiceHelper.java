// Stand-in for the host platform: run-mode blacklists (none here).
package kd.bos.servicehelper.runmode;

import kd.bos.orm.query.QFilter;

/**
 * Blacklists here are empty; the platform reads its run-mode settings.
 */
public class RunModeServiceHelper {
    public static String getCloudIdsFromBlackList() {
        return "";
    }

    public static String getAppIdFromBlacklist() {
        return "";
    }

    public static String getEntityNumFromBlacklist(String appNumber) {
        return "";
    }

    public static QFilter[] getAppIdBlacklistFilters(QFilter[] filters, String field) {
        return filters;
    }

    public static QFilter[] getEntityIdBlacklistFilters(QFilter[] filters, String field) {
        return filters;
    }
}
