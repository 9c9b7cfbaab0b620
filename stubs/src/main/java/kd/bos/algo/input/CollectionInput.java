// Stand-in for the host platform: rows (Object[]) with their RowMeta, the input of Algo.createDataSet.
package kd.bos.algo.input;

import java.util.Collection;

import kd.bos.algo.RowMeta;

public class CollectionInput {
    private final RowMeta rowMeta;
    private final Collection<Object[]> rows;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> rows) {
        this.rowMeta = rowMeta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    public Collection<Object[]> getRows() {
        return rows;
    }
}
