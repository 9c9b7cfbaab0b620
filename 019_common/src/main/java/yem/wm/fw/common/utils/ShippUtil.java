/*
 * Reads on/off switches for the shipping app (shipment plan, over-shipping, purchase linkage) from
 * its cached application parameters. Each public check loads the whole parameter map and then
 * reads one boolean key, so every call goes back to the parameter cache.
 */
package yem.wm.fw.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 发货平台公共工具类
 * 
 */
public class ShippUtil {

	/**
	 * 判断是否启用发货计划
	 * 
	 * @return 是否启用发货计划
	 */
	public static boolean isShipmentPlan() {
		return getParamValue("yem_enableshippplan");
	}

	/**
	 * 判断是否允许超发货
	 * 
	 * @return 是否允许超发货
	 */
	public static boolean isAllowfw() {
		return getParamValue("yem_whetherallowfw");
	}

	/**
	 * 判断是否发货关联采购
	 * 
	 * @return 是否发货关联采购
	 */
	public static boolean isCorresponProcure() {
		return getParamValue("yem_corresponprocure");
	}

	/**
	 * 读取系统参数
	 * 
	 * @param key
	 * @return
	 */
	private static boolean getParamValue(String key) {
		Map<String, Object> paramWhole = getParamWhole();
		// A key that is absent, or a map that is null, counts as false; a present key is cast to
		// boolean.
		return paramWhole != null && paramWhole.containsKey(key)
				? (boolean) paramWhole.get(key)
				: false;
	}

	/**
	 * 读取系统参数
	 * 
	 * @return 单据自定义参数
	 */
	private static Map<String, Object> getParamWhole() {
		// 获取发货应用信息
		AppInfo appInfo = AppMetadataCache.getAppInfo("yem_fw");
		// When the app metadata is not found, this empty map is returned, so every switch reads as
		// false.
		Map<String, Object> paramWhole = new HashMap<>();
		if (appInfo != null) {
			AppParam apm = new AppParam();

			apm.setAppId(appInfo.getId());
			// Parameters are always read for this fixed org id, not for the current user's org.
			apm.setOrgId(100000L);
			// 从缓存加载应用参数配置
			paramWhole = SystemParamServiceHelper.loadAppParameterFromCache(apm);
		}
		return paramWhole;
	}
}
