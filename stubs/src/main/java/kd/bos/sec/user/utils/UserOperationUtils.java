// Stand-in for the host platform: user name helpers (spelling of a name, unique user names).
package kd.bos.sec.user.utils;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Store;

public class UserOperationUtils {
    /** Lower-case letters and digits of the name; other characters as "u" + hex code. */
    public static String getFullSpellByName(String name) {
        StringBuilder sb = new StringBuilder();
        if (name != null) {
            for (char c : name.toCharArray()) {
                if (c < 128) {
                    if (Character.isLetterOrDigit(c)) {
                        sb.append(Character.toLowerCase(c));
                    }
                } else {
                    sb.append('u').append(Integer.toHexString(c));
                }
            }
        }
        return sb.toString();
    }

    /** The spelling, with a number added when a stored bos_user already has that user name. */
    public static String getUserNameByFormatedFullPinyin(long userId, String fullPinyin, String suffix) {
        String base = fullPinyin == null || fullPinyin.isEmpty() ? "user" + userId : fullPinyin;
        String name = base;
        int i = 1;
        while (taken(name, userId)) {
            name = base + i++;
        }
        return name;
    }

    private static boolean taken(String username, long userId) {
        for (DynamicObject u : Store.rows("bos_user")) {
            if (username.equals(u.getString("username")) && !String.valueOf(userId).equals(String.valueOf(u.getPkValue()))) {
                return true;
            }
        }
        return false;
    }
}
