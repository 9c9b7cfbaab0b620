// Stand-in for the host platform: grouping step of a DataSet (aggregates added, then finish()).
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.host.Expr;

public class GroupbyDataSet {
    private final DataSet src;
    private final String[] keys;
    private final List<String[]> aggs = new ArrayList<>(); // {kind, field, alias, byField}

    GroupbyDataSet(DataSet src, String[] keys) {
        this.src = src;
        this.keys = keys;
    }

    private GroupbyDataSet add(String kind, String field, String alias, String by) {
        aggs.add(new String[]{kind, field, alias, by});
        return this;
    }

    public GroupbyDataSet sum(String field) {
        return add("sum", field, field, null);
    }

    public GroupbyDataSet sum(String field, String alias) {
        return add("sum", field, alias, null);
    }

    public GroupbyDataSet count() {
        return add("count", null, "count", null);
    }

    public GroupbyDataSet count(String alias) {
        return add("count", null, alias, null);
    }

    public GroupbyDataSet max(String field) {
        return add("max", field, field, null);
    }

    public GroupbyDataSet max(String field, String alias) {
        return add("max", field, alias, null);
    }

    public GroupbyDataSet min(String field) {
        return add("min", field, field, null);
    }

    public GroupbyDataSet min(String field, String alias) {
        return add("min", field, alias, null);
    }

    public GroupbyDataSet avg(String field) {
        return add("avg", field, field, null);
    }

    public GroupbyDataSet avg(String field, String alias) {
        return add("avg", field, alias, null);
    }

    /** Value of field in the group's row where byField is smallest. */
    public GroupbyDataSet minP(String byField, String field) {
        return add("minP", field, field, byField);
    }

    public GroupbyDataSet maxP(String byField, String field) {
        return add("maxP", field, field, byField);
    }

    public DataSet finish() {
        RowMeta meta = src.getRowMeta();
        int[] keyIdx = new int[keys.length];
        for (int i = 0; i < keys.length; i++) {
            keyIdx[i] = meta.getFieldIndex(keys[i]);
        }
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : src.rows()) {
            List<Object> k = new ArrayList<>();
            for (int i : keyIdx) {
                k.add(r[i]);
            }
            groups.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
        }
        if (keys.length == 0 && groups.isEmpty()) {
            groups.put(new ArrayList<>(), new ArrayList<>());
        }
        List<Object[]> out = new ArrayList<>();
        for (Map.Entry<List<Object>, List<Object[]>> g : groups.entrySet()) {
            Object[] o = new Object[keys.length + aggs.size()];
            for (int i = 0; i < keys.length; i++) {
                o[i] = g.getKey().get(i);
            }
            for (int a = 0; a < aggs.size(); a++) {
                o[keys.length + a] = aggregate(aggs.get(a), g.getValue(), meta);
            }
            out.add(o);
        }
        Field[] fs = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fs[i] = meta.getField(keyIdx[i]);
        }
        for (int a = 0; a < aggs.size(); a++) {
            String[] ag = aggs.get(a);
            DataType t = ag[0].equals("count") ? DataType.LongType : DataSet.typeOf(out, keys.length + a,
                    meta.getDataType(meta.getFieldIndex(ag[1])));
            fs[keys.length + a] = new Field(ag[2], t);
        }
        return new DataSet(new RowMeta(fs), out);
    }

    private static Object aggregate(String[] ag, List<Object[]> rows, RowMeta meta) {
        if (ag[0].equals("count")) {
            return (long) rows.size();
        }
        int f = meta.getFieldIndex(ag[1]);
        switch (ag[0]) {
            case "sum":
            case "avg": {
                BigDecimal s = null;
                boolean whole = true;
                int n = 0;
                for (Object[] r : rows) {
                    if (r[f] != null) {
                        s = s == null ? Expr.num(r[f]) : s.add(Expr.num(r[f]));
                        whole &= r[f] instanceof Long || r[f] instanceof Integer;
                        n++;
                    }
                }
                if (s == null) {
                    return null;
                }
                if (ag[0].equals("avg")) {
                    return Expr.tidy(s.divide(BigDecimal.valueOf(n), 10, java.math.RoundingMode.HALF_UP));
                }
                return whole ? (Object) s.longValue() : s;
            }
            case "max":
            case "min": {
                Object best = null;
                for (Object[] r : rows) {
                    if (r[f] != null && (best == null || (Expr.compare(r[f], best) > 0) == ag[0].equals("max"))) {
                        best = r[f];
                    }
                }
                return best;
            }
            default: {
                int by = meta.getFieldIndex(ag[3]);
                Object[] best = null;
                for (Object[] r : rows) {
                    if (best == null || r[by] != null && (best[by] == null
                            || (Expr.compare(r[by], best[by]) > 0) == ag[0].equals("maxP")
                            && Expr.compare(r[by], best[by]) != 0)) {
                        best = r;
                    }
                }
                return best == null ? null : best[f];
            }
        }
    }

    public String toString() {
        return "groupBy" + Arrays.toString(keys);
    }
}
