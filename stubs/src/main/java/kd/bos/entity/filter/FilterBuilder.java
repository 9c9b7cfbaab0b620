// Stand-in for the host platform: turns a FilterCondition into QFilters (brackets and and/or respected).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private QFilter qFilter;
    private List<Object> toks;
    private int pos;

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public void buildFilter() {
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>() : condition.getFilterRow();
        toks = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            SimpleFilterRow r = rows.get(i);
            for (int k = count(r.getLeftBracket(), '('); k > 0; k--) {
                toks.add("(");
            }
            toks.add(single(r));
            for (int k = count(r.getRightBracket(), ')'); k > 0; k--) {
                toks.add(")");
            }
            if (i < rows.size() - 1) {
                String logic = r.getLogic() == null ? "and" : r.getLogic().trim().toLowerCase();
                toks.add(logic.equals("or") || logic.equals("1") ? "or" : "and");
            }
        }
        pos = 0;
        qFilter = toks.isEmpty() ? null : expr();
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public List<QFilter> getQFilters() {
        List<QFilter> out = new ArrayList<>();
        if (qFilter != null) {
            out.add(qFilter);
        }
        return out;
    }

    // expr := term (or term)* ; term := factor (and factor)* ; factor := ( expr ) | row
    private QFilter expr() {
        List<QFilter> ors = new ArrayList<>();
        ors.add(term());
        while (pos < toks.size() && "or".equals(toks.get(pos))) {
            pos++;
            ors.add(term());
        }
        return chain(ors, true);
    }

    private QFilter term() {
        List<QFilter> ands = new ArrayList<>();
        ands.add(factor());
        while (pos < toks.size() && "and".equals(toks.get(pos))) {
            pos++;
            ands.add(factor());
        }
        return chain(ands, false);
    }

    private QFilter factor() {
        Object t = toks.get(pos++);
        if ("(".equals(t)) {
            QFilter f = expr();
            if (pos < toks.size() && ")".equals(toks.get(pos))) {
                pos++;
            }
            return f;
        }
        return (QFilter) t;
    }

    private static int count(String s, char c) {
        int n = 0;
        if (s != null) {
            for (char x : s.toCharArray()) {
                if (x == c) {
                    n++;
                }
            }
        }
        return n;
    }

    private static QFilter chain(List<QFilter> fs, boolean or) {
        if (fs.size() == 1) {
            return fs.get(0);
        }
        QFilter root = QFilter.of(or ? "1 = 0" : "1 = 1");
        for (QFilter f : fs) {
            if (or) {
                root.or(f);
            } else {
                root.and(f);
            }
        }
        return root;
    }

    private static QFilter single(SimpleFilterRow r) {
        String cp = r.getCompareType() == null ? QCP.equals : r.getCompareType().trim().toLowerCase();
        List<Object> vs = r.getValue();
        if (cp.equals(QCP.is_null) || cp.equals(QCP.is_notnull)) {
            return new QFilter(r.getFieldName(), cp, null);
        }
        Object v;
        if (cp.equals(QCP.in) || cp.equals(QCP.not_in)) {
            v = vs;
        } else {
            v = vs == null || vs.isEmpty() ? null : vs.get(0);
            if ((cp.equals(QCP.like) || cp.equals(QCP.not_like)) && v != null && !v.toString().contains("%")) {
                v = "%" + v + "%";
            }
        }
        return new QFilter(r.getFieldName(), cp, v);
    }
}
