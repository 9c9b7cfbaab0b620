// Stand-in for the host platform: host-side helper turning JSON into DynamicObjects and back (for jobs and printing).
package stubs.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.FieldProp;

public class Data {
    private Data() {
    }

    /**
     * A row of the entity from JSON: nested objects are basedata rows (entity "_entity" or the key),
     * arrays of objects (or none) are entry rows, decimals BigDecimal, integers Long (a row's seq Integer; a declared
     * field takes its own type), "yyyy-MM-dd[ HH:mm:ss]" Date.
     */
    public static DynamicObject fromJson(String entity, JSONObject row) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, row);
        return obj;
    }

    /** Sets the JSON's values on an existing row (same conversions as fromJson). */
    public static void fill(DynamicObject obj, JSONObject row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if ("_entity".equals(key)) {
                continue;
            }
            if (v instanceof JSONArray && (isRows((JSONArray) v) || ((JSONArray) v).isEmpty()
                    && !(obj.getDynamicObjectType().getProperties().get(key) instanceof FieldProp))) {
                // rows of an entry or multi-select field ([]: none)
                DynamicObjectCollection col = obj.getDynamicObjectCollection(key);
                for (Object o : (JSONArray) v) {
                    fill(col.addNew(), (JSONObject) o);
                }
            } else {
                obj.set(key, value(key, v));
            }
        }
    }

    private static boolean isRows(JSONArray a) {
        for (Object o : a) {
            if (!(o instanceof JSONObject)) {
                return false;
            }
        }
        return !a.isEmpty();
    }

    private static Object value(String key, Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            String entity = j.getString("_entity");
            return fromJson(entity != null ? entity : key, j);
        }
        if (v instanceof JSONArray) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (JSONArray) v) {
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(o);
            }
            return sb.toString();
        }
        if ("id".equals(key) && (v instanceof Number || v instanceof String && ((String) v).matches("-?\\d+"))) {
            return Long.valueOf(v.toString());
        }
        if (v instanceof Integer || v instanceof Long || v instanceof java.math.BigInteger) {
            return Long.valueOf(v.toString());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            Date d = date((String) v);
            return d != null ? d : v;
        }
        return v;
    }

    private static Date date(String s) {
        String f;
        if (s.matches("\\d{4}-\\d{2}-\\d{2}")) {
            f = "yyyy-MM-dd";
        } else if (s.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
            f = "yyyy-MM-dd HH:mm:ss";
        } else {
            return null;
        }
        try {
            SimpleDateFormat fmt = new SimpleDateFormat(f);
            fmt.setLenient(false);
            return fmt.parse(s);
        } catch (ParseException e) {
            return null;
        }
    }

    /** For printing: DynamicObject -> JSONObject, collection -> JSONArray, nested basedata -> {id, number, name}. */
    public static Object toJson(Object value) {
        return toJson(value, true);
    }

    private static Object toJson(Object value, boolean full) {
        if (value instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) value;
            JSONObject j = new JSONObject(true);
            if (!full) {
                for (String k : new String[]{"id", "number", "name"}) {
                    if (o.getValues().containsKey(k)) {
                        j.put(k, toJson(o.getValues().get(k), false));
                    }
                }
                if (!j.isEmpty()) {
                    return j;
                }
            }
            for (Map.Entry<String, Object> e : o.getValues().entrySet()) {
                j.put(e.getKey(), toJson(e.getValue(), false));
            }
            return j;
        }
        if (value instanceof DynamicObjectCollection) {
            JSONArray a = new JSONArray();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                a.add(toJson(row, true));
            }
            return a;
        }
        if (value instanceof BigDecimal) {
            BigDecimal b = ((BigDecimal) value).stripTrailingZeros();
            return b.scale() < 0 ? b.setScale(0) : b;
        }
        if (value instanceof Date) {
            Calendar c = Calendar.getInstance();
            c.setTime((Date) value);
            boolean midnight = c.get(Calendar.HOUR_OF_DAY) == 0 && c.get(Calendar.MINUTE) == 0
                    && c.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value != null && value.getClass().getName().startsWith("org.json.")) {
            return value.toString();
        }
        return value;
    }
}
