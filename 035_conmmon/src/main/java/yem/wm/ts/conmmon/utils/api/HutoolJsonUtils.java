/*
 * The same null-checked conversions, done with Hutool's JSON types: they map a Hutool JSONObject
 * or JSON text onto a bean of the given class.
 */
package yem.wm.ts.conmmon.utils.api;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

public class HutoolJsonUtils {

    public static <T> T toObject(JSONObject jsonObject, Class<T> clazz) {
        if(jsonObject == null || clazz == null){
            throw new IllegalArgumentException("参数不能为空: jsonObject 或 clazz");
        }
        return jsonObject.toBean(clazz);
    }

    public static <T> T toObject(String jsonString, Class<T> clazz) {
        if(jsonString == null || clazz == null){
            throw new IllegalArgumentException("参数不能为空: jsonString 或 clazz");
        }
        return JSONUtil.toBean(jsonString, clazz);
    }
}
