// Stand-in for the host platform: the one in-memory store of entity rows behind the service helpers.
package stubs.host;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Keeps entity rows in memory per entity name, keyed by a normalized id so that numeric ids of
 * different types match. Put stores a copy, and get, rows and find hand out copies. Entities
 * declared through entryEntity have no rows of their own: reads list the entry rows of the stored
 * bills, and saves write into those rows. Copies may replace basedata references with the stored
 * row, up to four levels deep. Query walks dotted paths, yielding one result per combination of
 * entry rows, then filters, evaluates the select items, sorts, applies top and returns a DataSet.
 */
public class Store {
    private static final Map<String, LinkedHashMap<String, DynamicObject>> ROWS = new HashMap<>();
    private static final int DEPTH = 4;
    /** Entry entities: entity -> {bill, entry} whose entry rows are its rows. */
    private static final Map<String, String[]> ENTRY_ENTITIES = new HashMap<>();

    // ---- the store ----

    /** Stores a copy of the row (ids given to the row and its entry rows where missing). */
    public static synchronized void put(DynamicObject row) {
        String entity = row.getDynamicObjectType().getName();
        if (ENTRY_ENTITIES.containsKey(entity)) {
            // a row of an entry entity is written into its row of the stored bill's entry
            for (DynamicObject e : entryRows(ENTRY_ENTITIES.get(entity))) {
                if (key(e.getPkValue()).equals(key(row.getPkValue()))) {
                    e.getValues().putAll(copy(row, 0, false).getValues());
                }
            }
            return;
        }
        assignIds(row);
        ROWS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(key(row.getPkValue()), copy(row, 0, false));
    }

    /** Copies of the stored rows of an entity, in insertion order (basedata values expanded). */
    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : raw(entity)) {
            out.add(copy(r));
        }
        return out;
    }

    /** Copy of the stored row, or null. */
    public static synchronized DynamicObject get(String entity, Object id) {
        DynamicObject r = raw(entity, id);
        return r == null ? null : copy(r);
    }

    /** The stored objects themselves (not to be handed to plug-ins). */
    static synchronized List<DynamicObject> raw(String entity) {
        if (ENTRY_ENTITIES.containsKey(entity)) {
            List<DynamicObject> out = new ArrayList<>();
            for (DynamicObject e : entryRows(ENTRY_ENTITIES.get(entity))) {
                DynamicObject r = new DynamicObject(kd.bos.entity.EntityMetadataCache.getDataEntityType(entity));
                r.getValues().putAll(e.getValues());
                out.add(r);
            }
            return out;
        }
        LinkedHashMap<String, DynamicObject> m = ROWS.get(entity);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }

    static synchronized DynamicObject raw(String entity, Object id) {
        if (ENTRY_ENTITIES.containsKey(entity)) {
            for (DynamicObject r : raw(entity)) {
                if (id != null && key(r.getPkValue()).equals(key(id))) {
                    return r;
                }
            }
            return null;
        }
        LinkedHashMap<String, DynamicObject> m = ROWS.get(entity);
        return m == null || id == null ? null : m.get(key(id));
    }

    public static synchronized boolean delete(String entity, Object id) {
        LinkedHashMap<String, DynamicObject> m = ROWS.get(entity);
        return m != null && id != null && m.remove(key(id)) != null;
    }

    /**
     * Declares an entity whose rows are the rows of a bill's entry ("bill.entry"), as the host's metadata over the
     * entry's table: loads and queries of it give those rows (their own ids and fields), a save writes into them.
     */
    public static synchronized void entryEntity(String entity, String billEntry) {
        ENTRY_ENTITIES.put(entity, billEntry.split("\\."));
    }

    private static List<DynamicObject> entryRows(String[] billEntry) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject bill : raw(billEntry[0])) {
            out.addAll(bill.getDynamicObjectCollection(billEntry[1]));
        }
        return out;
    }

    /** Empties the store (entry entities too) and the tables of the embedded SQL database. */
    public static synchronized void clear() {
        ROWS.clear();
        ENTRY_ENTITIES.clear();
        DataSet tables = DB.queryDataSet("", DBRoute.meta,
                "select table_name from information_schema.tables where table_schema = 'PUBLIC'");
        while (tables.hasNext()) {
            DB.update(DBRoute.meta, "delete from " + tables.next().getString(0), null);
        }
    }

    /** A copy of all stored rows, for {@link #restore} (a transaction's rollback). */
    public static synchronized Object snapshot() {
        Map<String, LinkedHashMap<String, DynamicObject>> copy = new HashMap<>();
        for (Map.Entry<String, LinkedHashMap<String, DynamicObject>> e : ROWS.entrySet()) {
            LinkedHashMap<String, DynamicObject> rows = new LinkedHashMap<>();
            e.getValue().forEach((id, row) -> rows.put(id, copy(row, 0, false)));
            copy.put(e.getKey(), rows);
        }
        return copy;
    }

    /** Puts back the rows of a {@link #snapshot}. */
    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        ROWS.clear();
        ROWS.putAll((Map<String, LinkedHashMap<String, DynamicObject>>) snapshot);
    }

    /** Entities that have rows. */
    public static synchronized List<String> entities() {
        return new ArrayList<>(ROWS.keySet());
    }

    /** Runs a statement on the embedded SQL database (to fill the tables raw SQL reads). */
    public static int sql(String sql, Object... params) {
        return DB.update(DBRoute.meta, sql, params);
    }

    static String key(Object id) {
        Object p = Expr.plain(id);
        if (p instanceof Number || Expr.isNum(p)) {
            return Expr.num(p).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(p);
    }

    static boolean emptyId(Object id) {
        return id == null || "".equals(id) || id instanceof Number && ((Number) id).longValue() == 0L
                && !(id instanceof java.math.BigDecimal && ((java.math.BigDecimal) id).signum() != 0);
    }

    static void assignIds(DynamicObject row) {
        if (emptyId(row.getValues().get("id"))) {
            row.set("id", ID.genLongId());
        }
        for (Object v : row.getValues().values()) {
            if (v instanceof DynamicObjectCollection && !(v instanceof MulBasedataDynamicObjectCollection)) {
                int seq = 0;
                for (DynamicObject e : (DynamicObjectCollection) v) {
                    // a saved row of an entry that has a seq always has its position as seq
                    seq++;
                    if (e.getDynamicObjectType().getProperties().containsKey("seq") && emptyId(e.getValues().get("seq"))) {
                        e.set("seq", seq);
                    }
                    assignIds(e);
                }
            }
        }
    }

    /** New empty row of an entity; "bill.entry" gives a row of that entry. */
    public static DynamicObject newObject(String entity) {
        String[] segs = entity.split("\\.");
        DynamicObjectType type = kd.bos.entity.EntityMetadataCache.getDataEntityType(segs[0]);
        for (int i = 1; i < segs.length; i++) {
            type = new DynamicObject(type).getDynamicObjectCollection(segs[i]).getDynamicObjectType();
        }
        return new DynamicObject(type);
    }

    // ---- copies ----

    /** Copy handed out of the store: entry rows copied, basedata refs replaced by the stored row when present. */
    public static DynamicObject copy(DynamicObject src) {
        return copy(src, 0, true);
    }

    static DynamicObject copy(DynamicObject src, int depth, boolean expand) {
        DynamicObject dst = new DynamicObject(src.getDynamicObjectType());
        for (Map.Entry<String, Object> e : src.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection sc = (DynamicObjectCollection) v;
                DynamicObjectCollection dc = sc instanceof MulBasedataDynamicObjectCollection
                        ? new MulBasedataDynamicObjectCollection(sc.getDynamicObjectType(), dst)
                        : new DynamicObjectCollection(sc.getDynamicObjectType(), dst);
                for (DynamicObject r : sc) {
                    dc.add(copy(r, depth, expand));
                }
                v = dc;
            } else if (v instanceof DynamicObject) {
                v = ref((DynamicObject) v, depth, expand);
            } else if (v instanceof Date) {
                v = ((Date) v).clone();
            }
            dst.getValues().put(e.getKey(), v);
        }
        return dst;
    }

    private static DynamicObject ref(DynamicObject v, int depth, boolean expand) {
        if (depth >= DEPTH) {
            return v;
        }
        if (expand) {
            DynamicObject stored = raw(v.getDynamicObjectType().getName(), v.getPkValue());
            if (stored != null && stored != v) {
                return copy(stored, depth + 1, true);
            }
        }
        return copy(v, depth + 1, expand);
    }

    /** Replaces basedata values of the row and its entry rows (in place) by copies of the stored rows. */
    public static void fillRefs(DynamicObject row) {
        for (Map.Entry<String, Object> e : row.getValues().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject r : (DynamicObjectCollection) v) {
                    fillRefs(r);
                }
            } else if (v instanceof DynamicObject) {
                e.setValue(ref((DynamicObject) v, 0, true));
            }
        }
    }

    /** The stored row a basedata value stands for, or the value itself. */
    static Object resolve(Object v) {
        if (v instanceof DynamicObject && !(((DynamicObject) v).getParent() instanceof DynamicObject)) {
            DynamicObject d = (DynamicObject) v;
            DynamicObject stored = raw(d.getDynamicObjectType().getName(), d.getPkValue());
            if (stored != null) {
                return stored;
            }
        }
        return v;
    }

    // ---- paths ("org.name", "entry.qty", "entry.mulbd.fbasedataid.id") ----

    /** All values a dotted path reaches from a row; entry rows fan out unless bound. */
    public static List<Object> values(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        walk(row, path.split("\\."), 0, "", bound, out);
        return out;
    }

    public static Object value(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        List<Object> vs = values(row, path, bound);
        return vs.isEmpty() ? null : vs.get(0);
    }

    private static void walk(Object cur, String[] segs, int i, String prefix, Map<String, DynamicObject> bound,
            List<Object> out) {
        if (cur instanceof DynamicObjectCollection) {
            if (bound != null && bound.containsKey(prefix)) {
                walk(bound.get(prefix), segs, i, prefix, bound, out);
            } else if (((DynamicObjectCollection) cur).isEmpty()) {
                out.add(null);
            } else {
                for (DynamicObject r : (DynamicObjectCollection) cur) {
                    walk(r, segs, i, prefix, bound, out);
                }
            }
            return;
        }
        if (i == segs.length || cur == null) {
            out.add(cur);
            return;
        }
        if (!(cur instanceof DynamicObject)) {
            out.add(null);
            return;
        }
        Object v = field((DynamicObject) cur, segs[i]);
        walk(v, segs, i + 1, prefix.isEmpty() ? segs[i] : prefix + "." + segs[i], bound, out);
    }

    static Object field(DynamicObject d, String name) {
        Object v;
        if (d.containsProperty(name)) {
            v = d.get(name);
        } else {
            v = null;
        }
        if (v instanceof DynamicObject) {
            v = resolve(v);
        }
        return v;
    }

    /** Prefix and rows of the first entry on the path not yet bound, or null. */
    private static Object[] unbound(DynamicObject row, String path, Map<String, DynamicObject> bound) {
        String[] segs = path.split("\\.");
        Object cur = row;
        String prefix = "";
        for (int i = 0; i <= segs.length; i++) {
            if (cur instanceof DynamicObjectCollection) {
                if (!bound.containsKey(prefix)) {
                    return new Object[]{prefix, cur};
                }
                cur = bound.get(prefix);
            }
            if (i == segs.length || !(cur instanceof DynamicObject)) {
                return null;
            }
            cur = field((DynamicObject) cur, segs[i]);
            prefix = prefix.isEmpty() ? segs[i] : prefix + "." + segs[i];
        }
        return null;
    }

    private static void expand(DynamicObject row, List<String> paths, Map<String, DynamicObject> bound,
            List<Map<String, DynamicObject>> out) {
        for (String p : paths) {
            Object[] u = unbound(row, p, bound);
            if (u != null) {
                DynamicObjectCollection c = (DynamicObjectCollection) u[1];
                if (c.isEmpty()) {
                    Map<String, DynamicObject> b = new HashMap<>(bound);
                    b.put((String) u[0], null);
                    expand(row, paths, b, out);
                } else {
                    for (DynamicObject r : c) {
                        Map<String, DynamicObject> b = new HashMap<>(bound);
                        b.put((String) u[0], r);
                        expand(row, paths, b, out);
                    }
                }
                return;
            }
        }
        out.add(bound);
    }

    // ---- queries ----

    public static boolean matches(DynamicObject row, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Copies of the stored rows of the entity matching all filters. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        return find(entity, filters, null);
    }

    public static synchronized List<DynamicObject> find(String entity, QFilter[] filters, String orderBy) {
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject r : raw(entity)) {
            if (matches(r, filters, null)) {
                rows.add(r);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy, r -> name -> value(r, name, null)));
        }
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject r : rows) {
            out.add(copy(r));
        }
        return out;
    }

    private static <T> Comparator<T> order(String orderBy, Function<T, Function<String, Object>> vars) {
        Comparator<T> cmp = (a, b) -> 0;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            Expr e = Expr.parse(w[0]);
            boolean desc = w.length > 1 && w[1].equalsIgnoreCase("desc");
            Comparator<T> c = (a, b) -> {
                Object x = e.eval(vars.apply(a));
                Object y = e.eval(vars.apply(b));
                if (x == null || y == null) {
                    return x == null ? (y == null ? 0 : -1) : 1;
                }
                return Expr.compare(x, y);
            };
            cmp = cmp.thenComparing(desc ? c.reversed() : c);
        }
        return cmp;
    }

    /** Flat query: one result per head row and bound entry row, each select item evaluated. */
    public static synchronized DataSet query(String entity, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        List<String[]> items = Expr.selectItems(selectFields == null ? "id" : selectFields);
        List<Expr> exprs = new ArrayList<>();
        List<String> paths = new ArrayList<>();
        for (String[] it : items) {
            Expr e = Expr.parse(it[0]);
            exprs.add(e);
            e.names(paths);
        }
        List<Object[]> out = new ArrayList<>();
        List<Object[]> keys = new ArrayList<>();
        Expr[] orderExprs = new Expr[0];
        boolean[] desc = new boolean[0];
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            String[] parts = orderBy.split(",");
            orderExprs = new Expr[parts.length];
            desc = new boolean[parts.length];
            for (int i = 0; i < parts.length; i++) {
                String[] w = parts[i].trim().split("\\s+");
                orderExprs[i] = Expr.parse(w[0]);
                desc[i] = w.length > 1 && w[1].equalsIgnoreCase("desc");
            }
        }
        for (DynamicObject row : raw(entity)) {
            List<Map<String, DynamicObject>> binds = new ArrayList<>();
            expand(row, paths, new HashMap<>(), binds);
            for (Map<String, DynamicObject> b : binds) {
                if (!matches(row, filters, b)) {
                    continue;
                }
                Function<String, Object> vars = name -> out(value(row, name, b));
                Object[] o = new Object[exprs.size()];
                for (int i = 0; i < o.length; i++) {
                    o[i] = out(exprs.get(i).eval(vars));
                }
                Object[] k = new Object[orderExprs.length];
                for (int i = 0; i < k.length; i++) {
                    k[i] = orderExprs[i].eval(vars);
                }
                out.add(o);
                keys.add(k);
            }
        }
        if (orderExprs.length > 0) {
            boolean[] d = desc;
            List<Integer> idx = new ArrayList<>();
            for (int i = 0; i < out.size(); i++) {
                idx.add(i);
            }
            idx.sort((a, b) -> {
                for (int i = 0; i < d.length; i++) {
                    Object x = keys.get(a)[i];
                    Object y = keys.get(b)[i];
                    int c = x == null || y == null ? (x == null ? (y == null ? 0 : -1) : 1) : Expr.compare(x, y);
                    if (c != 0) {
                        return d[i] ? -c : c;
                    }
                }
                return 0;
            });
            List<Object[]> sorted = new ArrayList<>();
            for (int i : idx) {
                sorted.add(out.get(i));
            }
            out = sorted;
        }
        if (top >= 0 && out.size() > top) {
            out = new ArrayList<>(out.subList(0, top));
        }
        Field[] fs = new Field[items.size()];
        for (int i = 0; i < fs.length; i++) {
            DataType t = DataType.AnyType;
            for (Object[] r : out) {
                if (r[i] != null) {
                    t = DataType.of(r[i]);
                    break;
                }
            }
            fs[i] = new Field(items.get(i)[1], t);
        }
        return new DataSet(new RowMeta(fs), out);
    }

    /** Plain value of a query column: basedata and entry rows give their id, multi-language text its string. */
    static Object out(Object v) {
        if (v instanceof Date && !(v instanceof java.sql.Timestamp)) {
            // date columns come back as the database's timestamps
            return new java.sql.Timestamp(((Date) v).getTime());
        }
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        return v;
    }

    /** DataSet rows as plain DynamicObjects (one property per column, in column order). */
    public static DynamicObjectCollection toObjects(DataSet ds, String typeName) {
        RowMeta meta = ds.getRowMeta();
        DynamicObjectType type = new DynamicObjectType(typeName);
        DynamicObjectCollection col = new DynamicObjectCollection(type, null);
        for (Object[] r : ds.rows()) {
            DynamicObject o = new DynamicObject(type);
            for (int i = 0; i < r.length; i++) {
                String name = meta.getField(i).getName();
                if (r[i] != null) {
                    o.set(name, r[i]);
                } else {
                    if (!type.getProperties().containsKey(name)) {
                        type.growProperty(name, placeholder(meta.getField(i).getDataType()));
                    }
                    o.getValues().put(name, null);
                }
            }
            col.add(o);
        }
        return col;
    }

    private static Object placeholder(DataType t) {
        if (t == DataType.BigDecimalType) {
            return java.math.BigDecimal.ZERO;
        }
        if (t == DataType.LongType) {
            return 0L;
        }
        if (t == DataType.IntegerType) {
            return 0;
        }
        if (t == DataType.BooleanType) {
            return Boolean.FALSE;
        }
        if (t == DataType.DateType || t == DataType.TimestampType) {
            return new Date(0);
        }
        return "";
    }

    /** Rows of a DataSet as maps (for printing). */
    public static List<Map<String, Object>> maps(DataSet ds) {
        List<Map<String, Object>> out = new ArrayList<>();
        String[] names = ds.getRowMeta().getFieldNames();
        for (Object[] r : ds.rows()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i++) {
                m.put(names[i], r[i]);
            }
            out.add(m);
        }
        return out;
    }

    public static String format(DataSet ds) {
        return ds.copy().toString();
    }

}
