/*
 * Answers two metadata questions about basedata fields. The first is whether a property class name
 * is BasedataProp or a subclass of it. The second is which basedata entity a given field of an
 * entity refers to.
 */
package yem.wm.customs.common.utils;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;

import yem.base.common.utils.YEM;

/**
 * 元数据工具
 */
public class MetaDataUtils {

    /**
     * 字段数据类型是否为基础资料
     * @param datatype 字段属性的类名(如 BasedataProp、AssistantProp)
     * @return 是基础资料属性(含其子类)返回true
     */
    public static boolean isBaseData(String datatype) {
        if (YEM.isEmpty(datatype)) {
            return false;
        }
        try {
            // The name is resolved only inside BasedataProp's own package, so only simple class
            // names from that package can match. "BasedataProp" gives true, and any unknown name
            // ends in ClassNotFoundException and false.
            Class<?> propClass = Class.forName(BasedataProp.class.getPackage().getName() + "." + datatype);
            return BasedataProp.class.isAssignableFrom(propClass);
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * 获取基础资料字段引用的基础资料标识
     * @param entityKey 单据标识
     * @param field 字段标识
     * @return 基础资料标识，不是基础资料字段返回null
     */
    public static String getBaseDataType(String entityKey, String field) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityKey);
        IDataEntityProperty property = entityType.findProperty(field);
        // A missing field gives null from findProperty, and instanceof is false for null, so the
        // method returns null as for a non-basedata field.
        if (property instanceof BasedataProp) {
            return ((BasedataProp) property).getBaseEntityId();
        }
        return null;
    }
}
