// Stand-in for the host platform: entry point creating in-memory DataSets.
package kd.bos.algo;

import java.util.Collection;

import kd.bos.algo.input.CollectionInput;

public class Algo {
    private final String key;

    private Algo(String key) {
        this.key = key;
    }

    public static Algo create(String key) {
        return new Algo(key);
    }

    public String getKey() {
        return key;
    }

    /** The rows are read when the DataSet is first used, so rows added to the collection until then count. */
    public DataSet createDataSet(CollectionInput input) {
        return new DataSet(input.getRowMeta(), input.getRows());
    }

    public DataSet createDataSet(Collection<Object[]> rows, RowMeta rowMeta) {
        return new DataSet(rowMeta, rows);
    }
}
