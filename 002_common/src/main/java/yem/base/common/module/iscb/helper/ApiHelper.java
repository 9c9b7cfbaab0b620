/*
 * Loads a third-party application's configuration by its number and indexes what belongs to it:
 * its key/value parameters, and its enabled interfaces as Api objects keyed by interface number.
 * When no application has the given number, isExist() stays false and the parameter and interface
 * maps stay null. Callers therefore check isExist() before calling getParam or getApi. The helper
 * also builds an ApiLog for an interface.
 */
package yem.base.common.module.iscb.helper;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.YEM;

public class ApiHelper {
    private static final String KEY_APIAPP = "yem_base_app";
    private static final String KEY_API = "yem_base_api";
    private boolean exist;
    private String thirdKey;
    private ILocaleString thirdName;
    private Map<String, String> params;
    private Map<String, Api> apis;

    public ApiHelper(String thirdKey) {
        DynamicObject app =
            BusinessDataServiceHelper.loadSingleFromCache(KEY_APIAPP, new QFilter("number", "=", thirdKey).toArray());
        if (app != null) {
            // Collectors.toMap throws IllegalStateException if two parameter rows share the same
            // key.
            params = app.getDynamicObjectCollection("yem_params").stream().collect(Collectors.toMap(
                x -> x.getString("yem_paramkey"), y -> y.getString("yem_paramvalue")));
            // Interfaces belong to the application through their group field, and only those whose
            // enable field is "1" are loaded.
            QFilter qFilter = new QFilter("group", "=", app.getPkValue());
            qFilter.and(new QFilter("enable", "=", "1"));
            Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(KEY_API, qFilter.toArray());
            // Interfaces with an empty number are dropped because the number is the map key, and
            // two interfaces with the same number make toMap throw.
            apis = datas.values().stream().filter(x -> YEM.isNotEmpty(x.getString("number")))
                .collect(Collectors.toMap(x -> x.getString("number"), Api::new));
            this.thirdName = app.getLocaleString("name");
            exist = true;
        }
        this.thirdKey = thirdKey;
    }

    public boolean isExist() {
        return exist;
    }

    public String getThirdKey() {
        return thirdKey;
    }

    public ILocaleString getThirdName() {
        return thirdName;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * 根据参数编码获取参数值
     * 
     * @param paramKey 参数编码
     * @return 参数值
     */
    public String getParam(String paramKey) {
        return this.params.getOrDefault(paramKey, "");
    }

    public Map<String, Api> getApis() {
        return apis;
    }

    /**
     * 根据接口编码获取封装类
     * 
     * @param apiKey 接口编码
     * @return 封装类
     */
    public Api getApi(String apiKey) {
        // An unknown code yields a fresh placeholder Api whose isExist() is false, never null.
        return this.apis.getOrDefault(apiKey, new Api(null));
    }

    /**
     * 构造日志类对象
     * 
     * @param api 封装类
     * @return 日志类对象
     */
    public ApiLog log(Api api) {
        return new ApiLog(api);
    }
}
