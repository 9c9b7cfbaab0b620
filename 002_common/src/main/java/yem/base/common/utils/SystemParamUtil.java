package yem.base.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 应用参数工具
 */
public class SystemParamUtil {

    /**
     * 获取应用参数(根组织)
     *
     * @param appNumber 应用编码，如yem_com
     * @param key       参数标识
     * @return 参数值，未设置时返回null
     */
    public static Object getAppParam(String appNumber, String key) {
        // An unknown application and an unset key both give null here.
        return getAppParams(appNumber).get(key);
    }

    /**
     * 获取指定组织的应用参数
     *
     * @param appNumber 应用编码，如yem_pa
     * @param orgId     组织ID
     * @param key       参数标识
     * @return 参数值，未设置时返回null
     */
    public static Object getAppParam(String appNumber, long orgId, String key) {
        // Same as the root-org version, but read from orgId's own parameter set.
        return getAppParams(appNumber, orgId).get(key);
    }

    /**
     * 获取应用的全部参数(根组织)
     *
     * @param appNumber 应用编码，如yem_cn
     * @return 参数标识-参数值，应用不存在时为空Map
     */
    public static Map<String, Object> getAppParams(String appNumber) {
        // The switches read without an org are application-wide, so they are kept on the root org
        // of the org tree.
        return getAppParams(appNumber, OrgUnitServiceHelper.getRootOrgId());
    }

    /**
     * 获取指定组织下应用的全部参数
     */
    private static Map<String, Object> getAppParams(String appNumber, long orgId) {
        // The callers name the application by its number; the parameter service wants its id.
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
        // An unknown application number gives an empty map rather than an exception.
        if (appInfo == null) {
            return new HashMap<>();
        }
        AppParam appParam = new AppParam();
        appParam.setAppId(appInfo.getId());
        // Parameters are stored per org, so the same key can hold different values under different
        // orgs.
        appParam.setOrgId(orgId);
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // A missing parameter set reads as empty, so every key gives null.
        return params == null ? new HashMap<>() : params;
    }
}
