// Stand-in for the host platform: one column of a DataSet's RowMeta.
package kd.bos.algo;

public class Field {
    private final String name;
    private DataType dataType;

    public Field(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    public String toString() {
        return name;
    }
}
