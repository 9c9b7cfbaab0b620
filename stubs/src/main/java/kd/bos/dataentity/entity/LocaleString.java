// Stand-in for the host platform: text with per-language values (a map language -> text, zh_CN by default).
package kd.bos.dataentity.entity;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.alibaba.fastjson.parser.JSONToken;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.parser.deserializer.ObjectDeserializer;

public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String ZH_CN = "zh_CN";
    public static final String EN = "en_US";

    static {
        registerJson();
    }

    /** Lets fastjson read LocaleString values written as plain strings too. */
    public static void registerJson() {
        ParserConfig.getGlobalInstance().putDeserializer(LocaleString.class, new Json());
        ParserConfig.getGlobalInstance().putDeserializer(OrmLocaleValue.class, new Json());
    }

    public LocaleString() {
    }

    public LocaleString(String value) {
        put(ZH_CN, value);
    }

    public LocaleString(String lang, String value) {
        put(lang == null ? ZH_CN : lang, value);
    }

    public static LocaleString fromMap(Map<String, String> map) {
        LocaleString s = new LocaleString();
        if (map != null) {
            s.putAll(map);
        }
        return s;
    }

    public String getLocaleValue() {
        // zh_CN is preferred here whatever the current language, then any stored language; the
        // host's getLocaleValue gives the text for the current language.
        String v = get(ZH_CN);
        if (v == null && !isEmpty()) {
            v = values().iterator().next();
        }
        return v;
    }

    public void setLocaleValue(String value) {
        put(ZH_CN, value);
    }

    public String getLocaleValue_zh_CN() {
        return get(ZH_CN);
    }

    public void setLocaleValue_zh_CN(String value) {
        put(ZH_CN, value);
    }

    public String getLocaleValue_en() {
        return get(EN);
    }

    public void setLocaleValue_en(String value) {
        put(EN, value);
    }

    public String getItem(String lang) {
        return get(lang);
    }

    public void setItem(String lang, String value) {
        put(lang, value);
    }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }

    /** fastjson reads a LocaleString from an object {lang: text} or from a plain string. */
    public static class Json implements ObjectDeserializer {
        @SuppressWarnings("unchecked")
        public <T> T deserialze(DefaultJSONParser parser, Type type, Object fieldName) {
            Object v = parser.parse(fieldName);
            if (v == null) {
                return null;
            }
            LocaleString s = type == OrmLocaleValue.class ? new OrmLocaleValue() : new LocaleString();
            if (v instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    s.put(String.valueOf(e.getKey()), e.getValue() == null ? null : String.valueOf(e.getValue()));
                }
            } else {
                s.setLocaleValue(String.valueOf(v));
            }
            return (T) s;
        }

        public int getFastMatchToken() {
            return JSONToken.LBRACE;
        }
    }
}
