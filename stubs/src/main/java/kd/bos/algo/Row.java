// Stand-in for the host platform: one row of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

import stubs.host.Expr;

public class Row {
    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    public boolean containsField(String name) {
        return meta.getFieldIndex(name, false) >= 0;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public String getString(int index) {
        Object v = get(index);
        return v == null ? null : Expr.str(v);
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : Expr.str(v);
    }

    public BigDecimal getBigDecimal(int index) {
        Object v = get(index);
        return v == null ? null : Expr.num(v);
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        return v == null ? null : Expr.num(v);
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : Expr.num(v).longValue();
    }

    public Long getLong(String name) {
        Object v = get(name);
        return v == null ? null : Expr.num(v).longValue();
    }

    public Integer getInteger(int index) {
        Object v = get(index);
        return v == null ? null : Expr.num(v).intValue();
    }

    public Integer getInteger(String name) {
        Object v = get(name);
        return v == null ? null : Expr.num(v).intValue();
    }

    public Double getDouble(String name) {
        Object v = get(name);
        return v == null ? null : Expr.num(v).doubleValue();
    }

    public Boolean getBoolean(int index) {
        Object v = get(index);
        return v == null ? null : Expr.truth(v);
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        return v == null ? null : Expr.truth(v);
    }

    public Date getDate(int index) {
        return (Date) get(index);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public java.sql.Timestamp getTimestamp(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof java.sql.Timestamp ? (java.sql.Timestamp) v
                : new java.sql.Timestamp(((Date) v).getTime());
    }

    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(meta.getField(i).getName()).append('=').append(values[i] == null ? null : Expr.str(values[i]));
        }
        return sb.append('}').toString();
    }
}
