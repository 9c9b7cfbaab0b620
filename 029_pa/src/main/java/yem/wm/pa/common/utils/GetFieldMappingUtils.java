/*
 * Enum singleton that maps an entity id to a pair of field names, for example "im_otheroutbill" to
 * {"org", "bizdept"}. Any other id gets a new pair of empty strings rather than null.
 */
package yem.wm.pa.common.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public enum GetFieldMappingUtils {
    INSTANCE;
    private static final Map<String, String[]> FIELD_MAP;
    static {
        Map<String, String[]> tempMap = new HashMap<>();
        tempMap.put("im_transdirbill", new String[] {"outorg", "outdept"});
        tempMap.put("im_otheroutbill", new String[] {"org", "bizdept"});
        FIELD_MAP = Collections.unmodifiableMap(tempMap);
    }
    public String[] getFieldMapping(String entityId) {
        return FIELD_MAP.getOrDefault(entityId, new String[] {"", ""});
    }
}
