/*
 * Helpers around report DataSets. They read the field aliases in row-meta order, rebuild a DataSet
 * from DynamicObject rows using an existing DataSet's row meta, and select a copy in which null
 * numeric columns read as 0. The aliases serve both as select expressions and as the property
 * names read from each row.
 */
package yem.base.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 报表工具
 */
public class RptUtil {

    /**
     * 获取数据集的全部字段别名
     *
     * @param dataSet
     * @return 字段别名列表(可修改)，顺序同数据集
     */
    public static List<String> getDataSetAliasList(DataSet dataSet) {
        List<String> aliasList = new ArrayList<>();
        for (Field field : dataSet.getRowMeta().getFields()) {
            aliasList.add(field.getAlias());
        }
        return aliasList;
    }

    /**
     * 获取数据集的全部字段别名，用于select
     *
     * @param dataSet
     * @return 字段别名数组
     */
    public static String[] getDataSetFiledAlias(DataSet dataSet) {
        // A fresh array is built on each call from the alias list, in the same order.
        return getDataSetAliasList(dataSet).toArray(new String[0]);
    }

    /**
     * 按数据集的字段结构，将动态对象集合转回数据集
     *
     * @param algoKey 算法标识
     * @param dataSet 提供字段结构的数据集(只取RowMeta)
     * @param rows    行数据，按字段别名取值
     * @return 新数据集
     */
    public static DataSet plainDataSet(String algoKey, DataSet dataSet, DynamicObjectCollection rows) {
        RowMeta rowMeta = dataSet.getRowMeta();
        Field[] fields = rowMeta.getFields();
        Collection<Object[]> collection = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            // Values are placed by field index, so each array lines up with the row meta it is
            // created with.
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                Object value = row.get(fields[i].getAlias());
                // A text column may have been given another object while the rows were edited,
                // such as a LocaleString display name; it is stored as its text.
                if (value != null && !(value instanceof String) && fields[i].getDataType() == DataType.StringType) {
                    value = value.toString();
                }
                values[i] = value;
            }
            collection.add(values);
        }
        // Apart from the text conversion above, values go in unchanged; they are not checked
        // against the other field types.
        return Algo.create(algoKey).createDataSet(collection, rowMeta);
    }

    /**
     * 数值字段的空值转为0，其他字段不变
     *
     * @param dataSet
     * @return 新数据集
     */
    public static DataSet zeroNullNums(DataSet dataSet) {
        Field[] fields = dataSet.getRowMeta().getFields();
        String[] selectFields = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            String alias = fields[i].getAlias();
            DataType dataType = fields[i].getDataType();
            // Only BigDecimal, Integer and Long columns are zeroed; any other type passes through
            // as its plain alias.
            if (dataType == DataType.BigDecimalType || dataType == DataType.IntegerType
                    || dataType == DataType.LongType) {
                // The case expression keeps the column's alias: for alias qty it gives case when
                // qty is null then 0 else qty end as qty.
                selectFields[i] = String.format("case when %1$s is null then 0 else %1$s end as %1$s", alias);
            } else {
                selectFields[i] = alias;
            }
        }
        // select returns a new DataSet, and the columns keep their original order.
        return dataSet.select(selectFields);
    }
}
