package yem.wm.cr.trade.common;

/**
 * 应用标识常量类。<br>
 *
 */
public class AppflgConstant {

	/**
	 * 应用标识
	 */
	public static final String KEY_APP_NAME = "wm-cr";
}
