// Stand-in for the host platform: join step of two DataSets (on(...), select(...), finish()).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.host.Expr;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String[]> on = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;
    private String[] anyFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
    }

    public JoinDataSet on(String leftField, String rightField) {
        on.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Fields taken from whichever side has them (left first). */
    public JoinDataSet select(String[] fields) {
        this.anyFields = fields;
        return this;
    }

    private boolean matches(Object[] l, Object[] r) {
        for (String[] o : on) {
            Object a = l[left.getRowMeta().getFieldIndex(o[0])];
            Object b = r[right.getRowMeta().getFieldIndex(o[1])];
            if (a == null || b == null || Expr.compare(a, b) != 0) {
                return false;
            }
        }
        return true;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        List<Object[]> lrows = left.rows();
        List<Object[]> rrows = right.rows();
        List<Object[][]> pairs = new ArrayList<>();
        boolean[] rightUsed = new boolean[rrows.size()];
        for (Object[] l : lrows) {
            boolean any = false;
            for (int j = 0; j < rrows.size(); j++) {
                if (type == JoinType.CROSS || matches(l, rrows.get(j))) {
                    pairs.add(new Object[][]{l, rrows.get(j)});
                    rightUsed[j] = true;
                    any = true;
                }
            }
            if (!any && (type == JoinType.LEFT || type == JoinType.FULL)) {
                pairs.add(new Object[][]{l, null});
            }
        }
        if (type == JoinType.RIGHT || type == JoinType.FULL) {
            for (int j = 0; j < rrows.size(); j++) {
                if (!rightUsed[j]) {
                    pairs.add(new Object[][]{null, rrows.get(j)});
                }
            }
        }
        // output columns: {side, expression, alias}
        List<Object[]> cols = new ArrayList<>();
        if (anyFields != null) {
            for (String f : anyFields) {
                String[] ea = Expr.selectItem(f);
                boolean inLeft = lm.getFieldIndex(ea[0], false) >= 0;
                cols.add(new Object[]{inLeft ? lm : rm, Expr.parse(ea[0]), ea[1], ea[0]});
            }
        } else {
            String[] lf = leftFields != null ? leftFields : lm.getFieldNames();
            String[] rf = rightFields != null ? rightFields : leftFields != null ? new String[0] : rm.getFieldNames();
            for (String f : lf) {
                String[] ea = Expr.selectItem(f);
                cols.add(new Object[]{lm, Expr.parse(ea[0]), ea[1], ea[0]});
            }
            for (String f : rf) {
                String[] ea = Expr.selectItem(f);
                cols.add(new Object[]{rm, Expr.parse(ea[0]), ea[1], ea[0]});
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[][] p : pairs) {
            Object[] o = new Object[cols.size()];
            for (int i = 0; i < o.length; i++) {
                RowMeta m = (RowMeta) cols.get(i)[0];
                Object[] src = m == lm ? p[0] : p[1];
                o[i] = ((Expr) cols.get(i)[1]).eval(name -> {
                    int k = m.getFieldIndex(name);
                    return src == null ? null : src[k];
                });
            }
            out.add(o);
        }
        Field[] fs = new Field[cols.size()];
        for (int i = 0; i < fs.length; i++) {
            RowMeta m = (RowMeta) cols.get(i)[0];
            int k = m.getFieldIndex((String) cols.get(i)[3], false);
            fs[i] = new Field((String) cols.get(i)[2], DataSet.typeOf(out, i, k >= 0 ? m.getDataType(k) : null));
        }
        return new DataSet(new RowMeta(fs), out);
    }

    public String toString() {
        return type + " join on " + Arrays.deepToString(on.toArray());
    }
}
