/*
 * Static, mutable map from bill key to a field-to-label map; only an empty "defaultBill" entry is
 * filled in here.
 */
package yem.wm.base.com.change.common.consts;

import java.util.HashMap;
import java.util.Map;

/**
 * 标签——字段映射表：单据标识（无单独配置时取 "defaultBill"）→ {字段标识 → 标签控件标识}。
 * 变更单高亮变更字段时，同时高亮映射到的标签。
 */
public class LabelMappingFieldsMap {

    public static final Map<String, Map<String, String>> Bill_Label_Fields_Map = new HashMap<>();

    static {
        // 默认映射：未配置的单据不高亮任何标签
        Bill_Label_Fields_Map.put("defaultBill", new HashMap<>());
    }
}
