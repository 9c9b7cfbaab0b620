/*
 * Copies field values between platform data objects and builds comma-separated select-field
 * strings from entity metadata. copyDynamicObject walks the target's properties and copies each
 * one the source also has. It calls itself for entry rows and for multi-value and multilanguage
 * items. Some select-field builders read metadata from EntityMetadataCache. The others create an
 * empty object through ORM and sort its properties with getDifferDynamicProperties, whose
 * "allProList" and "bdList" decide which names are written and which get a ".id" suffix. All
 * methods are static and keep no state between calls.
 */
package yem.base.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicLocaleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.ORM;

/**
 * @Description 查询工具
 */
public class DynamicObjectUtil {

    /**
     * Default copy: entryCopyType 2 replaces target entries, null source values overwrite,
     * multi-select base-data collections are rebuilt, and the target's primary key is reset at the
     * end.
     */
    public static void copyDynamicObject(DynamicObject sourceDy, DynamicObject targetDy) {
        copyDynamicObject(sourceDy, targetDy, 2, false, true, true);
    }

    /**
     * Copies each target property whose name also exists on the source; properties found on only
     * one side are left alone. For entries, entryCopyType 1 skips them, 2 clears the target rows
     * and then appends a new row per source row, 3 appends without clearing, and 4 copies into the
     * target row with the same non-empty primary key and otherwise fills a new row that is not
     * added. ignoreNull keeps the target value when the source value is null.
     */
    public static void copyDynamicObject(DynamicObject sourceDy, DynamicObject targetDy, int entryCopyType, boolean ignoreNull, boolean isMulReset, boolean clearPrimarykeyValue) {
        DynamicObjectType targetType = targetDy.getDynamicObjectType();
        DataEntityPropertyCollection targetDP = targetType.getProperties();
        DynamicObjectType sourceType = sourceDy.getDynamicObjectType();
        DataEntityPropertyCollection sourceDP = sourceType.getProperties();
        Iterator propertyIterator = targetDP.iterator();

        // Work happens only in the innermost loop over target properties; each continue moves to
        // the next property, and the labelled break leaves every outer loop once properties run
        // out, so those loops never repeat.
        label132:
        while(true) {
            while(true) {
                while(true) {
                    while(true) {
                        String propertyName;
                        while(propertyIterator.hasNext()) {
                            IDataEntityProperty dep = (IDataEntityProperty)propertyIterator.next();
                            propertyName = dep.getName();
                            // Properties are matched by name alone, and the branch below is chosen
                            // from the target property's kind, not the source's.
                            if (sourceDP.containsKey(propertyName)) {
                                if (dep instanceof EntryProp) {
                                    if (entryCopyType == 1) {
                                        continue;
                                    }

                                    DynamicObjectCollection targetEntrys = targetDy.getDynamicObjectCollection(propertyName);
                                    if (entryCopyType == 2) {
                                        // Type 2 discards the existing target rows first, so the
                                        // result holds only rows built from the source.
                                        targetEntrys.clear();
                                    }

                                    DynamicObjectCollection sourceEntrys = sourceDy.getDynamicObjectCollection(propertyName);
                                    Iterator sourceEntryIterator = sourceEntrys.iterator();

                                    while(sourceEntryIterator.hasNext()) {
                                        DynamicObject sourceTempEntry = (DynamicObject)sourceEntryIterator.next();
                                        // A missing key becomes an empty string, so the length
                                        // check below excludes key-less source rows from type-4
                                        // matching.
                                        String sourceTempEntryPk = sourceTempEntry.getPkValue() == null ? "" : sourceTempEntry.getPkValue().toString();
                                        DynamicObject targetTempEntry = null;
                                        boolean isadd = false;
                                        // 按主键匹配已有分录
                                        if (entryCopyType == 4 && sourceTempEntryPk.length() > 0) {
                                            Iterator targetEntryIterator = targetEntrys.iterator();

                                            while(targetEntryIterator.hasNext()) {
                                                DynamicObject targetEntry = (DynamicObject)targetEntryIterator.next();
                                                String targetEntryPk = targetEntry.getPkValue() == null ? "" : targetEntry.getPkValue().toString();
                                                // Empty target keys never match, so two key-less
                                                // rows are never paired up.
                                                if (targetEntryPk.length() != 0 && targetEntryPk.equals(sourceTempEntryPk)) {
                                                    targetTempEntry = targetEntry;
                                                    break;
                                                }
                                            }
                                        }

                                        // No match, which is the only outcome for types other than
                                        // 4: a fresh row of the collection's own row type is
                                        // created.
                                        if (targetTempEntry == null) {
                                            targetTempEntry = new DynamicObject(targetEntrys.getDynamicObjectType());
                                            isadd = true;
                                        }

                                        // The row is copied with the same flags, so nested entries
                                        // follow the same entryCopyType and, with
                                        // clearPrimarykeyValue true, the row's own key is reset as
                                        // well, matched rows included.
                                        copyDynamicObject(sourceTempEntry, targetTempEntry, entryCopyType, ignoreNull, isMulReset, clearPrimarykeyValue);
                                        // Only types 2 and 3 attach newly created rows; a row
                                        // matched under type 4 is already in the target
                                        // collection.
                                        if ((entryCopyType == 2 || entryCopyType == 3) && isadd) {
                                            targetEntrys.add(targetTempEntry);
                                        }
                                    }
                                    continue;
                                }

                                // Multi-select base-data values are rebuilt: the target collection
                                // is cleared and each source item is copied into a new item of the
                                // target's item type. With isMulReset false the property falls
                                // through to the plain assignment at the end instead.
                                if (dep instanceof MulBasedataProp && isMulReset) {
                                    MulBasedataProp targetMuldp = (MulBasedataProp)dep;
                                    IDataEntityType baseDateDp = targetMuldp.getItemType();
                                    ISimpleProperty isp = baseDateDp.getPrimaryKey();
                                    DynamicObjectCollection targetEntrys = (DynamicObjectCollection)targetDy.get(propertyName);
                                    targetEntrys.clear();
                                    DynamicObjectType entryType = targetEntrys.getDynamicObjectType();
                                    DynamicObjectCollection sourceEntrys = (DynamicObjectCollection)sourceDy.get(propertyName);
                                    Iterator mulSourceIterator = sourceEntrys.iterator();

                                    while(mulSourceIterator.hasNext()) {
                                        DynamicObject sourceTempEntry = (DynamicObject)mulSourceIterator.next();
                                        DynamicObject targetTempEntry = new DynamicObject(entryType);
                                        // Items are copied with entryCopyType 1, no multi reset
                                        // and no key clearing, so only their plain fields are
                                        // transferred.
                                        copyDynamicObject(sourceTempEntry, targetTempEntry, 1, ignoreNull, false, false);
                                        // The item's primary key is then reset, so the rebuilt
                                        // item does not keep the key value copied from the source
                                        // item.
                                        isp.resetValue(targetTempEntry);
                                        targetEntrys.add(targetTempEntry);
                                    }
                                    continue;
                                }

                                // Multilanguage values are always rebuilt the same way, whatever
                                // isMulReset says.
                                if (dep instanceof DynamicLocaleProperty) {
                                    DynamicLocaleProperty targetMuldp = (DynamicLocaleProperty)dep;
                                    IDataEntityType baseDateDp = targetMuldp.getItemType();
                                    ISimpleProperty isp = baseDateDp.getPrimaryKey();
                                    DynamicObjectCollection targetEntrys = (DynamicObjectCollection)targetDy.get(propertyName);
                                    targetEntrys.clear();
                                    DynamicObjectType entryType = targetEntrys.getDynamicObjectType();
                                    DynamicObjectCollection sourceEntrys = (DynamicObjectCollection)sourceDy.get(propertyName);
                                    Iterator localeSourceIterator = sourceEntrys.iterator();

                                    while(localeSourceIterator.hasNext()) {
                                        DynamicObject sourceTempEntry = (DynamicObject)localeSourceIterator.next();
                                        DynamicObject targetTempEntry = new DynamicObject(entryType);
                                        copyDynamicObject(sourceTempEntry, targetTempEntry, 1, ignoreNull, false, false);
                                        isp.resetValue(targetTempEntry);
                                        targetEntrys.add(targetTempEntry);
                                    }
                                    continue;
                                }

                                // Plain properties: with ignoreNull true a null source value
                                // leaves the target value unchanged; otherwise the source value,
                                // null included, is assigned.
                                if (!ignoreNull || sourceDy.get(propertyName) != null) {
                                    targetDy.set(propertyName, sourceDy.get(propertyName));
                                }
                            }
                        }

                        // Runs only after every property is handled, so it overrides anything the
                        // loop wrote into the target's key property.
                        if (clearPrimarykeyValue) {
                            ISimpleProperty isp = targetType.getPrimaryKey();
                            isp.resetValue(targetDy);
                        }
                        break label132;
                    }
                }
            }
        }
    }

    /**
     * 获取实体的查询字段(不带别名)
     */
    public static String getSelectfields(String fromId) {
        // Delegates with isNeedAlias false, so base-data fields appear as "key.id" without an
        // alias.
        return getSelectfields(fromId, false);
    }

    /**
     * 快速获取实体的查询字段：直接按实体元数据取表头字段，并取指定分录的字段(分录标识.字段)
     *
     * @param entityName 实体标识
     * @param entryKeys  需要一并查询的分录标识，不传则只取表头字段
     */
    public static String getSelectfieldsFast(String entityName, String... entryKeys) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        // A null varargs array is treated as no entries, so only header fields are returned.
        List<String> entryKeyList = entryKeys == null ? new ArrayList<>() : Arrays.asList(entryKeys);
        List<String> fieldKeys = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            // Multilanguage properties are skipped, as in addFieldKey.
            if (property instanceof DynamicLocaleProperty) {
                continue;
            }
            if (!(property instanceof EntryProp)) {
                fieldKeys.add(name);
            } else if (entryKeyList.contains(name)) {
                // Only the fields of the requested entries are selected, as "entry.field"; their
                // own nested entries are not.
                for (IDataEntityProperty itemProperty : ((EntryProp) property).getItemType().getProperties()) {
                    if (!(itemProperty instanceof EntryProp) && !(itemProperty instanceof DynamicLocaleProperty)) {
                        fieldKeys.add(name + "." + itemProperty.getName());
                    }
                }
            }
        }
        // Example: header fields billno and org plus requested entry "entryentity" holding qty
        // give "billno,org,entryentity.qty". Unlike getSelectfields, base-data fields get no ".id"
        // suffix and no alias.
        return String.join(",", fieldKeys);
    }

    /**
     * Creates an empty object of the entity only to read its properties, then writes the names
     * from allProList in metadata order. Base-data fields become "key.id", or "key.id key" when
     * isNeedAlias is true. The names materialentry, billhead_lk and multilanguagetext are dropped.
     * LongProp properties and properties without an alias are never written, because allProList
     * leaves them out.
     */
    public static String getSelectfields(String fromId, boolean isNeedAlias) {
        DynamicObject fromObject = ORM.create().newDynamicObject(fromId);
        Map<String, List<String>> map = getDifferDynamicProperties(fromObject);
        List<String> allProList = map.get("allProList");
        List<String> bdList = map.get("bdList");
        StringBuilder selectfields = new StringBuilder();
        Iterator keyIterator = allProList.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            if (bdList.contains(key)) {
                // A comma goes only before a name that is not the first one, so the result has no
                // leading or trailing comma.
                if (selectfields.length() > 0) {
                    selectfields.append(",");
                }

                if (isNeedAlias) {
                    selectfields.append(key).append(".id").append(" ").append(key);
                } else {
                    selectfields.append(key).append(".id");
                }
            } else if (!StringUtils.equals("materialentry", key) && !StringUtils.equals("billhead_lk", key) && !StringUtils.equals("multilanguagetext", key)) {
                if (selectfields.length() > 0) {
                    selectfields.append(",");
                }

                selectfields.append(key);
            }
        }

        return selectfields.toString();
    }

    /**
     * 追加分录的查询字段(不带别名)
     */
    public static String getEntrySelectfields(String srcSelectfields, String fromId, String entryKey) {
        // Delegates with isNeedAlias false, so each field is written as "entryKey.field" alone.
        return getEntrySelectfields(srcSelectfields, fromId, entryKey, false);
    }

    /**
     * 追加子分录的查询字段(不带别名)
     */
    public static String getEntrySelectfields(String srcSelectfields, String fromId, String entryKey, String stringEntryKey) {
        return getEntrySelectfields(srcSelectfields, fromId, entryKey, stringEntryKey, false);
    }

    /**
     * Builds the entry object through the "entity.entry" path and appends every allProList name as
     * "entryKey.field" after srcSelectfields. Base-data fields get no ".id" suffix here; with
     * isNeedAlias each field is followed by its bare name, e.g. "billno,entryentity.qty qty".
     */
    public static String getEntrySelectfields(String srcSelectfields, String fromId, String entryKey, boolean isNeedAlias) {
        DynamicObject fromObject = ORM.create().newDynamicObject(fromId + "." + entryKey);
        Map<String, List<String>> map = getDifferDynamicProperties(fromObject);
        List<String> allProList = map.get("allProList");
        StringBuilder selectfields = new StringBuilder();
        selectfields.append(srcSelectfields);
        Iterator keyIterator = allProList.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            // When srcSelectfields is empty, the first appended field gets no leading comma.
            if (selectfields.length() > 0) {
                selectfields.append(",");
            }

            selectfields.append(entryKey).append(".").append(key);
            if (isNeedAlias) {
                selectfields.append(" ").append(key);
            }
        }

        return selectfields.toString();
    }

    /**
     * Resolves the subentry through the path "entity.entry.subentry" but prefixes each field with
     * stringEntryKey alone, e.g. "subentryentity.qty" or, with alias, "subentryentity.qty qty".
     */
    public static String getEntrySelectfields(String srcSelectfields, String fromId, String entryKey, String stringEntryKey, boolean isNeedAlias) {
        DynamicObject fromObject = ORM.create().newDynamicObject(fromId + "." + entryKey + "." + stringEntryKey);
        Map<String, List<String>> map = getDifferDynamicProperties(fromObject);
        List<String> allProList = map.get("allProList");
        StringBuilder selectfields = new StringBuilder();
        selectfields.append(srcSelectfields);
        Iterator keyIterator = allProList.iterator();

        // The method returns from inside the do-while once properties run out; the do-while also
        // skips the two link fields before each append.
        while(true) {
            String key;
            // 跳过关联字段
            do {
                if (!keyIterator.hasNext()) {
                    return selectfields.toString();
                }

                key = (String)keyIterator.next();
            } while("entryentity_lk".equals(key) || "materialentry_lk".equals(key));

            if (selectfields.length() > 0) {
                selectfields.append(",");
            }

            selectfields.append(stringEntryKey).append(".").append(key);
            if (isNeedAlias) {
                selectfields.append(" ").append(key);
            }
        }
    }

    /**
     * Sorts the object's properties into named lists, considering only properties with a non-empty
     * alias. allProList gets every such property except LongProp ones. Each property also goes
     * into at most one of dateList, bdList, decimalList or booleanList, tested in that order. All
     * five keys are always present; a null object yields five empty lists.
     */
    public static Map<String, List<String>> getDifferDynamicProperties(DynamicObject dynamicObject) {
        Map<String, List<String>> differProMap = new HashMap();
        List<String> allProList = new ArrayList();
        List<String> bdList = new ArrayList();
        List<String> dateList = new ArrayList();
        List<String> decimalList = new ArrayList();
        List<String> booleanList = new ArrayList();
        if (dynamicObject != null) {
            DataEntityPropertyCollection proptiesCol = dynamicObject.getDataEntityType().getProperties();
            Iterator propertyIterator = proptiesCol.iterator();

            while(propertyIterator.hasNext()) {
                IDataEntityProperty iDataEntityProperty = (IDataEntityProperty)propertyIterator.next();
                if (iDataEntityProperty.getAlias() != null && !iDataEntityProperty.getAlias().equals("")) {
                    if (!(iDataEntityProperty instanceof LongProp)) {
                        allProList.add(iDataEntityProperty.getName());
                    }

                    if (iDataEntityProperty instanceof DateProp || iDataEntityProperty instanceof DateTimeProp) {
                        dateList.add(iDataEntityProperty.getName());
                        continue;
                    }

                    if (iDataEntityProperty instanceof BasedataProp) {
                        bdList.add(iDataEntityProperty.getName());
                        continue;
                    }

                    if (iDataEntityProperty instanceof DecimalProp) {
                        decimalList.add(iDataEntityProperty.getName());
                        continue;
                    }

                    if (iDataEntityProperty instanceof BooleanProp) {
                        booleanList.add(iDataEntityProperty.getName());
                    }
                }
            }
        }

        differProMap.put("allProList", allProList);
        differProMap.put("bdList", bdList);
        differProMap.put("dateList", dateList);
        differProMap.put("decimalList", decimalList);
        differProMap.put("booleanList", booleanList);
        return differProMap;
    }

    /**
     * Lists field keys from cached metadata. Header properties are listed by name, and
     * multilanguage header properties are dropped by the do-while. When isContainItemsAll is true,
     * every property of each entry is added as "entry.field", with no filtering, so nested entries
     * and multilanguage item properties are included. When it is false, entries are left out
     * entirely.
     */
    public static List<String> addFieldKey(String entityName, boolean isContainItemsAll) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        DataEntityPropertyCollection ls = type.getProperties();
        List<String> fieldKeys = new ArrayList(ls.size());
        Iterator iteratored = ls.iterator();

        while(true) {
            while(true) {
                String name;
                IDataEntityProperty property;
                do {
                    if (!iteratored.hasNext()) {
                        return fieldKeys;
                    }

                    property = (IDataEntityProperty)iteratored.next();
                    name = property.getName();
                } while(property instanceof DynamicLocaleProperty);

                if (!(property instanceof EntryProp)) {
                    fieldKeys.add(name);
                } else if (isContainItemsAll) {
                    EntryProp prop = (EntryProp)property;
                    Iterator itemIterator = prop.getItemType().getProperties().iterator();

                    while(itemIterator.hasNext()) {
                        IDataEntityProperty itemProperty = (IDataEntityProperty)itemIterator.next();
                        fieldKeys.add(name + '.' + itemProperty.getName());
                    }
                }
            }
        }
    }
}
