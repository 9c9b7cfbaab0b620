// Stand-in for the host platform: code rules, a counter per entity giving numbers like PREFIX-000001.
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {
    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    private static String prefix(String entity) {
        String p = entity.contains("_") ? entity.substring(entity.lastIndexOf('_') + 1) : entity;
        return p.toUpperCase(Locale.ROOT);
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject data, String orgId) {
        return new CodeRuleInfo(entityNumber, entityNumber + "_rule", prefix(entityNumber));
    }

    /**
     * Data is ignored and one counter per entity counts up; the platform builds numbers from the
     * rule's configured segments.
     */
    public static synchronized String getNumber(CodeRuleInfo rule, DynamicObject data) {
        String key = rule == null ? "" : rule.getBizObjectId();
        int n = COUNTERS.merge(key, 1, Integer::sum);
        String prefix = rule == null || rule.getPrefix() == null ? "" : rule.getPrefix() + "-";
        return prefix + String.format("%06d", n);
    }

    public static String getNumber(String entityNumber, DynamicObject data, String orgId) {
        return getNumber(getCodeRule(entityNumber, data, orgId), data);
    }
}
