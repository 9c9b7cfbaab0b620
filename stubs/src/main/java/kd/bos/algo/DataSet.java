// Stand-in for the host platform: DataSet held in memory (a list of rows and a RowMeta).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.function.Function;

import stubs.host.Expr;

/**
 * Keeps every row in memory and evaluates each operation at once over the rows not yet read,
 * returning a new DataSet. Iteration uses one cursor stored in the object, and iterator() returns
 * the DataSet itself. Rows already taken with next() therefore drop out of every later select,
 * filter, orderBy, union or copy. Group and join calls hand this DataSet to GroupbyDataSet or
 * JoinDataSet.
 */
public class DataSet implements Iterable<Row>, Iterator<Row> {
    private final RowMeta meta;
    private final Collection<Object[]> source;
    private List<Object[]> list;
    private int cursor;

    public DataSet(RowMeta meta, Collection<Object[]> rows) {
        this.meta = meta;
        this.source = rows;
    }

    /** The rows not yet read through next()/iterator(). */
    public List<Object[]> rows() {
        if (list == null) {
            list = source instanceof List ? (List<Object[]>) source : new ArrayList<>(source);
        }
        return cursor == 0 ? list : list.subList(Math.min(cursor, list.size()), list.size());
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    // ---- iteration ----

    public boolean hasNext() {
        rows();
        return cursor < list.size();
    }

    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new Row(meta, list.get(cursor++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    public boolean isEmpty() {
        return !hasNext();
    }

    /**
     * The body is empty here, so closing frees nothing and the rows stay readable afterwards,
     * unlike the platform's DataSet, whose close releases the resources held behind it.
     */
    public void close() {
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows()));
    }

    // ---- helpers ----

    Function<String, Object> vars(Object[] row, Map<String, Object> params) {
        return name -> {
            int i = meta.getFieldIndex(name, false);
            if (i >= 0) {
                return row[i];
            }
            if (params != null && params.containsKey(name)) {
                return params.get(name);
            }
            throw new IllegalArgumentException("unknown field " + name + " in " + meta);
        };
    }

    static DataType typeOf(List<Object[]> rows, int col, DataType dflt) {
        for (Object[] r : rows) {
            if (r[col] != null) {
                return DataType.of(r[col]);
            }
        }
        return dflt == null ? DataType.AnyType : dflt;
    }

    // ---- select / filter ----

    public DataSet select(String fields) {
        return select(Expr.splitTop(fields).toArray(new String[0]));
    }

    public DataSet select(String[] fields) {
        List<String> names = new ArrayList<>();
        List<Expr> exprs = new ArrayList<>();
        for (String f : fields) {
            for (String item : Expr.splitTop(f)) {
                if (item.trim().isEmpty()) {
                    continue;
                }
                String[] ea = Expr.selectItem(item);
                exprs.add(Expr.parse(ea[0]));
                names.add(ea[1]);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            Object[] o = new Object[exprs.size()];
            for (int i = 0; i < o.length; i++) {
                o[i] = exprs.get(i).eval(vars(r, null));
            }
            out.add(o);
        }
        Field[] fs = new Field[names.size()];
        for (int i = 0; i < fs.length; i++) {
            int src = meta.getFieldIndex(names.get(i), false);
            fs[i] = new Field(names.get(i), typeOf(out, i, src >= 0 ? meta.getDataType(src) : null));
        }
        return new DataSet(new RowMeta(fs), out);
    }

    public DataSet filter(String condition) {
        return filter(condition, null);
    }

    public DataSet filter(String condition, Map<String, Object> params) {
        if (condition == null || condition.trim().isEmpty()) {
            return copy();
        }
        Expr e = Expr.parse(condition);
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (Expr.truth(e.eval(vars(r, params)))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet where(String condition) {
        return filter(condition, null);
    }

    public DataSet addField(String expression, String alias) {
        return addFields(new String[]{expression}, new String[]{alias});
    }

    public DataSet addFields(String[] expressions, String[] aliases) {
        String[] sel = new String[meta.getFieldCount() + expressions.length];
        String[] names = meta.getFieldNames();
        System.arraycopy(names, 0, sel, 0, names.length);
        for (int i = 0; i < expressions.length; i++) {
            sel[names.length + i] = expressions[i] + " " + aliases[i];
        }
        return select(sel);
    }

    public DataSet addNullField(String... names) {
        Field[] fs = Arrays.copyOf(meta.getFields(), meta.getFieldCount() + names.length);
        for (int i = 0; i < names.length; i++) {
            fs[meta.getFieldCount() + i] = new Field(names[i], DataType.AnyType);
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            out.add(Arrays.copyOf(r, fs.length));
        }
        return new DataSet(new RowMeta(fs), out);
    }

    public DataSet removeFields(String... names) {
        List<String> keep = new ArrayList<>();
        for (String n : meta.getFieldNames()) {
            boolean drop = false;
            for (String d : names) {
                drop |= d.equalsIgnoreCase(n);
            }
            if (!drop) {
                keep.add(n);
            }
        }
        return select(keep.toArray(new String[0]));
    }

    // ---- ordering / sets ----

    public DataSet orderBy(String[] fields) {
        List<Object[]> out = new ArrayList<>(rows());
        Comparator<Object[]> cmp = null;
        for (String f : fields) {
            String[] parts = f.trim().split("\\s+");
            int i = meta.getFieldIndex(parts[0]);
            boolean desc = parts.length > 1 && parts[1].equalsIgnoreCase("desc");
            Comparator<Object[]> c = (a, b) -> {
                if (a[i] == null || b[i] == null) {
                    return a[i] == null ? (b[i] == null ? 0 : -1) : 1;
                }
                return Expr.compare(a[i], b[i]);
            };
            if (desc) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        if (cmp != null) {
            out.sort(cmp);
        }
        return new DataSet(meta, out);
    }

    public DataSet union(DataSet other) {
        List<Object[]> out = new ArrayList<>(rows());
        for (Object[] r : other.rows()) {
            Object[] o = new Object[meta.getFieldCount()];
            for (int i = 0; i < o.length; i++) {
                int j = other.meta.getFieldIndex(meta.getField(i).getName(), false);
                o[i] = j >= 0 ? r[j] : (i < r.length ? r[i] : null);
            }
            out.add(o);
        }
        return new DataSet(meta, out);
    }

    public DataSet union(DataSet[] others) {
        DataSet ds = this;
        for (DataSet o : others) {
            ds = ds.union(o);
        }
        return ds;
    }

    public DataSet distinct() {
        Set<List<Object>> seen = new LinkedHashSet<>();
        List<Object[]> out = new ArrayList<>();
        for (Object[] r : rows()) {
            if (seen.add(Arrays.asList(r))) {
                out.add(r);
            }
        }
        return new DataSet(meta, out);
    }

    public DataSet top(int n) {
        List<Object[]> rs = rows();
        return new DataSet(meta, new ArrayList<>(rs.subList(0, Math.min(n, rs.size()))));
    }

    public DataSet limit(int start, int count) {
        List<Object[]> rs = rows();
        int from = Math.min(start, rs.size());
        return new DataSet(meta, new ArrayList<>(rs.subList(from, Math.min(rs.size(), from + count))));
    }

    // ---- group / join ----

    public GroupbyDataSet groupBy() {
        return new GroupbyDataSet(this, new String[0]);
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(this, fields == null ? new String[0] : fields);
    }

    public GroupbyDataSet groupBy(String[] fields, boolean[] keepNullKey) {
        return groupBy(fields);
    }

    public JoinDataSet join(DataSet right) {
        return new JoinDataSet(this, right, JoinType.INNER);
    }

    public JoinDataSet join(DataSet right, JoinType type) {
        return new JoinDataSet(this, right, type);
    }

    public JoinDataSet leftJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.LEFT);
    }

    public JoinDataSet rightJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.RIGHT);
    }

    public JoinDataSet fullJoin(DataSet right) {
        return new JoinDataSet(this, right, JoinType.FULL);
    }

    public String toString() {
        StringBuilder sb = new StringBuilder(meta.toString());
        for (Object[] r : rows()) {
            sb.append('\n').append(new Row(meta, r));
        }
        return sb.toString();
    }
}
