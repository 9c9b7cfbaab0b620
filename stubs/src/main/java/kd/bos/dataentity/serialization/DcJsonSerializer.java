// Stand-in for the host platform: maps <-> beans of the binder's types (properties matched by name, case-insensitive).
package kd.bos.dataentity.serialization;

import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityType;

public class DcJsonSerializer {
    private final ListDcxmlBinder binder;
    private boolean localeValueFull;

    public DcJsonSerializer(ListDcxmlBinder binder) {
        this.binder = binder;
    }

    public void setIsLocaleValueFull(boolean full) {
        this.localeValueFull = full;
    }

    public boolean getIsLocaleValueFull() {
        return localeValueFull;
    }

    /**
     * In this stub the binder's types, the base entity and the locale-full setting play no part,
     * and fastjson writes the bean from its own getters, whereas the platform's serializer writes
     * through the binder's types.
     */
    public String serializeToString(Object bean, Object baseEntity) {
        return JSON.toJSONString(bean);
    }

    @SuppressWarnings("unchecked")
    public Object deserializeFromMap(Map<String, Object> map, Object baseEntity) {
        if (map == null) {
            return null;
        }
        Class<?> cls = null;
        for (IDataEntityType t : binder.getTypes()) {
            if (t instanceof DataEntityType && ((DataEntityType) t).getBeanClass() != null) {
                cls = ((DataEntityType) t).getBeanClass();
                break;
            }
        }
        if (cls == null) {
            return map;
        }
        try {
            Object bean = cls.getDeclaredConstructor().newInstance();
            for (Map.Entry<String, Object> e : map.entrySet()) {
                Method setter = findSetter(cls, e.getKey());
                if (setter == null || e.getValue() == null) {
                    continue;
                }
                setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0],
                        setter.getGenericParameterTypes()[0]));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot deserialize " + cls.getName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object v, Class<?> cls, Type type) {
        if (LocaleString.class.isAssignableFrom(cls)) {
            if (v instanceof Map) {
                return LocaleString.fromMap((Map<String, String>) v);
            }
            return new LocaleString(v.toString());
        }
        if (cls.isInstance(v) && !(v instanceof Map)) {
            return v;
        }
        if (v instanceof Map && !Map.class.isAssignableFrom(cls)) {
            return JSON.parseObject(JSON.toJSONString(v), type);
        }
        return TypeUtils.cast(v, type, ParserConfig.getGlobalInstance());
    }

    private static Method findSetter(Class<?> cls, String key) {
        String want = "set" + key.replace("_", "");
        for (Method m : cls.getMethods()) {
            if (m.getParameterCount() == 1 && m.getName().equalsIgnoreCase(want)) {
                return m;
            }
        }
        return null;
    }
}
