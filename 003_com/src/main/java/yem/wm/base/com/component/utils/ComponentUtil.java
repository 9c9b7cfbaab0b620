/*
 * Reads the component configuration of business objects. loadTemplate finds the enabled
 * yem_com_billcompconfig record for a business-object number. getCompKeys and getCompIds walk that
 * record's yem_com_djzj_zjxx entry rows and list the linked components' numbers or ids. Both
 * return an empty list for a null template, so loadTemplate's result, or a reference field, can be
 * passed straight in.
 */
package yem.wm.base.com.component.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.de.utils.F7Helper;

/**
 * @Description: 通用基础数据组件 工具类
 */
public class ComponentUtil {

    private static final String KET_FORM_BILLCOMPCONFIG = "yem_com_billcompconfig";

    /**
     * 获取通用基础资料组件配置信息
     */
    public static DynamicObject loadTemplate(String billKey) {
        // The enable filter from F7Helper is narrowed to the business object's number; loadSingle
        // then gives the matching record.
        QFilter filter = F7Helper.getEnableFilter();
        filter.and("yem_bizobject.number", "=", billKey);
        return BusinessDataServiceHelper.loadSingle(KET_FORM_BILLCOMPCONFIG, filter.toArray());
    }

    /**
     * 获取组件编码集合
     */
    public static List<String> getCompKeys(DynamicObject template) {
        if (null == template) {
            return new ArrayList<>();
        }
        // Rows without a component are skipped. The order follows the entry rows and duplicates
        // are kept, so the same number can appear twice.
        return template.getDynamicObjectCollection("yem_com_djzj_zjxx").stream().
                filter(s -> s.getDynamicObject("yem_component") != null).
                map(s -> s.getDynamicObject("yem_component").getString("number")).
                collect(Collectors.toList());
    }

    /**
     * 获取组件Id集合
     */
    public static List<Long> getCompIds(DynamicObject template) {
        if (null == template) {
            return new ArrayList<>();
        }
        // Same walk as getCompKeys, but it reads each component's long id instead of its number.
        return template.getDynamicObjectCollection("yem_com_djzj_zjxx").stream().
                filter(s -> s.getDynamicObject("yem_component") != null).
                map(s -> s.getDynamicObject("yem_component").getLong("id")).
                collect(Collectors.toList());
    }
}
