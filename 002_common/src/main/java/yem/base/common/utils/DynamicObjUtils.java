/*
 * Renumbers the seq field of entry rows, and optionally of the sub-entry rows under each entry
 * row, so that the numbers run 1, 2, 3 in collection order.
 */
package yem.base.common.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 动态对象工具
 */
public class DynamicObjUtils {

    /**
     * 分录行号字段
     */
    private static final String KEY_SEQ = "seq";

    /**
     * 按分录中的顺序重排行号(1,2,3...)
     *
     * @param dataEntity 单据
     * @param entryMap   分录标识-子分录标识，没有子分录时为""
     */
    public static void resetSeq(DynamicObject dataEntity, Map<String, String> entryMap) {
        // Each map key names an entry; a non-empty value names the sub-entry collection that is
        // read from every row of that entry.
        for (Map.Entry<String, String> entry : entryMap.entrySet()) {
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection(entry.getKey());
            resetSeq(rows);
            // The sub-entry rows of each entry row are numbered from 1 again.
            if (StringUtils.isNotEmpty(entry.getValue())) {
                for (DynamicObject row : rows) {
                    resetSeq(row.getDynamicObjectCollection(entry.getValue()));
                }
            }
        }
    }

    /**
     * 重排一个分录集合的行号
     */
    private static void resetSeq(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            // Numbering follows list position only, so after rows are removed or moved three
            // remaining rows still get 1, 2, 3.
            rows.get(i).set(KEY_SEQ, i + 1);
        }
    }
}
