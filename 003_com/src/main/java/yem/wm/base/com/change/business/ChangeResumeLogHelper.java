/*
 * Builds change-log JSON text that compares an original bill with its changed copy, using a change
 * model to choose which fields are logged and which original-bill field each changed-bill field is
 * compared with. getBilljson handles the header fields. getBillEntryjson walks the bill's direct
 * entry entities and hands each one to genFormatString, which recurses into nested entries and
 * marks each row as added (+), changed (*) or deleted (-). compareField decides whether two values
 * are equal, compareSizes appends ↑ or ↓ to changed numbers, and displayFieldValue turns each
 * value into display text that getTransString escapes. getAllChangeLogPropertyMap,
 * getChildEntities and getAllEntities read the entry metadata these walkers need.
 */
package yem.wm.base.com.change.business;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

import yem.base.common.utils.BigDecimalUtils;
import yem.wm.base.com.change.common.enums.ChangeTypeEnum;
import yem.wm.base.com.change.common.pojo.ChangeResumeLogFieldInfo;
import yem.wm.base.com.change.common.pojo.ChangeResumeLogInfo;
import yem.wm.base.com.change.utils.ChangsUtils;

/**
 * 变更日志
 *
 */
@SuppressWarnings("unchecked")
public class ChangeResumeLogHelper {

    /**
     * 生成单据级的内容
     *
     * @param srcBill     原始单据
     * @param xBill       修改后单据
     * @param changeModel 变更模板
     * @return 单据级生成的内容
     */
    public static String getBilljson(DynamicObject srcBill, DynamicObject xBill, DynamicObject changeModel) {
        // Returns null rather than an empty string when either bill is missing, unlike
        // getBillEntryjson, so callers must handle both results.
        if (srcBill == null || xBill == null) {
            return null;
        }
        // One ChangeResumeLogInfo collects every compared header field under the original bill's
        // primary key; its key flag is set last, from eq.
        ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
        cifo.setKeyId(String.valueOf(srcBill.getPkValue()));
        // eq starts as "=" and switches to "*" as soon as any one field differs, so the header
        // flag means unchanged only when every logged field matched.
        String eq = "=";
        cifo.setKeyName(ResManager.loadKDString("单据信息", "ChangeLogHelper_0", "yem-yc-changemodel"));
        cifo.setKeyLine(null);
        //可用字段
        String[] billfields = ChangeModelHelper.getCanLogProperty(changeModel);
        Map<String, String> allChangeLogPropertyKeyValue = ChangeModelHelper.getAllChangeLogPropertyMappingMap(changeModel);
        DynamicPropertyCollection srcEntitys = srcBill.getDataEntityType().getProperties();
        //主表字段
        if (!ChangsUtils.isNull(billfields)) {
            // A field is skipped with no log entry when it has no mapping or the mapped key is not
            // a property of the original bill, so srcBill.get is never called with an unknown key.
            for (String billfield : billfields) {
                // 原始单据进行变更的单据标识属性重新进行比较check字段
                if (StringUtils.isNotEmpty(allChangeLogPropertyKeyValue.get(billfield)))
                    if (srcEntitys.get(allChangeLogPropertyKeyValue.get(billfield)) != null) {
                        //获取属性值
                        Object srcField = srcBill.get(allChangeLogPropertyKeyValue.get(billfield));
                        Object newField = xBill.get(billfield);
                        String caption = MetaDataHelper.getPropertyAlias(srcBill.getDataEntityType(), billfield);
                        // The source property is looked up by the mapped source key, and the
                        // changed value is rendered with the changed bill's own property.
                        DynamicProperty srcdp = srcBill.getDynamicObjectType().getProperty(allChangeLogPropertyKeyValue.get(billfield));
                        DynamicProperty newdp = xBill.getDynamicObjectType().getProperty(billfield);
                        // Both sides are rendered through displayFieldValue, but equality is
                        // decided on the raw values by compareField, so two values whose text
                        // looks alike can still be marked as changed.
                        String oField = displayFieldValue(srcField, srcdp);
                        String nField = displayFieldValue(newField, newdp);
                        boolean equal = compareField(srcField, newField);
                        ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
                        if (equal) {
                            logFieldInfo.setIsequals("=");
                        } else {
                            eq = "*";
                            logFieldInfo.setIsequals("*");
                            //如果是数值类型或数量类型，对比数值大小
                            if ((srcField instanceof BigDecimal && newField instanceof BigDecimal) || (srcdp instanceof IntegerProp)) {
                                nField = nField + compareSizes(srcField, newField);
                            }
                        }
                        logFieldInfo.setFieldname(caption);
                        logFieldInfo.setOldValue(oField);
                        logFieldInfo.setNewValue(nField);
                        cifo.setLogFieldInfo(billfield, logFieldInfo);
                    }
            }
        }
        cifo.setKeyFlag(eq);
        return cifo.formatJson();
    }

    /**
     * 生个单据明细内容
     * <pre>
     *     相当于是遍历所有子节点
     *     {"key":"工程项目明细","mark":"keyCaption"}
     *     xbillEntryAndField  key：分录标识符  value：<key:"srcid",value:"yem_srcid">
     * </pre>
     *
     * @param srcBill           原始单据
     * @param xBill             修改后单据
     * @param changeModel       变更模型
     * @param xbillEntryAndField 需要check的字段
     * @return 单据明细生成的内容
     */
    public static String getBillEntryjson(DynamicObject srcBill, DynamicObject xBill, DynamicObject changeModel, Map<String, Map<String, String>> xbillEntryAndField) {
        // Unlike getBilljson this returns an empty string for missing bills; an empty string also
        // means that no entry produced any log content.
        if (srcBill == null || xBill == null) {
            return "";
        }
        // 当前单据下所有的分录“原始单据标识属性重新进行比较check字段”
        Map<String, String[]> allChangeLogProperty = getAllChangeLogPropertyMap(xBill);
        // 变更模版中分录所有的原始单据标识属性重新进行比较check字段和变更单分录字段的映射
        Map<String, String> allChangeLogPropertyKeyValue = ChangeModelHelper.getAllChangeLogPropertyMappingMap(changeModel);
        if (allChangeLogProperty.size() == 0) {
            return "";
        }
        // 所有分录实体
        List<EntityType> entryEntities = getChildEntities(xBill.getDataEntityType());
        StringBuilder billEntrys = new StringBuilder();
        // 遍历所有分类实体
        for (EntityType entryEntity : entryEntities) {
            String name = entryEntity.getName();
            // xbillEntryAndField must hold a field map for this entry name, otherwise the entry is
            // not logged; that map supplies the "srcid" key used to pair rows.
            if (xbillEntryAndField.get(name) == null)
                continue;
            // 注意这里有可能原始单据没有该分录yem_billentry，不需要生成数据
            try {
                // The call throws when the original bill has no entry with this name, so the
                // exception serves as the test, and such entries are skipped rather than logged as
                // wholly new.
                srcBill.getDynamicObjectCollection(name);// 是否有该分录
            } catch (Exception e) {
                continue;
            }
            // 查询需要登记变更记录字段
            String[] canLogProperty = allChangeLogProperty.get(name);
            if (ChangsUtils.isNull(canLogProperty))
                continue;
            // 组装json
            String billEntry = genFormatString(srcBill, xBill, allChangeLogPropertyKeyValue, xbillEntryAndField, entryEntity, allChangeLogProperty);
            if (ChangsUtils.isNull(billEntry)) {
                continue;
            }
            // Each entry's JSON is followed by a comma; the last comma is cut off below and the
            // result is wrapped in braces, e.g. entries A and B give {A,B}.
            billEntrys.append(billEntry).append(",");
        }
        if (billEntrys.length() > 0) {
            return "{" + billEntrys.substring(0, billEntrys.length() - 1) + "}";
        } else {
            return "";
        }
    }

    /**
     * 拼接单子级内容
     * <pre>
     *     {"key":"工程项目明细","mark":"keyCaption",#items:[{"id":"1","key":"xxx","mark":"xxx","type":"=","items":[{"key":"xxx","mark":"xxx","type":"*","od":"12","nd":"20"}]}]}
     * </pre>
     *
     * @param srcBill                         原始单据
     * @param xBill                           修改后单据
     * @param allChangeLogPropertyKeyValue    check字段
     * @param xBillEntryAndField               需要对比的分录字段
     * @param entryEntity                     分录实体
     * @param allCanLogProperty               所有需要对比的单据
     * @return 单据明细生成的内容
     * */
    public static String genFormatString(DynamicObject srcBill,
                                         DynamicObject xBill,
                                         Map<String, String> allChangeLogPropertyKeyValue,
                                         Map<String, Map<String, String>> xBillEntryAndField,
                                         EntityType entryEntity,
                                         Map<String, String[]> allCanLogProperty) {
        // 修改后单据
        if (xBill == null || entryEntity == null || ChangsUtils.isNull(xBillEntryAndField) || ChangsUtils.isNull(allCanLogProperty)) {
            // Returns an empty string whenever there is nothing to log; srcBill may be null, which
            // is how the recursion logs the children of a newly added row.
            return "";
        }
        String entryName = entryEntity.getName();                   // 当前分录标识符
        // Entry-level field map whose "srcid" value names the changed-row field holding the id of
        // the original row it came from.
        Map<String, String> entryRegisterField = xBillEntryAndField.get(entryName);  // 需要check的字段
        if (ChangsUtils.isNull(entryRegisterField))
            return "";
        // 原始单据分类row集合
        Set<Long> srcBilEntrylIDlSet = new HashSet<>();                 // 源单分录id
        Set<Long> srcBilEntrylIDlDeleteSet = new HashSet<>();           // 删除源单分录id set
        String registerEntryID = entryRegisterField.get("srcid");   // yem_srcid
        // When the object passed in is an entry row, the type name of its parent is used instead;
        // the two parent names decide below whether original rows are identified by primary key or
        // by their srcid field.
        String xBillDynamicObjectType = xBill.getDynamicObjectType().getName();         // 当前单据标识符 相对于 srcBillDynamicObjectType
        String srcBillDynamicObjectType = "";                                               // 对应源单当前单据标识符
        if (xBill.getParent() != null) {                                                //是否分录
            xBillDynamicObjectType = ((DynamicObject) xBill.getParent()).getDynamicObjectType().getName();
        }
        DynamicObjectCollection srcBillEntrys = null;
        if (!ChangsUtils.isNull(srcBill)) {                                                     // 源单不为空
            srcBillDynamicObjectType = srcBill.getDynamicObjectType().getName();
            if (srcBill.getParent() != null) {
                srcBillDynamicObjectType = ((DynamicObject) srcBill.getParent()).getDynamicObjectType().getName();
            }
            // The entry is read from the original by name; at the top level getBillEntryjson has
            // already checked that it exists.
            srcBillEntrys = srcBill.getDynamicObjectCollection(entryName);

            for (DynamicObject srcBillEntry : srcBillEntrys) {
                // When both sides have the same type name, the original rows carry srcid values
                // and are identified by them; otherwise the row's primary key, cast to Long, is
                // its id, e.g. an original row with key 500 is stored as 500.
                long srcBilEntrylID = (Long) srcBillEntry.getPkValue();
                if (srcBillDynamicObjectType.equals(xBillDynamicObjectType)) {  // 相等
                    srcBilEntrylID = srcBillEntry.getLong(registerEntryID);
                }
                srcBilEntrylIDlSet.add(srcBilEntrylID);
                srcBilEntrylIDlDeleteSet.add(srcBilEntrylID);
            }
        }
        // 查询需要登记变更记录字段
        String[] billEntryFields = allCanLogProperty.get(entryName);
        // 变更单后单据分录row集合
        DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(entryName);
        for (DynamicObject xBillEntry : xBillEntrys) {
            // A changed row whose srcid matches an original id keeps that id out of the delete
            // set; changed rows with no match leave the set as it is.
            long xBillID = xBillEntry.getLong(registerEntryID);
            if (srcBilEntrylIDlSet.contains(xBillID)) {
                srcBilEntrylIDlDeleteSet.remove(xBillID);
            }
        }

        // The caller has checked that this entry's field array is present; an empty array still
        // yields an empty string here.
        if (billEntryFields.length <= 0) {
            return "";
        }
        if (ChangsUtils.isNull(xBillEntrys) && ChangsUtils.isNull(srcBillEntrys)) {
            return "";
        }

        StringBuilder fieldJson = new StringBuilder();
        //头部信息:{"key":"工程项目明细","mark":"keyCaption"}
        ChangeResumeLogInfo fieldinfo = new ChangeResumeLogInfo();
        // fieldinfo only supplies the entry name as the outer wrapper; all row JSON is gathered in
        // fieldJson and passed to it at the end.
        fieldinfo.setKey_caption(entryName);
        // 修改后分录处理
        int rows = 1;
        for (DynamicObject xBillEntry : xBillEntrys) {
            long xBillID = xBillEntry.getLong(registerEntryID);
            String eq = "=";
            // A fresh ChangeResumeLogInfo per row carries the row's srcid as id, the entry display
            // name and the 1-based line number.
            ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
            cifo.setKeyId(String.valueOf(xBillID));
            cifo.setKeyName(String.valueOf(entryEntity.getDisplayName()));
            cifo.setKeyLine(String.valueOf(rows++));                    // 当前分类行
            //下级字段json
            List<EntityType> childEntities = getChildEntities(xBillEntry.getDataEntityType());
            StringBuilder childField = new StringBuilder();
            // 当前修改后单据分录id是否存在于源单中,ADDNEW,UPDATE
            String changetype;
            // A row is an update only when its srcid is among the original ids, and an addition
            // otherwise; with a null srcBill the set is empty, so every row is an addition and
            // srcBillEntrys is never iterated.
            if (srcBilEntrylIDlSet.contains(xBillID)) {
                changetype = ChangeTypeEnum.UPDATE.getValue();
            } else {
                changetype = ChangeTypeEnum.ADDNEW.getValue();
            }
            if (ChangeTypeEnum.ADDNEW.getValue().equals(changetype)) {
                //新增
                for (String billEntryField : billEntryFields) {
                    // Added rows log every loggable field with no old value and flag "+"; the
                    // change-model mapping is not consulted because there is nothing to compare
                    // against.
                    Object newField = xBillEntry.get(billEntryField);
                    DynamicProperty newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryField);
                    String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryField);
                    String billEntryFieldValue = displayFieldValue(newField, newdp);
                    // Nonzero numbers get "↑" to show growth from nothing, e.g. a new quantity 3
                    // shows as "3↑", while 0 shows as "0" with no arrow.
                    if (newField != null) {
                        if (newField instanceof BigDecimal) {
                            BigDecimal newBig = (BigDecimal) newField;
                            if (newBig.compareTo(BigDecimal.valueOf(0)) != 0)
                                billEntryFieldValue = billEntryFieldValue + "↑";
                        } else if (newField instanceof Integer) {
                            Integer newBig = (Integer) newField;
                            if (newBig.compareTo(0) != 0)
                                billEntryFieldValue = billEntryFieldValue + "↑";
                        }
                    }
                    ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
                    logFieldInfo.setOldValue(null);
                    logFieldInfo.setNewValue(billEntryFieldValue);
                    logFieldInfo.setIsequals("+");
                    logFieldInfo.setFieldname(caption);
                    cifo.setLogFieldInfo(billEntryField, logFieldInfo);
                }
                eq = "+";
                if (childEntities.size() > 0) {
                    for (EntityType childEntity : childEntities) {
                        String childEnName = childEntity.getName();
                        String[] canLogProperty = allCanLogProperty.get(childEnName);
                        if (ChangsUtils.isNull(canLogProperty))
                            continue;
                        // Children of an added row are walked with a null original, so all of them
                        // are reported as added too.
                        String childJson = genFormatString(null, xBillEntry, allChangeLogPropertyKeyValue, xBillEntryAndField, childEntity, allCanLogProperty);
                        if (ChangsUtils.isNull(childJson))
                            continue;
                        childField.append(childJson).append(",");
                    }
                }
            } else if (ChangeTypeEnum.UPDATE.getValue().equals(changetype)) {
                // The original row is found by scanning all original rows and matching either its
                // primary key or its srcid value against the changed row's srcid; every matching
                // row is compared into the same cifo.
                for (DynamicObject srcBillEntry : srcBillEntrys) {
                    long srcBillID = (Long) srcBillEntry.getPkValue();                          // 源单id
                    long srcBilXlID;                                                            // 相对应的分录标识符“yem_srcid”
                    if (srcBillDynamicObjectType.equals(xBillDynamicObjectType))                // 同分录
                        srcBilXlID = srcBillEntry.getLong(registerEntryID);
                    else
                        srcBilXlID = srcBillID;
                    if (xBillID == srcBillID || xBillID == srcBilXlID) {
                        //修改
                        for (String billEntryField : billEntryFields) {
                            // Unlike additions, fields with no mapping to an original-bill key are
                            // left out of updated rows.
                            if (StringUtils.isNotEmpty(allChangeLogPropertyKeyValue.get(billEntryField))) {
                                Object srcField = srcBillEntry.get(allChangeLogPropertyKeyValue.get(billEntryField)); // 旧值
                                DynamicProperty srcdp = srcBillEntry.getDynamicObjectType().getProperty(allChangeLogPropertyKeyValue.get(billEntryField));//原始单据check字段
                                Object newField = xBillEntry.get(billEntryField);                                       // 新值
                                DynamicProperty newdp = xBillEntry.getDynamicObjectType().getProperty(billEntryField);  //变更单分录字段
                                String caption = MetaDataHelper.getEntryPropertyAlias(xBill.getDataEntityType(), entryName, billEntryField);

                                String oField = displayFieldValue(srcField, srcdp);
                                String nField = displayFieldValue(newField, newdp);

                                boolean equal = compareField(srcField, newField);
                                ChangeResumeLogFieldInfo logFieldInfo = new ChangeResumeLogFieldInfo();
                                if (equal) {
                                    logFieldInfo.setIsequals("=");
                                } else {
                                    //如果是数值类型或数量类型，对比数值大小
                                    eq = "*";
                                    logFieldInfo.setIsequals("*");
                                    // Here both properties must be IntegerProp to get an arrow,
                                    // whereas the header comparison checks only the original
                                    // property.
                                    if ((srcField instanceof BigDecimal && newField instanceof BigDecimal) || (srcdp instanceof IntegerProp && newdp instanceof IntegerProp)) {
                                        nField = nField + compareSizes(srcField, newField);
                                    }
                                }
                                logFieldInfo.setOldValue(oField);
                                logFieldInfo.setNewValue(nField);
                                logFieldInfo.setFieldname(caption);
                                cifo.setLogFieldInfo(billEntryField, logFieldInfo);
                            }
                        }
                        if (childEntities.size() > 0) {
                            for (EntityType childEntity : childEntities) {
                                String childEnName = childEntity.getName();
                                String[] canLogProperty = allCanLogProperty.get(childEnName);
                                if (ChangsUtils.isNull(canLogProperty))
                                    continue;
                                // Children are compared against the matching original row, so
                                // nested adds, updates and deletes are found within that pair of
                                // rows only.
                                String childJson = genFormatString(srcBillEntry, xBillEntry, allChangeLogPropertyKeyValue, xBillEntryAndField, childEntity, allCanLogProperty);
                                if (ChangsUtils.isNull(childJson))
                                    continue;
                                childField.append(childJson).append(",");
                            }
                        }
                    }
                }
            }
            if (ChangeTypeEnum.CANCEL.getValue().equals(changetype)) {
                eq = "-";
            }
            // 句尾增加 标记： 记录当前分类行的变更记录情况：增：+  ；改：*  ；删：-  ；
            cifo.setKeyFlag(eq);
            if (childField.length() > 0) {
                // childField holds the children's JSON joined by commas; the trailing comma is
                // removed before it is spliced into the row.
                childField.deleteCharAt(childField.length() - 1);                          // ,
            }
            // The row's own JSON ends with "}", which is removed so the children can sit inside
            // it: row JSON {R} with children C1,C2 becomes {R,C1,C2}; if formatJson returns
            // nothing, the bare children text is appended as it is.
            if (cifo.formatJson().length() > 0) {                                          // {...},
                StringBuilder cifoSringBuilder = new StringBuilder(cifo.formatJson());     // {...
                if (childField.length() > 0) {
                    cifoSringBuilder.deleteCharAt(cifoSringBuilder.length() - 1);           // delete }
                    childField = cifoSringBuilder.append(",").append(childField).append("}");
                } else
                    childField = cifoSringBuilder;
            }
            fieldJson.append(childField).append(",");
        }

        // 判断源单是否需要删除的分录；-
        rows = 1;
        // Deleted rows are listed after all changed rows; each is an original row whose id stayed
        // in the delete set, logged with flag "-" and no fields.
        if (srcBillEntrys != null)
            for (DynamicObject srcBillEntry : srcBillEntrys) {
                long srcBilEntrylID = (Long) srcBillEntry.getPkValue();
                if (srcBillDynamicObjectType.equals(xBillDynamicObjectType))
                    srcBilEntrylID = srcBillEntry.getLong(registerEntryID);
                if (srcBilEntrylIDlDeleteSet.contains(srcBilEntrylID)) {
                    // 当前修改后单据分录id srcBilEntrylID 在源单字段需要删除的分录字段中
                    // :{ "1.key" : {"key" : "","mark" : "","id": "" ,"type" : "-","items":[]} ,"2.key":{},"3.key":{}...}
                    ChangeResumeLogInfo cifo = new ChangeResumeLogInfo();
                    cifo.setKeyId(String.valueOf(srcBilEntrylID));
                    cifo.setKeyName(String.valueOf(entryEntity.getDisplayName()));
                    cifo.setKeyLine(String.valueOf(rows));
                    cifo.setKeyFlag("-");
                    if (cifo.formatJson().length() > 0) {
                        StringBuilder childField = new StringBuilder(cifo.formatJson());     // {...
                        fieldJson.append(childField).append(",");
                    }
                }
            }

        if (fieldJson.length() > 0) {
            // The final trailing comma is removed, and formatJson(String) wraps the row list with
            // the entry name.
            fieldJson = new StringBuilder(fieldJson.substring(0, fieldJson.length() - 1));
        }
        return fieldinfo.formatJson(fieldJson.toString());
    }

    /**
     * 对比值
     *
     * @param srcField 旧值
     * @param newField 新值
     * @return 是否一致
     */
    public static boolean compareField(Object srcField, Object newField) {
        // Only the base-data branch below can fall through: two objects with different primary
        // keys are then still compared by equals and finally by their text.
        if (srcField == null && newField == null) {
            return true;
        }
        //多语言字段
        if (srcField instanceof OrmLocaleValue && ((OrmLocaleValue) srcField).isEmpty()
                && newField instanceof OrmLocaleValue && ((OrmLocaleValue) newField).isEmpty()) {
            return true;
        }
        //数值或者金额或者百分比或者整数或数量
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {
            // compareTo ignores scale, so 1.50 and 1.5 are equal here although BigDecimal.equals
            // would treat them as different.
            BigDecimal srcFieldBigDecimal = BigDecimalUtils.toBigDecimal(srcField);
            BigDecimal newFieldBigDecimal = BigDecimalUtils.toBigDecimal(newField);
            if (srcFieldBigDecimal.compareTo(newFieldBigDecimal) == 0) {
                return true;
            } else {
                return false;
            }
        }
        // 基础资料
        if (srcField instanceof DynamicObject && newField instanceof DynamicObject) {

            if (((DynamicObject) srcField).getPkValue().equals(((DynamicObject) newField).getPkValue())) {
                return true;
            }
        }
        // 物料税率类
        if (srcField instanceof DynamicObjectCollection && newField instanceof DynamicObjectCollection) {
            // Multi-select values are compared by the primary keys of the object held at property
            // index 1 of each row; rows where that object is null are ignored.
            DynamicObjectCollection srcCol = (DynamicObjectCollection) srcField;
            DynamicObjectCollection newCol = (DynamicObjectCollection) newField;
            // 有新增，判定不一致
            if (srcCol.size() != newCol.size()) {
                return false;
            }
            List<Object> srcList = new ArrayList<>();
            for (DynamicObject srcObj : srcCol) {
                if (srcObj.getDynamicObject(1) != null) {
                    srcList.add(srcObj.getDynamicObject(1).getPkValue());
                }
            }
            List<Object> newList = new ArrayList<>();
            for (DynamicObject newObj : newCol) {
                if (newObj.getDynamicObject(1) != null) {
                    newList.add(newObj.getDynamicObject(1).getPkValue());
                }
            }
            if (srcList.size() == 0 && newList.size() == 0) {
                return true;
            }
            // With equal sizes, the values match when every new key is among the original keys,
            // e.g. [1, 2] and [2, 1] match because order is ignored; if either side has no keys
            // while the other has, they differ.
            if (new HashSet<>(srcList).containsAll(newList) && newList.size() > 0) {
                return true;
            } else {
                return false;
            }
        }
        // srcField和newField可以转换为String的可以使用equals进行对比
        if (newField != null && newField.equals(srcField)) {
            return true;
        }
        if (srcField != null && srcField.equals(newField)) {
            return true;
        }
        // As a last resort both values are compared by their text, e.g. an Integer 5 and a Long 5
        // fail equals but match as "5".
        if (srcField != null && newField != null) {
            String srcFieldStr = srcField.toString();
            String newFieldStr = newField.toString();
            if (srcFieldStr == null && newFieldStr == null) {
                return true;
            } else {
                return srcFieldStr != null && srcFieldStr.equals(newFieldStr);
            }
        } else {
            // A null on exactly one side is always reported as a difference.
            return false;
        }
    }

    /**
     * 比较大小
     *
     * @param srcField 旧值
     * @param newField 新值
     * @return 比较结果
     * */
    public static String compareSizes(Object srcField, Object newField) {
        // Returns "↑" when the new value is larger, "↓" when it is smaller, and an empty string
        // when they are equal or not both BigDecimal or both Integer, e.g. old 8 and new 5 give
        // "↓".
        if (srcField instanceof BigDecimal && newField instanceof BigDecimal) {

            BigDecimal oldBig = (BigDecimal) srcField;
            BigDecimal newBig = (BigDecimal) newField;
            if (ChangsUtils.isNull(oldBig) || ChangsUtils.isNull(newBig))
                return "";
            if (oldBig.compareTo(newBig) < 0)
                return "↑";
            else if (oldBig.compareTo(newBig) > 0)
                return "↓";
        } else if (srcField instanceof Integer && newField instanceof Integer) {
            Integer oldBig = (Integer) srcField;
            Integer newBig = (Integer) newField;
            if (ChangsUtils.isNull(oldBig) || ChangsUtils.isNull(newBig))
                return "";
            if (oldBig.compareTo(newBig) < 0)
                return "↑";
            else if (oldBig.compareTo(newBig) > 0)
                return "↓";
        }
        return "";
    }

    /**
     * 获取显示值
     * @param newField 属性值
     * @param newdp 属性
     * @return 显示值
     * */
    public static String displayFieldValue(Object newField, DynamicProperty newdp) {
        //值为空
        if (newField == null)
            return "";
        // 数值或者金额或者百分比或者整数
        if (newField instanceof BigDecimal) {
            // Trailing zeros are stripped and plain notation is forced, so 12.500 becomes "12.5"
            // and 100.00 becomes "100" rather than "1E+2".
            BigDecimal b = (BigDecimal) newField;
            return b.stripTrailingZeros().toPlainString();
        } else if (newField instanceof Date) {
            Date d = (Date) newField;
            // Dates use the current user's date format, so the log text depends on which user
            // generates it.
            String format = InteServiceHelper.getUserFormat(UserServiceHelper.getCurrentUserId()).getDateFormat().getDateFormat();
            SimpleDateFormat df = new SimpleDateFormat(format);
            return getTransString(df.format(d));
        }
        //boolean是否
        else if (newField instanceof Boolean) {
            Boolean b = (Boolean) newField;
            // Booleans become the localized yes or no text.
            return b ? ResManager.loadKDString("是", "ChangeLogHelper_1", "yem-yc-changemodel") : ResManager.loadKDString("否", "ChangeLogHelper_2", "yem-yc-changemodel");
        }
        //对象
        else if (newField instanceof DynamicObject) {
            //基础资料、辅助资料、核算项目
            DynamicObject dyo = (DynamicObject) newField;
            //基础资料、辅助资料
            if (newdp instanceof BasedataProp) {
                // Flex values also pass the base-data test, so they are singled out first and
                // shown by the object's toString rather than a property display value.
                if (newdp instanceof FlexProp) {
                    return getTransString(dyo.toString());
                } else {
                    BasedataProp bdProp = (BasedataProp) newdp;
                    return getTransString(bdProp.getDisplayValue(newField));
                }
            } else {
                // Objects without a base-data property fall back to their toString.
                return getTransString(dyo.toString());
            }
        } else if (newField instanceof DynamicObjectCollection) {
            DynamicObjectCollection dyoCol = (DynamicObjectCollection) newField;
            // An empty collection shows as an empty string whatever its property type.
            if (dyoCol.isEmpty()) {
                return "";
            } else if (newdp instanceof MulBasedataProp) {
                // Attachments also pass the multi-base-data test, so they are checked first and
                // use the attachment property's own display value.
                if (newdp instanceof AttachmentProp) {
                    AttachmentProp attachmentProp = (AttachmentProp) newdp;
                    return getTransString(attachmentProp.getDisplayValue(newField));
                } else {
                    MulBasedataProp mulbdPro = (MulBasedataProp) newdp;
                    return getTransString(mulbdPro.getDisplayValue(newField));
                }
            }
        } else {
            // For plain values the property decides how the stored value is shown; the
            // MulComboProp branch expects the value to be a String.
            if (newdp instanceof MulComboProp) {
                MulComboProp cbPros = (MulComboProp) newdp;
                return getTransString(cbPros.getItemByName((String) newField));
            } else if (newdp instanceof ComboProp) {
                ComboProp cbPro = (ComboProp) newdp;
                List<ValueMapItem> cbItems = cbPro.getComboItems();
                // The combo item whose value equals the stored value supplies the shown name; if
                // none matches, control falls through to the toString of the raw value.
                for (ValueMapItem cbItem : cbItems) {
                    if (cbItem == null)
                        continue;
                    if (newField.equals(cbItem.getValue())) {
                        return getTransString(cbItem.getName().toString());
                    }
                }
            } else if (newField instanceof OrmLocaleValue) {
                // Multilingual text in the current locale; a missing text gives an empty string.
                String str = ((OrmLocaleValue) newField).getLocaleValue();
                if (str == null)
                    return "";
                return getTransString(str);
            } else if (newdp instanceof AssistantProp) {
                AssistantProp assistantPropdp = (AssistantProp) newdp;
                return getTransString(assistantPropdp.getDisplayValue(newField));
            }
        }
        // Every case not returned above, including non-empty collections without a multi-base-data
        // property, is shown by toString and escaped.
        return getTransString(newField.toString());
    }

    /**
     * 特殊字符转义
     *
     * @param str 字符串
     * @return 转义后的字符串
     * */
    public static String getTransString(String str) {
        // Null or empty input becomes an empty string. Backslashes and double quotes are replaced
        // with fixed tokens so the value can sit inside the JSON text; replaceAll takes a regular
        // expression, hence the doubled escaping in the backslash pattern.
        if (StringUtils.isNotEmpty(str)) {
            if (str.contains("\\"))
                str = str.replaceAll("\\\\", "&#123;");
            if (str.contains("\""))
                str = str.replaceAll("\"", "&#124;");
        } else
            str = "";
        return str;
    }

    /**
     * 获取变更模型上能被log的单据分录字段
     *
     * @param xBill 当前变更单
     * @return 分录字段
     * */
    public static Map<String, String[]> getAllChangeLogPropertyMap(DynamicObject xBill) {
        // Returns an empty map for a null bill.
        Map<String, String[]> allCanLogProperty = new HashMap<>();
        if (xBill == null) {
            return allCanLogProperty;
        }
        // The change model is read from the changed bill's own yem_changemodel field rather than
        // passed in.
        DynamicObject changeModel = xBill.getDynamicObject("yem_changemodel");
        // Entries at every depth are included; if two entries share a name, the one found later in
        // the walk overwrites the earlier.
        List<EntityType> entities = getAllEntities(xBill.getDynamicObjectType().getProperties());
        if (entities.size() > 0) {
            for (EntityType entitie : entities) {
                String enName = entitie.getName();
                String[] canLogProperty = ChangeModelHelper.getCanLogProperty(xBill.getDataEntityType(), changeModel, enName);
                allCanLogProperty.put(enName, canLogProperty);
            }
        }
        return allCanLogProperty;
    }

    /**
     * 获取集合
     *
     * @param entityType 实体类型
     * @return 分录实体
     */
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        List<EntityType> childEntities = new ArrayList<>();
        if (entityType == null) {
            return childEntities;
        }
        // Only direct collection properties whose item type is an entity type are returned; nested
        // entries are not, which is why callers recurse row by row.
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty) property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType) collProp.getItemType();
                    childEntities.add(childEntity);
                }
            }
        }
        return childEntities;
    }

    /**
     * 获取所有的分录
     *
     * @param entityType 当前实体属性
     * @return 分录实体
     * */
    public static List<EntityType> getAllEntities(DataEntityPropertyCollection entityType) {
        List<EntityType> entities = new ArrayList<>();
        if (entityType == null) {
            return entities;
        }
        // The walk is depth-first, with each entry added before its own sub-entries, e.g. entry A
        // with child A1 followed by entry B gives [A, A1, B].
        for (IDataEntityProperty property : entityType) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty) property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType) collProp.getItemType();
                    entities.add(childEntity);
                    entities.addAll(getAllEntities(childEntity.getProperties()));      // 子实体
                }
            }
        }
        return entities;
    }

}
