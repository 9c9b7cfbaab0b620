/*
 * Holds the application code string naming this module.
 */
package yem.wm.conmmon.common;

public class AppflgConstant {

  /**
   * 应用代码
   */
  public final static String KEY_APP_NAME = "wm-conmmon";

}
