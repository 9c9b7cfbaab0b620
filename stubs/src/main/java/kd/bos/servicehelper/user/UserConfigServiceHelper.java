// Stand-in for the host platform: per-user settings, as set in stubs.host.Settings.
package kd.bos.servicehelper.user;

import stubs.host.Settings;

public class UserConfigServiceHelper {
    public static String getSetting(long userId, String key) {
        return Settings.userSetting(userId, key);
    }

    public static void setSetting(long userId, String key, String value) {
        Settings.userSetting(userId, key, value);
    }
}
