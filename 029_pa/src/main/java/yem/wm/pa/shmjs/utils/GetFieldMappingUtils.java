/*
 * Maps a bill entity id to its organization and department field names, using one enum instance
 * backed by a read-only map that is filled once in the static block.
 */
package yem.wm.pa.shmjs.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 主要实现的是单据实体和组织、部门字段映射的map
 * entityid -> {组织字段, 部门字段}
 */
public enum GetFieldMappingUtils {
    INSTANCE;

    /**
     * Each value holds the organization field first and the department field second.
     */
    private static final Map<String, String[]> FIELD_MAP;

    static {
        Map<String, String[]> tempMap = new HashMap<String, String[]>();

        tempMap.put("im_transdirbill",new String[]{"outorg","outdept"});//直运：	调出组织，调出部门
        tempMap.put("im_otheroutbill",new String[]{"org","bizdept"});//其他出库：	货主组织，出库部门


        // 使用Collections.unmodifiableMap包装为不可变Map
        FIELD_MAP = Collections.unmodifiableMap(tempMap);
    }

    public String[] getFieldMapping(String entityId) {
        // An unknown id gets a new array of two empty strings, so callers never receive null.
        return FIELD_MAP.getOrDefault(entityId, new String[]{"", ""});
    }
}
