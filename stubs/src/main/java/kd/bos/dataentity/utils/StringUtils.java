// Stand-in for the host platform: string helpers.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean isNull(String s) {
        return s == null || s.trim().isEmpty() || "null".equalsIgnoreCase(s.trim());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }

    public static String join(Object[] items, String sep) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(sep);
            }
            sb.append(items[i] == null ? "" : items[i]);
        }
        return sb.toString();
    }

    public static String join(Collection<?> items, String sep) {
        return items == null ? null : join(items.toArray(), sep);
    }

    /** Splits on the separator string, dropping empty parts. */
    public static String[] split(String s, String sep) {
        if (s == null) {
            return null;
        }
        List<String> out = new ArrayList<>();
        int from = 0;
        while (from <= s.length()) {
            int at = sep == null || sep.isEmpty() ? -1 : s.indexOf(sep, from);
            String part = at < 0 ? s.substring(from) : s.substring(from, at);
            if (!part.isEmpty()) {
                out.add(part);
            }
            if (at < 0) {
                break;
            }
            from = at + sep.length();
        }
        return out.toArray(new String[0]);
    }
}
