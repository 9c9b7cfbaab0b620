// Stand-in for the host platform: column data type of a DataSet.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType LongType = new DataType("Long");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String toString() {
        return name;
    }

    public static DataType of(Object v) {
        if (v instanceof String) {
            return StringType;
        }
        if (v instanceof Integer) {
            return IntegerType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        if (v instanceof Date) {
            return DateType;
        }
        return AnyType;
    }
}
