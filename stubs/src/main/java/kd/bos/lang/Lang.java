// Stand-in for the host platform: language of the current request.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW, en_US;

    private static volatile Lang current = zh_CN;

    public static Lang get() {
        return current;
    }

    public static void set(Lang lang) {
        current = lang == null ? zh_CN : lang;
    }
}
