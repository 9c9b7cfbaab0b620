/*
 * Thin wrappers over fastjson that turn a JSONObject or JSON text into a typed object. A null
 * source or target type is rejected with IllegalArgumentException before any conversion.
 */
package yem.wm.ts.conmmon.utils.api;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

public class FastJsonUtil {

    public static <T> T toObject(JSONObject jsonObject, Class<T> clazz) {
        if(jsonObject == null || clazz == null){
            throw new IllegalArgumentException("参数不能为空: jsonObject 或 clazz");
        }
        return jsonObject.toJavaObject(clazz);
    }

    public static <T> T toObject(String jsonString, Class<T> clazz) {
        if(jsonString == null || clazz == null){
            throw new IllegalArgumentException("参数不能为空: jsonString 或 clazz");
        }
        return JSONObject.parseObject(jsonString, clazz);
    }

    /**
     * A TypeReference keeps generic arguments such as List<Item>, which a Class cannot express; no
     * parser features are enabled.
     */
    public static <T> T toObject(String jsonString, TypeReference<T> typeRef) {
        if(jsonString == null || typeRef == null){
            throw new IllegalArgumentException("参数不能为空: jsonString 或 typeRef");
        }
        return JSONObject.parseObject(jsonString, typeRef, new Feature[0]);
    }
}
