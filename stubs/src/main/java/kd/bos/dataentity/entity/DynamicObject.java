// Stand-in for the host platform: DynamicObject, a map of values keyed by property name; its type grows as values are set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.TextProp;

public class DynamicObject extends DataEntityBase {
    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;
    private final DataEntityState state = new DataEntityState();
    private final Set<String> changed = new LinkedHashSet<>();

    public DynamicObject() {
        this(new DynamicObjectType("dynamicobject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType("dynamicobject");
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    /** Host side: names of the fields set on this object since it was made (what a save of changes writes). */
    public Set<String> changedNames() {
        return changed;
    }

    /** The raw values, by property name (for host-side code). */
    public Map<String, Object> getValues() {
        return values;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(key(name)) || type.getProperties().containsKey(name);
    }

    /** The name a value is kept under: property names are looked up without regard to case, as on the host. */
    private String key(String name) {
        if (name == null || values.containsKey(name)) {
            return name;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p != null) {
            return p.getName();
        }
        for (String k : values.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return name;
    }

    @Override
    public Object getPkValue() {
        // The key is read from the value named id, and a missing one gives 0L; the host reads the
        // property its type declares as primary key, whatever that property is named.
        Object id = values.get("id");
        return id != null ? id : Long.valueOf(0L);
    }

    // ---- get ----

    public Object get(String name) {
        name = key(name);
        if (values.containsKey(name)) {
            return values.get(name);
        }
        IDataEntityProperty p = type.getProperties().get(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        if (name == null) {
            return null;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            Object ref = values.get(base);
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
            if (type.getProperties().get(base) instanceof BasedataProp) {
                return 0L;
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        // A name that is neither set nor declared gives null here, and set adds such a name
        // instead of failing, whereas the host throws for a property its type does not have.
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(int index) {
        return get(type.getProperties().get(index).getName());
    }

    public String getString(String name) {
        return toStr(get(name));
    }

    public String getString(int index) {
        return toStr(get(index));
    }

    public String getString(IDataEntityProperty property) {
        return toStr(get(property));
    }

    public BigDecimal getBigDecimal(String name) {
        return toDecimal(get(name));
    }

    public BigDecimal getBigDecimal(int index) {
        return toDecimal(get(index));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return toDecimal(get(property));
    }

    public long getLong(String name) {
        return toDecimal(get(name)).longValue();
    }

    public long getLong(int index) {
        return toDecimal(get(index)).longValue();
    }

    public long getLong(IDataEntityProperty property) {
        return toDecimal(get(property)).longValue();
    }

    public int getInt(String name) {
        return toDecimal(get(name)).intValue();
    }

    public int getInt(int index) {
        return toDecimal(get(index)).intValue();
    }

    public int getInt(IDataEntityProperty property) {
        return toDecimal(get(property)).intValue();
    }

    public boolean getBoolean(String name) {
        return toBool(get(name));
    }

    public boolean getBoolean(int index) {
        return toBool(get(index));
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return toBool(get(property));
    }

    public Date getDate(String name) {
        return toDate(get(name));
    }

    public Date getDate(int index) {
        return toDate(get(index));
    }

    public Date getDate(IDataEntityProperty property) {
        return toDate(get(property));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObject getDynamicObject(int index) {
        return getDynamicObject(type.getProperties().get(index).getName());
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return getDynamicObject(property.getName());
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        // the field's multi-language value itself, so changing its languages changes the field
        LocaleString s = new LocaleString(v == null ? null : toStr(v));
        set(name, s);
        return s;
    }

    /** The rows of an entry; a missing entry is created empty (its row type named like the property). */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        name = key(name);
        Object v = values.get(name);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        IDataEntityProperty p = type.getProperties().get(name);
        DynamicObjectCollection col;
        if (p instanceof DynamicCollectionProperty) {
            DynamicCollectionProperty cp = (DynamicCollectionProperty) p;
            if (cp.getItemType() == null) {
                cp.setItemType(type.newEntryType(name));
            }
            col = p instanceof MulBasedataProp ? new MulBasedataDynamicObjectCollection(cp.getItemType(), this)
                    : new DynamicObjectCollection(cp.getItemType(), this);
        } else {
            EntryProp ep = new EntryProp(name, type.newEntryType(name));
            type.addProperty(ep);
            col = new DynamicObjectCollection(ep.getItemType(), this);
        }
        if (v instanceof Iterable) {
            for (Object o : (Iterable<?>) v) {
                if (o instanceof DynamicObject) {
                    col.add((DynamicObject) o);
                }
            }
        }
        values.put(name, col);
        return col;
    }

    public DynamicObjectCollection getDynamicObjectCollection(int index) {
        return getDynamicObjectCollection(type.getProperties().get(index).getName());
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return getDynamicObjectCollection(property.getName());
    }

    // ---- set ----

    public void set(String name, Object value) {
        name = key(name);
        if (value instanceof StringBuilder || value instanceof Character) {
            value = value.toString();
        }
        if (name.endsWith("_id") && !type.getProperties().containsKey(name)) {
            String base = name.substring(0, name.length() - 3);
            IDataEntityProperty bp = type.getProperties().get(base);
            if (bp instanceof BasedataProp) {
                setRefId((BasedataProp) bp, value);
                return;
            }
        }
        if (value instanceof Number && type.getProperties().get(name) instanceof BasedataProp) {
            // a basedata field set to a primary key refers to that row (the host loads it by the id)
            setRefId((BasedataProp) type.getProperties().get(name), value);
            changed.add(name);
            state.setDirty(true);
            return;
        }
        value = typed(type.getProperties().get(name), name, value);
        type.growProperty(name, value);
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection col = (DynamicObjectCollection) value;
            if (col.getParent() == null) {
                col.setParent(this);
                for (DynamicObject r : col) {
                    r.setParent(this);
                }
            }
        }
        values.put(name, value);
        changed.add(name);
        state.setDirty(true);
    }

    /**
     * The value as the field's type holds it: a row's seq is an Integer; a declared integer, long or decimal field
     * holds Integer, Long or BigDecimal (0 for null), a declared text field a String. A field grown from the values
     * set keeps each value's own type.
     */
    private static Object typed(IDataEntityProperty p, String name, Object value) {
        if ("seq".equals(name) && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (!(p instanceof FieldProp) || ((FieldProp) p).grown() || value != null && !(value instanceof Number)) {
            return value;
        }
        if (p instanceof IntegerProp) {
            return value == null ? 0 : ((Number) value).intValue();
        }
        if (p instanceof LongProp) {
            return value == null ? 0L : ((Number) value).longValue();
        }
        if (p instanceof DecimalProp) {
            return toDecimal(value);
        }
        if (p instanceof TextProp && !(p instanceof MuliLangTextProp) && value != null) {
            return toStr(value);
        }
        return value;
    }

    private void setRefId(BasedataProp bp, Object id) {
        if (id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || "".equals(id)) {
            values.put(bp.getName(), null);
            return;
        }
        Object cur = values.get(bp.getName());
        if (cur instanceof DynamicObject && String.valueOf(((DynamicObject) cur).getPkValue()).equals(String.valueOf(id))) {
            return;
        }
        // Only id is filled in this referenced row, so its other fields read as null or their
        // defaults rather than the loaded data the host supplies.
        DynamicObject ref = new DynamicObject(bp.getComplexType());
        ref.set("id", id);
        values.put(bp.getName(), ref);
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public void set(int index, Object value) {
        set(type.getProperties().get(index).getName(), value);
    }

    // ---- conversions ----

    static String toStr(Object v) {
        if (v == null) {
            return "";
        }
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof ILocaleString) {
            String s = ((ILocaleString) v).getLocaleValue();
            return s == null ? "" : s;
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toDecimal(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return BigDecimal.valueOf(((Date) v).getTime());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(s);
        } catch (NumberFormatException e) {
            throw new ClassCastException("not a number: " + s);
        }
    }

    static boolean toBool(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "true".equalsIgnoreCase(s) || "1".equals(s);
    }

    static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] formats = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
        for (String f : formats) {
            try {
                return new SimpleDateFormat(f).parse(s);
            } catch (ParseException e) {
                // next format
            }
        }
        throw new ClassCastException("not a date: " + s);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
