// Stand-in for the host platform: query condition, evaluated for real against store rows.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Expr;
import stubs.host.Store;

public class QFilter implements Serializable {
    private final String property;
    private final String cp;
    private final Object value;
    private transient Expr expr;
    private final List<Object[]> nests = new ArrayList<>(); // {"and"|"or", QFilter}

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT);
        this.value = value;
    }

    private QFilter(String text, Expr expr) {
        this.property = text;
        this.cp = "expr";
        this.value = null;
        this.expr = expr;
    }

    /** Condition written as an expression with '?' placeholders, e.g. "org.name = ?". */
    public static QFilter of(String expression, Object... params) {
        return new QFilter(expression, Expr.parse(expression, params));
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull, null);
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"and", other});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        if (other != null) {
            nests.add(new Object[]{"or", other});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        QFilter q = expr != null ? new QFilter(property, expr) : new QFilter(property, cp, value);
        for (Object[] n : nests) {
            q.nests.add(new Object[]{n[0], ((QFilter) n[1]).copy()});
        }
        return q;
    }

    // ---- evaluation ----

    public boolean test(DynamicObject row) {
        return test(row, null);
    }

    /** bound: entry rows fixed by a flat query (entry path -> row); other entries match if any row matches. */
    public boolean test(DynamicObject row, Map<String, DynamicObject> bound) {
        boolean r = testSelf(row, bound);
        for (Object[] n : nests) {
            QFilter f = (QFilter) n[1];
            r = "and".equals(n[0]) ? r && f.test(row, bound) : r || f.test(row, bound);
        }
        return r;
    }

    private boolean testSelf(DynamicObject row, Map<String, DynamicObject> bound) {
        if (expr != null) {
            return Expr.truth(expr.eval(name -> Store.value(row, name, bound)));
        }
        if (property.indexOf(',') > 0) {
            // "number,name": a row whose number or name matches
            for (String p : property.split(",")) {
                if (new QFilter(p.trim(), cp, value).testSelf(row, bound)) {
                    return true;
                }
            }
            return false;
        }
        String op = cp;
        if (value == null && (op.equals("=") || op.equals("!=") || op.equals("<>"))) {
            op = op.equals("=") ? QCP.is_null : QCP.is_notnull;
        }
        for (Object v : Store.values(row, property, bound)) {
            if (one(v, op)) {
                return true;
            }
        }
        return false;
    }

    private boolean one(Object v, String op) {
        switch (op) {
            case "=":
                return Expr.compare(v, value) == 0;
            case "!=":
            case "<>":
                return Expr.compare(v, value) != 0;
            case ">":
                return Expr.compare(v, value) > 0;
            case ">=":
                return Expr.compare(v, value) >= 0;
            case "<":
                return Expr.compare(v, value) < 0;
            case "<=":
                return Expr.compare(v, value) <= 0;
            case "in":
            case "not in": {
                boolean found = false;
                for (Object x : Expr.flatten(value)) {
                    if (x != null && Expr.compare(v, x) == 0) {
                        found = true;
                        break;
                    }
                }
                return op.equals("in") == found;
            }
            case "like":
                return Expr.like(Expr.str(v), Expr.str(value));
            case "not like":
                return !Expr.like(Expr.str(v), Expr.str(value));
            case "ftlike":
                return Expr.str(v).contains(Expr.str(value));
            case "is null":
                return v == null || "".equals(v);
            case "is not null":
                return v != null && !"".equals(v);
            default:
                throw new IllegalArgumentException("unsupported compare " + cp);
        }
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(expr != null ? property : property + " " + cp + " " + (value instanceof String ? "'" + value + "'"
                : Expr.flatten(value).size() > 1 || value instanceof java.util.Collection ? Expr.flatten(value) : value));
        for (Object[] n : nests) {
            sb.append(' ').append(n[0]).append(" (").append(n[1]).append(')');
        }
        return nests.isEmpty() ? sb.toString() : "(" + sb + ")";
    }
}
