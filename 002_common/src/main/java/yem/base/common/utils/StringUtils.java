package yem.base.common.utils;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 空字符串
     *
     * @return ""
     */
    public static String getEmpty() {
        // Returns a new reference to the same literal every time.
        return "";
    }

    /**
     * 判空：null或长度为0
     *
     * @param str
     * @return
     */
    public static boolean isEmpty(String str) {
        // Whitespace is content here; isBlank is the check that ignores it.
        return str == null || str.length() == 0;
    }

    /**
     * 取反判空
     *
     * @param str
     * @return
     */
    public static boolean isNotEmpty(String str) {
        // " " is not empty, so this gives true for whitespace-only text.
        return !isEmpty(str);
    }

    /**
     * 判空白：null、长度为0或只含空白字符
     *
     * @param str
     * @return
     */
    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 非null且不是文本"null"
     *
     * @param str
     * @return
     */
    public static boolean isNotNull(String str) {
        // A null that went through toString or String.valueOf arrives as the text "null", so that
        // text counts as null too, whatever its case and surrounding spaces.
        return str != null && !"null".equalsIgnoreCase(str.trim());
    }
}
