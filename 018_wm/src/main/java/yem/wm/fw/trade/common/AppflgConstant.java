/*
 * Holds one public static string constant naming the application template.
 */
package yem.wm.fw.trade.common;

public class AppflgConstant {
    public static final String KEY_APP_NAME = "wm-template";
}
