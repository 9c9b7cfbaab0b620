package yem.base.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织工具
 */
public class OrgUtil {

    /**
     * 部门的组织形态编码
     */
    public static final String ORG_PATTERN_DEPT = "Orgform06";

    /**
     * 获取可作为业务组织(公司等，非部门)的组织形态ID，用于组织F7的 orgpattern in 过滤
     *
     * @return 组织形态ID
     */
    public static List<Long> getOrgPattern() {
        // Every org pattern except the department one, as the department/non-department org
        // pickers split them elsewhere in the project.
        QFilter qFilter = new QFilter("number", "!=", ORG_PATTERN_DEPT);
        // Only the id is read. An empty result gives an empty list, never null.
        DynamicObjectCollection patterns = QueryServiceHelper.query("bos_org_pattern", "id", qFilter.toArray());
        List<Long> patternIds = new ArrayList<>(patterns.size());
        for (DynamicObject pattern : patterns) {
            // The ids stay in query order. The list is a new one the caller may change.
            patternIds.add(pattern.getLong("id"));
        }
        return patternIds;
    }
}
