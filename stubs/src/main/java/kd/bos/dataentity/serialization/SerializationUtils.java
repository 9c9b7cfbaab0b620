// Stand-in for the host platform: JSON (de)serialization via fastjson; DynamicObjects print as plain JSON.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubs.host.Data;

public class SerializationUtils {
    static {
        kd.bos.dataentity.entity.LocaleString.registerJson();
    }

    public static String toJsonString(Object value) {
        if (value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return JSON.toJSONString(Data.toJson(value), SerializerFeature.WriteDateUseDateFormat);
        }
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> cls) {
        if (json == null) {
            return null;
        }
        return JSON.parseObject(json, cls);
    }
}
