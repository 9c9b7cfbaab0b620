/*
 * Writes a change bill's edits back onto the bill it was raised from, for the operation key
 * "bizvalid". Field preparation and validator registration run first, then
 * beginOperationTransaction calls each change model's "beforeXBillBizValid" hook.
 * endOperationTransaction reloads every bill, bumps the source bill's version or subversion,
 * copies mapped header fields, and reconciles entry and sub-entry rows through their stored source
 * ids. It then saves both bills and marks the matching yem_changeresume record valid. After the
 * transaction, the "afterExecuteXBillBizValid" hook runs and attachments may be copied to the
 * source bill, all driven by the change model referenced from each bill.
 */
package yem.wm.base.com.change.op;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjUtils;
import yem.base.common.utils.YEM;
import yem.wm.base.com.change.business.ChangeModelHelper;
import yem.wm.base.com.change.common.enums.BizChangeStatusEnum;
import yem.wm.base.com.change.common.enums.BizChangeTypeEnum;
import yem.wm.base.com.change.common.enums.BizValidStatusEnum;
import yem.wm.base.com.change.common.enums.ChangeTypeEnum;
import yem.wm.base.com.change.utils.ChangsUtils;

/**
 * Platform events reach this plugin in this order: onPreparePropertys, onAddValidators,
 * beginOperationTransaction, endOperationTransaction, afterExecuteOperationTransaction; only the
 * last two check the operation key.
 */
public class XBillBizValidOpPlugin extends AbstractOperationServicePlugIn {
    private static final Log LOGGER = LogFactory.getLog(XBillBizValidOpPlugin.class);

    /**
     * The added keys make these fields loaded on the data entities handed to later events;
     * beginOperationTransaction reads yem_changemodel straight from those entities without
     * reloading, so removing that key would hide the change model there.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yem_sourcebillentity");
        e.getFieldKeys().add("yem_xsourcebillid");
        e.getFieldKeys().add("xvalidstatus");
        e.getFieldKeys().add("yem_changemodel");
    }

    /**
     * 增加自定义校验
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // billEntityType is null when the operation has no entity type, and then no custom
        // validators are added.
        if (billEntityType != null) {
            // The operation key from the operation metadata selects which configured validations
            // apply, so each operation gets only its own conditions.
            String opkey = (String) operateMeta.get("key");
            e.getDataEntities();
            // Every change model configured for this change-bill entity contributes validations; a
            // null list means none are configured and nothing is added.
            ArrayList<DynamicObject> ChangeModellist = ChangeModelHelper.getChangeModelListXBill(billEntityType.getName());
            if (ChangeModellist != null) {

                for (DynamicObject changeModel : ChangeModellist) {
                    // A null or empty list for this operation key adds nothing for this change
                    // model.
                    List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(opkey, changeModel);
                    if (vallist != null && vallist.size() > 0) {
                        for (ConditionValidation conditionValidation : vallist) {
                            // Each condition validation gets its own ConditionValidator, so one
                            // failing condition is reported on its own; with two change models
                            // holding three conditions each, six validators are registered.
                            ConditionValidator XBillBizValidCV = new ConditionValidator();
                            XBillBizValidCV.setValidation(conditionValidation.createValidate());
                            e.addValidator(XBillBizValidCV);
                        }
                    }
                }
            }
        }
    }


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // This runs for any operation key, not only "bizvalid", so the "beforeXBillBizValid" hook
        // fires for every operation this plugin is bound to.
        super.beginOperationTransaction(e);
        if ((e.getDataEntities() != null && e.getDataEntities().length != 0)) {
            DynamicObject[] bills = e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
                // Bills without a change model are passed over; the hook receives the bill as
                // loaded for the operation, not a reloaded copy.
                if (changeModel != null) {
                    ChangeModelHelper.excutePluginMethod(changeModel, "beforeXBillBizValid", bill);
                }
            }
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // All writeback work is limited to the "bizvalid" operation; other operation keys leave
        // this method with no effect.
        if ("bizvalid".equals(e.getOperationKey())) {
            if (!ChangsUtils.isNull(e.getDataEntities())) {
                //性能日志
                long beginTime = System.currentTimeMillis();
                LOGGER.info("BizValidPerformance--BeginTime: " + new Date(beginTime));
                // The option goes only to the save of the source bill below, so that bill keeps
                // its modify time while the change bill's own update uses default behaviour.
                OperateOption Option = OperateOption.create();
                //设置修改时间不更新
                Option.setVariableValue("updateModifyDate", String.valueOf(false));
                //获取变更业务数据
                DynamicObject[] bills = e.getDataEntities();
                QFilter qFilter;
                for (DynamicObject bill : bills) {
                    // The bill is reloaded by primary key so every field and entry is present, not
                    // just the keys prepared in onPreparePropertys; all later reads and writes use
                    // this full copy.
                    bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
                    DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
                    if (!ChangsUtils.isNull(changeModel)) {
                        // The change model is reloaded in full because the referenced object may
                        // hold only part of its fields.
                        changeModel = BusinessDataServiceHelper.loadSingle(changeModel.getPkValue(), changeModel.getDynamicObjectType().getName());
                        // Keys are property names on the change bill and values are the matching
                        // property names on the source bill; a property with no non-empty mapping
                        // is never written back.
                        Map<String, String> allChangeLogPropertyKeyValue = ChangeModelHelper.getAllChangeLogPropertyMappingMap(changeModel);
                        /***
                         * 获取变更的源据对象
                         * 1、获取原源单据实体标识
                         * 2、获取原源单据id
                         * */
                        String sourcebillentity = bill.getString("yem_sourcebillentity");
                        // The source bill is found by the entity name and id stored on the change
                        // bill; if the entity name is null or nothing loads, the version, field
                        // and entry steps are skipped for this bill.
                        Long sourcebillid = bill.getLong("yem_xsourcebillid");
                        if (sourcebillentity != null) {
                            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebillentity);
                            if (!ChangsUtils.isNull(srcBill)) {
                                //变更源单据
                                if (!changeModel.getBoolean("isnotupdateversion")) {
                                    String version = srcBill.getString("yem_version");

                                    // A version that is empty, "0", or starts with "0." or "1." is
                                    // treated as "1". Examples: "3" becomes 4, null becomes 2,
                                    // "1.5" becomes 2, and "2.1" stays as is, fails to parse, and
                                    // yields 1 with a logged warning.
                                    if (version != null && version.length() != 0 && !version.equals("0") && !version.startsWith("0.") && !version.startsWith("1.")) {

                                    } else {
                                        version = "1";
                                    }
                                    int newVersion = 1;
                                    try {
                                        // newVersion keeps its default of 1 when parsing fails, so
                                        // a non-numeric stored version always ends up as "1".
                                        newVersion = Integer.parseInt(version) + 1;
                                    } catch (NumberFormatException nfe) {
                                        LOGGER.warn(nfe);
                                    }

                                    srcBill.set("yem_version", String.valueOf(newVersion));
                                    // A new main version restarts the subversion at "1", so the
                                    // next subversion bump stores "2".
                                    srcBill.set("yem_subversion", "1");
                                } else {
                                    String version = srcBill.getString("yem_subversion");

                                    // The subversion follows the same rule as the main version:
                                    // "4" becomes "5", while an empty value or one starting with
                                    // "1." becomes "2".
                                    if (version != null && version.length() != 0 && !version.equals("0") && !version.startsWith("0.") && !version.startsWith("1.")) {

                                    } else {
                                        version = "1";
                                    }
                                    int newVersion = 1;
                                    try {
                                        newVersion = Integer.parseInt(version) + 1;
                                    } catch (NumberFormatException nfe) {
                                        LOGGER.warn(nfe);
                                    }

                                    srcBill.set("yem_subversion", String.valueOf(newVersion));
                                }


                                // The source bill is marked changed before any field copying; it
                                // is only persisted by the save further down.
                                srcBill.set("yem_changstate", BizChangeStatusEnum.CHANGED.getValue());
                                // Header writeback covers only the fields the change model lists
                                // as writable; a null array gives a count of zero and skips the
                                // loop.
                                String[] enablePropertys = ChangeModelHelper.getCanWritebackProperty(changeModel);
                                int enablePropertyCount = 0;
                                if (enablePropertys != null) {
                                    enablePropertyCount = enablePropertys.length;
                                }
                                for (int i = 0; i < enablePropertyCount; i++) {
                                    String enableProperty = enablePropertys[i];
                                    if (StringUtils.isNotEmpty(allChangeLogPropertyKeyValue.get(enableProperty))) {
                                        try {
                                            // The old value is read under the source bill's mapped
                                            // name and the new one under the change bill's own
                                            // name, so the two bills may use different field
                                            // names.
                                            Object oldObject = srcBill.get(allChangeLogPropertyKeyValue.get(enableProperty));
                                            Object newObject = bill.get(enableProperty);
                                            // A header field is written only when ChangsUtils
                                            // reports a real change, which keeps unchanged fields
                                            // untouched on the source bill.
                                            if (ChangsUtils.isRealChanged(oldObject, newObject)) {
                                                ChangeModelHelper.SetPropertyValue(srcBill, allChangeLogPropertyKeyValue.get(enableProperty), newObject);
                                            }
                                        } catch (Exception exception) {
                                            // A failure on one field skips only that field; the
                                            // remaining header fields are still processed.
                                            continue;
                                        }
                                    }
                                }
                                //表头赋值完成
                                long finishBillHeadValueTime = System.currentTimeMillis();
                                LOGGER.info("BizValidPerformance--finishBillHeadValueTime: " + new Date(finishBillHeadValueTime));
                                LOGGER.info("BizValidPerformance--finishBillHeadValueUse: " + (finishBillHeadValueTime - beginTime) + "ms");

                                //写入分录
                                List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(bill.getDataEntityType());
                                // Writable-field arrays are cached by entry or sub-entry name for
                                // the current bill only; null results are not cached and are
                                // looked up again.
                                Map<String, String[]> enableWBEntryPropertysMap = new HashMap<String, String[]>();
                                /**遍历所有分录*/
                                for (Iterator<EntityType> entityTypeIterator = xBillentryEntitys.iterator(); entityTypeIterator.hasNext(); ) {
                                    EntityType xBillentryEntity = entityTypeIterator.next();
                                    //获取分录的可以反馈的字段
                                    String xBillEntryEntityKey = xBillentryEntity.getName();
                                    // The field map gives, for this entry, the names of its
                                    // "srcid" link field and its "changetype" field; entries
                                    // missing from the map are skipped below.
                                    Map<String, String> fieldmap = getXBillEntryAndField(changeModel).get(xBillEntryEntityKey);
                                    String[] enableEntryPropertys = null;
                                    if (enableWBEntryPropertysMap.containsKey(xBillEntryEntityKey)) {
                                        enableEntryPropertys = enableWBEntryPropertysMap.get(xBillEntryEntityKey);
                                    } else {
                                        enableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(), changeModel, xBillEntryEntityKey);
                                        if (enableEntryPropertys != null) {
                                            enableWBEntryPropertysMap.put(xBillEntryEntityKey, enableEntryPropertys);
                                        }
                                    }

                                    // The exact class is compared, so only plain and tree entry
                                    // types are reconciled; other child entity types are passed
                                    // over.
                                    if (xBillentryEntity.getClass() == EntryType.class || xBillentryEntity.getClass() == TreeEntryType.class) {
                                        DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection(xBillEntryEntityKey);
                                        DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(xBillentryEntity.getName());
                                        // An entry is skipped when both bills lack it, when it has
                                        // no writable fields, or when it has no field map.
                                        if ((ChangsUtils.isNull(xBillEntrys) && ChangsUtils.isNull(srcBillEntrys)) || ChangsUtils.isNull(enableEntryPropertys) || ChangsUtils.isNull(fieldmap)) {
                                            continue;
                                        }
                                        // The first set holds every source row id; the second
                                        // starts the same and ends holding the ids no change-bill
                                        // row still points to.
                                        Set<Long> srcBilEntrylIDlSet = new HashSet<Long>();
                                        Set<Long> srcBilEntrylIDlDeleteSet = new HashSet<Long>();
                                        String registerEntryID = fieldmap.get("srcid");
                                        for (DynamicObject srcBillEntry : srcBillEntrys) {
                                            long srcBilEntrylID = (long) srcBillEntry.getPkValue();
                                            srcBilEntrylIDlSet.add(srcBilEntrylID);
                                            srcBilEntrylIDlDeleteSet.add(srcBilEntrylID);
                                        }
                                        for (DynamicObject xBillEntry : xBillEntrys) {
                                            // Each change-bill row stores, in its srcid field, the
                                            // id of the source row it was copied from.
                                            long xBillID = xBillEntry.getLong(registerEntryID);
                                            if (srcBilEntrylIDlSet.contains(xBillID)) {
                                                srcBilEntrylIDlDeleteSet.remove(xBillID);
                                            }
                                        }
                                        // Rows left in the delete set were removed on the change
                                        // bill and are removed here, iterating backwards so
                                        // indexes stay valid. Example: source ids {10, 11, 12} and
                                        // srcids {10, 0, 12} remove row 11, while the row with
                                        // srcid 0 is added as new.
                                        for (int k = srcBillEntrys.size() - 1; k >= 0; k--) {
                                            if (srcBilEntrylIDlDeleteSet.contains((long) srcBillEntrys.get(k).getPkValue())) {
                                                srcBillEntrys.remove(k);
                                            }
                                        }


                                        for (Iterator<DynamicObject> xBillEntryIterator = xBillEntrys.iterator(); xBillEntryIterator.hasNext(); ) {
                                            DynamicObject xBillEntry = xBillEntryIterator.next();
                                            long xBillEntryID = xBillEntry.getLong(registerEntryID);
                                            String changetype = null;
                                            // The row is an update when its srcid names a current
                                            // source row and an add otherwise; this is decided
                                            // against the full set taken before deletion.
                                            if (srcBilEntrylIDlSet.contains(xBillEntryID)) {
                                                changetype = ChangeTypeEnum.UPDATE.getValue();
                                            } else {
                                                changetype = ChangeTypeEnum.ADDNEW.getValue();
                                            }
                                            // The type comes from ChangeTypeEnum and is compared
                                            // with BizChangeTypeEnum values, so these branches run
                                            // only where the two enums' values match.
                                            if (BizChangeTypeEnum.UPDATE.getValue().equals(changetype)) {
                                                for (DynamicObject srcBillEntry : srcBillEntrys) {

                                                    // The matching source row is found by scanning every
                                                    // source row for the id held in the change row's
                                                    // srcid field.
                                                    if (srcBillEntry.getLong("id") == xBillEntry.getLong(fieldmap.get("srcid"))) {
                                                        // Entry fields are overwritten on every update
                                                        // without the real-change test applied to header
                                                        // fields.
                                                        for (String enableEntryProperty : enableEntryPropertys) {
                                                            String subEntityChangeTypePro = enableEntryProperty;
                                                            if (StringUtils.isNotEmpty(allChangeLogPropertyKeyValue.get(subEntityChangeTypePro))) {
                                                                ChangeModelHelper.SetPropertyValue(srcBillEntry, allChangeLogPropertyKeyValue.get(subEntityChangeTypePro), xBillEntry.get(subEntityChangeTypePro));
                                                            }
                                                        }

                                                        // Properties whose value is a collection other than
                                                        // multi-basedata are sub-entries, reconciled with
                                                        // the same delete, update and add steps as the entry
                                                        // level.
                                                        for (Iterator<IDataEntityProperty> entityPropertyIterator = xBillEntry.getDataEntityType().getProperties().iterator(); entityPropertyIterator.hasNext(); ) {
                                                            IDataEntityProperty entityProperty = entityPropertyIterator.next();
                                                            String entityProName = entityProperty.getName();

                                                            if ((xBillEntry.get(entityProName) instanceof DynamicObjectCollection && !(xBillEntry.get(entityProName) instanceof MulBasedataDynamicObjectCollection))) {
                                                                String[] subEnableEntryPropertys;
                                                                // The cache shared with the entry level is keyed by
                                                                // sub-entry name, so a sub-entry and an entry with
                                                                // the same name would share one array.
                                                                if (enableWBEntryPropertysMap.containsKey(entityProName)) {
                                                                    subEnableEntryPropertys = enableWBEntryPropertysMap.get(entityProName);
                                                                } else {
                                                                    subEnableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(), changeModel, entityProName);
                                                                    if (subEnableEntryPropertys != null) {
                                                                        enableWBEntryPropertysMap.put(entityProName, subEnableEntryPropertys);
                                                                    }
                                                                }
                                                                Map<String, String> subfieldmap = getXBillEntryAndField(changeModel).get(entityProName);

                                                                // A sub-entry without writable fields or without a
                                                                // field map is skipped, leaving its source rows
                                                                // unchanged.
                                                                if (subEnableEntryPropertys == null || subEnableEntryPropertys.length == 0
                                                                        || subfieldmap == null || subfieldmap.size() == 0) {
                                                                    continue;
                                                                }


                                                                // Sub-entry rows are compared within this pair of
                                                                // parent rows only, using the sub-entry's own srcid
                                                                // field name.
                                                                DynamicObjectCollection subXBillEntrys = xBillEntry.getDynamicObjectCollection(entityProName);
                                                                DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(entityProName);
                                                                Set<Long> subsrcBilEntrylIDlSet = new HashSet<Long>();
                                                                Set<Long> subsrcBilEntrylIDlDeleteSet = new HashSet<Long>();
                                                                String subfieldsrcid = subfieldmap.get("srcid");
                                                                for (DynamicObject subSrcBillEntryN : subSrcBillEntrys) {
                                                                    long subsrcBilEntrylID = (long) subSrcBillEntryN.getPkValue();
                                                                    subsrcBilEntrylIDlSet.add(subsrcBilEntrylID);
                                                                    subsrcBilEntrylIDlDeleteSet.add(subsrcBilEntrylID);
                                                                }
                                                                for (DynamicObject subXBillEntryN : subXBillEntrys) {

                                                                    long subxBillID = subXBillEntryN.getLong(subfieldsrcid);
                                                                    if (subsrcBilEntrylIDlSet.contains(subxBillID)) {
                                                                        subsrcBilEntrylIDlDeleteSet.remove(subxBillID);
                                                                    }
                                                                }
                                                                // Source sub-rows no longer referenced by any change
                                                                // sub-row are deleted from the back, as at the entry
                                                                // level.
                                                                for (int k = subSrcBillEntrys.size() - 1; k >= 0; k--) {
                                                                    if (subsrcBilEntrylIDlDeleteSet.contains((long) subSrcBillEntrys.get(k).getPkValue())) {
                                                                        subSrcBillEntrys.remove(k);
                                                                    }
                                                                }
                                                                for (Iterator<DynamicObject> subXBillEntryIterator = subXBillEntrys.iterator(); subXBillEntryIterator.hasNext(); ) {
                                                                    DynamicObject subXBillEntry = subXBillEntryIterator.next();
                                                                    long xBillsubEntryID = subXBillEntry.getLong(subfieldsrcid);
                                                                    String subchangetype = null;
                                                                    if (subsrcBilEntrylIDlSet.contains(xBillsubEntryID)) {
                                                                        subchangetype = ChangeTypeEnum.UPDATE.getValue();
                                                                    } else {
                                                                        subchangetype = ChangeTypeEnum.ADDNEW.getValue();
                                                                    }
                                                                    // A new source sub-row gets a fresh primary key at
                                                                    // once so the id can be written back onto the change
                                                                    // sub-row.
                                                                    if (BizChangeTypeEnum.ADDNEW.getValue().equals(subchangetype)) {
                                                                        DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                                                        ORM.create().setPrimaryKey(subSrcBillEntry);
                                                                        if (subSrcBillEntry.getDataEntityType().getClass() == TreeEntryType.class) {
                                                                            try {
                                                                                // Tree sub-rows take their parent by position: the
                                                                                // change parent's seq is found, then the source
                                                                                // sub-row with that seq supplies the pid; with no
                                                                                // match the pid stays 0.
                                                                                long xsubEntrypid = subXBillEntry.getLong("pid");

                                                                                if (xsubEntrypid != 0) {
                                                                                    long srcsubEntrypid = 0L;
                                                                                    int xsubEntryPseq = 0;
                                                                                    for (DynamicObject billsubEntry : subXBillEntrys) {
                                                                                        long xsubEntryid = billsubEntry.getLong("id");
                                                                                        if (xsubEntryid == xsubEntrypid) {
                                                                                            xsubEntryPseq = billsubEntry.getInt("seq");
                                                                                        }
                                                                                    }
                                                                                    for (DynamicObject srcBillsubEntryP : subSrcBillEntrys) {
                                                                                        int srcsubEntryPseq = srcBillsubEntryP.getInt("seq");
                                                                                        if (srcsubEntryPseq == xsubEntryPseq) {
                                                                                            srcsubEntrypid = srcBillsubEntryP.getLong("id");
                                                                                        }
                                                                                    }
                                                                                    subSrcBillEntry.set("pid", srcsubEntrypid);
                                                                                }
                                                                            } catch (KDException kdException) {
                                                                                LOGGER.warn(kdException);
                                                                            }
                                                                        }
                                                                        // The new id is stored on the change sub-row so
                                                                        // later change rounds treat it as an update; this is
                                                                        // persisted by the change bill's update below.
                                                                        subXBillEntry.set(subfieldmap.get("srcid"), subSrcBillEntry.getPkValue());
                                                                        subSrcBillEntry.set("seq", subXBillEntry.get("seq"));
                                                                        for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties()) {
                                                                            String subEntityProName = subEntityProperty.getName();
                                                                            // Nested collections and link-entry values are not
                                                                            // copied into the new sub-row.
                                                                            if ((subXBillEntry.get(subEntityProName) instanceof DynamicObjectCollection && !(subXBillEntry.get(subEntityProName) instanceof MulBasedataDynamicObjectCollection)) || subXBillEntry.get(subEntityProName) instanceof LinkEntryProp) {
                                                                                continue;
                                                                            } else {
                                                                                try {
                                                                                    // The id just assigned must not be overwritten by
                                                                                    // the change row's own id.
                                                                                    if ("id".equals(subEntityProName)) {
                                                                                        continue;
                                                                                    } else {
                                                                                        // The change-type field of a new source sub-row is
                                                                                        // set to the UPDATE value, not to ADDNEW.
                                                                                        if (subEntityProName.equals(subfieldmap.get("changetype"))) {
                                                                                            subSrcBillEntry.set(subEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                                                                        } else if (StringUtils.isNotEmpty(allChangeLogPropertyKeyValue.get(subEntityProName))) {
                                                                                            ChangeModelHelper.SetPropertyValue(subSrcBillEntry, allChangeLogPropertyKeyValue.get(subEntityProName), subXBillEntry.get(subEntityProName));
                                                                                        }
                                                                                    }
                                                                                } catch (Exception exception) {
                                                                                    continue;
                                                                                }
                                                                            }
                                                                        }
                                                                    } else if (BizChangeTypeEnum.UPDATE.getValue().equals(subchangetype)) {
                                                                        for (Iterator subSrcBillEntryIterator = subSrcBillEntrys.iterator(); subSrcBillEntryIterator.hasNext(); ) {
                                                                            DynamicObject subSrcBillEntry = (DynamicObject) subSrcBillEntryIterator.next();
                                                                            if (subSrcBillEntry.getLong("id") == subXBillEntry.getLong(subfieldmap.get("srcid"))) {
                                                                                for (String subEnableEntryProperty : subEnableEntryPropertys) {
                                                                                    if (StringUtils.isNotEmpty(allChangeLogPropertyKeyValue.get(subEnableEntryProperty))) {
                                                                                        ChangeModelHelper.SetPropertyValue(subSrcBillEntry, allChangeLogPropertyKeyValue.get(subEnableEntryProperty), subXBillEntry.get(subEnableEntryProperty));
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }

                                            // A new source row is created with its own primary
                                            // key; its tree parent, if any, is resolved by seq
                                            // before seq is copied onto the new row.
                                            if (BizChangeTypeEnum.ADDNEW.getValue().equals(changetype)) {
                                                DynamicObject srcBillEntry = srcBillEntrys.addNew();
                                                ORM.create().setPrimaryKey(srcBillEntry);

                                                if (srcBillEntry.getDataEntityType().getClass() == TreeEntryType.class) {
                                                    try {
                                                        long xEntrypid = xBillEntry.getLong("pid");

                                                        // Example: a change row with pid 500, whose parent
                                                        // row has seq 3, gets as pid the id of the source
                                                        // row with seq 3, say 42; a pid of 0 marks a root
                                                        // row and is left unchanged.
                                                        if (xEntrypid != 0) {
                                                            long srcEntrypid = 0L;
                                                            int xEntryPseq = 0;
                                                            for (DynamicObject billEntry : xBillEntrys) {
                                                                long xEntryid = billEntry.getLong("id");
                                                                if (xEntryid == xEntrypid) {
                                                                    xEntryPseq = billEntry.getInt("seq");
                                                                }
                                                            }
                                                            for (DynamicObject srcBillEntryP : srcBillEntrys) {
                                                                int srcEntryPseq = srcBillEntryP.getInt("seq");
                                                                if (srcEntryPseq == xEntryPseq) {
                                                                    srcEntrypid = srcBillEntryP.getLong("id");
                                                                }
                                                            }
                                                            srcBillEntry.set("pid", srcEntrypid);
                                                        }
                                                    } catch (KDException kdException) {
                                                        LOGGER.warn(kdException);
                                                    }
                                                }

                                                // The new source row id is written into the change
                                                // row's srcid field so the two rows stay linked for
                                                // later change rounds.
                                                xBillEntry.set(registerEntryID, srcBillEntry.getPkValue());
                                                srcBillEntry.set("seq", xBillEntry.get("seq"));
                                                // Every property of the new source row is tried; a
                                                // failure on one property skips only that property.
                                                for (IDataEntityProperty entityProperty : srcBillEntry.getDataEntityType().getProperties()) {
                                                    try {
                                                        String newEntityProName = entityProperty.getName();

                                                        // Plain values, including multi-basedata, are copied
                                                        // through the mapping; the change-type field gets
                                                        // the UPDATE value instead.
                                                        if ((!(xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection) || xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection) && !(xBillEntry.get(newEntityProName) instanceof LinkEntryProp)) {
                                                            if (newEntityProName.equals(fieldmap.get("changetype"))) {
                                                                srcBillEntry.set(newEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                                            } else if (StringUtils.isNotEmpty(allChangeLogPropertyKeyValue.get(newEntityProName))) {
                                                                ChangeModelHelper.SetPropertyValue(srcBillEntry, allChangeLogPropertyKeyValue.get(newEntityProName), xBillEntry.get(newEntityProName));
                                                            }
                                                        }
                                                        // A new parent row's sub-rows have no source
                                                        // counterparts, so every change sub-row becomes a
                                                        // new source sub-row without delete or update
                                                        // checks.
                                                        if ((xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection && !(xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection))) {
                                                            Map<String, String> newSubFieldmap = getXBillEntryAndField(changeModel).get(newEntityProName);
                                                            // A sub-entry absent from the field map makes this
                                                            // lookup fail, and the surrounding catch then skips
                                                            // the whole sub-entry.
                                                            String subEntityChangeTypePro = newSubFieldmap.get("changetype");
                                                            DynamicObjectCollection subXBillEntrys = xBillEntry.getDynamicObjectCollection(newEntityProName);
                                                            DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(newEntityProName);

                                                            if ((ChangsUtils.isNull(subXBillEntrys) && ChangsUtils.isNull(subSrcBillEntrys)) || ChangsUtils.isNull(newSubFieldmap)) {
                                                                continue;
                                                            }


                                                            for (Iterator<DynamicObject> subXBillEntryIterator = subXBillEntrys.iterator(); subXBillEntryIterator.hasNext(); ) {
                                                                DynamicObject subXBillEntry = subXBillEntryIterator.next();
                                                                // Each new sub-row gets its own id, tree parent by
                                                                // matching seq, copied seq and a back-link written
                                                                // onto the change sub-row.
                                                                DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                                                ORM.create().setPrimaryKey(subSrcBillEntry);
                                                                if (subSrcBillEntry.getDataEntityType().getClass() == TreeEntryType.class) {
                                                                    try {
                                                                        long xsubEntrypid = subXBillEntry.getLong("pid");

                                                                        if (xsubEntrypid != 0) {
                                                                            long srcsubEntrypid = 0L;
                                                                            int xsubEntryPseq = 0;
                                                                            for (DynamicObject billsubEntry : subXBillEntrys) {
                                                                                long xsubEntryid = billsubEntry.getLong("id");
                                                                                if (xsubEntryid == xsubEntrypid) {
                                                                                    xsubEntryPseq = billsubEntry.getInt("seq");
                                                                                }
                                                                            }
                                                                            for (DynamicObject srcBillsubEntryP : subSrcBillEntrys) {
                                                                                int srcsubEntryPseq = srcBillsubEntryP.getInt("seq");
                                                                                if (srcsubEntryPseq == xsubEntryPseq) {
                                                                                    srcsubEntrypid = srcBillsubEntryP.getLong("id");
                                                                                }
                                                                            }
                                                                            subSrcBillEntry.set("pid", srcsubEntrypid);
                                                                        }
                                                                    } catch (KDException kdException) {
                                                                        LOGGER.warn(kdException);
                                                                    }
                                                                }
                                                                subXBillEntry.set(newSubFieldmap.get("srcid"), subSrcBillEntry.getPkValue());
                                                                subSrcBillEntry.set("seq", subXBillEntry.get("seq"));
                                                                for (Iterator subPropertyIterator = subSrcBillEntry.getDataEntityType().getProperties().iterator(); subPropertyIterator.hasNext(); ) {
                                                                    IDataEntityProperty subEntityProperty = (IDataEntityProperty) subPropertyIterator.next();
                                                                    String newSubEntityProName = subEntityProperty.getName();
                                                                    if ((subXBillEntry.get(newSubEntityProName) instanceof DynamicObjectCollection && !(subXBillEntry.get(newSubEntityProName) instanceof MulBasedataDynamicObjectCollection)) || subXBillEntry.get(newSubEntityProName) instanceof LinkEntryProp) {
                                                                        continue;
                                                                    } else {
                                                                        // The change-type field is set only when the field
                                                                        // map names one; other fields are copied through the
                                                                        // change-log mapping.
                                                                        if (StringUtils.isNotEmpty(subEntityChangeTypePro) && subEntityChangeTypePro.equals(newSubEntityProName)) {
                                                                            subSrcBillEntry.set(newSubEntityProName, BizChangeTypeEnum.UPDATE.getValue());
                                                                        } else if (StringUtils.isNotEmpty(allChangeLogPropertyKeyValue.get(newSubEntityProName))) {
                                                                            ChangeModelHelper.SetPropertyValue(subSrcBillEntry, allChangeLogPropertyKeyValue.get(newSubEntityProName), subXBillEntry.get(newSubEntityProName));
                                                                        }
                                                                    }
                                                                }

                                                            }
                                                        }
                                                    } catch (Exception exception) {
                                                        continue;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                long finishBillEntryValueTime = System.currentTimeMillis();
                                LOGGER.info("BizValidPerformance--finishBillEntryValueTime: " + new Date(finishBillEntryValueTime));
                                LOGGER.info("BizValidPerformance--finishBillEntryValueUse: " + (finishBillEntryValueTime - finishBillHeadValueTime) + "ms");
                                // The source bill is saved once, after all header and entry
                                // changes, using the option that keeps its modify time.
                                SaveServiceHelper.save(new DynamicObject[]{srcBill}, Option);
                                bill.set("yem_changstate", BizChangeStatusEnum.CHANGED.getValue());
                                // Updating the change bill persists its changed state together
                                // with the srcid values written onto its entry rows above.
                                SaveServiceHelper.update(new DynamicObject[]{bill});
                                long finishTime = System.currentTimeMillis();
                                LOGGER.info("BizValidPerformance--finishTime: " + new Date(finishTime));
                                LOGGER.info("BizValidPerformance--finishUse: " + (finishTime - beginTime) + "ms");
                                // The change-resume record is found by this bill's id; when one
                                // exists and is still unvalid it is switched to valid, and other
                                // states are left as they are.
                                qFilter = new QFilter("xbillid", "in", bill.getPkValue());
                                DynamicObject changeReCordObj = BusinessDataServiceHelper.loadSingle("yem_changeresume", "xvalidstatus", new QFilter[]{qFilter});
                                if (!ChangsUtils.isNull(changeReCordObj)) {
                                    String xValidStatus = (String) changeReCordObj.get("xvalidstatus");
                                    if (xValidStatus.equals(BizValidStatusEnum.UNVALID.getValue())) {
                                        changeReCordObj.set("xvalidstatus", BizValidStatusEnum.VALID.getValue());
                                        SaveServiceHelper.update(new DynamicObject[]{changeReCordObj});
                                    }
                                }
                            }
                        }
                    }
                    // This hook runs for each bill in the loop, after writeback and saving when a
                    // source bill was found, with the reloaded change bill.
                    ChangeModelHelper.excutePluginMethod(changeModel, "afterXBillBizValid", bill);
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Attachment copying waits until after the transaction and runs only for "bizvalid".
        if ("bizvalid".equals(e.getOperationKey())) {
            if (!ChangsUtils.isNull(e.getDataEntities())) {
                //性能日志
                long beginTime = System.currentTimeMillis();
                LOGGER.info("BizValidPerformance--BeginTime: " + new Date(beginTime));
                //获取变更业务数据
                DynamicObject[] bills = e.getDataEntities();
                for (DynamicObject bill : bills) {
                    // Each bill is reloaded so the hook and the attachment copy see the state
                    // saved by endOperationTransaction.
                    bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType().getName());
                    DynamicObject changeModel = bill.getDynamicObject("yem_changemodel");
                    ChangeModelHelper.excutePluginMethod(changeModel, "afterExecuteXBillBizValid", bill);
                    attachment(bill);
                }
            }
        }
    }

    /**
     * 获取参与反馈的业务实体分录实体标识
     *
     * @param changeModel 变更模型
     * @return 参与反馈的业务实体分录实体标识
     */
    protected Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel) {
        // The map is keyed by change-bill entry name; each inner map holds "entity", "changetype"
        // and "srcid" field names.
        Map<String, Map<String, String>> result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
        if (result.size() != 0) {
            return result;
        }
        // With nothing configured, a single default entry "billentry" is used, linked through
        // "billentrysrcid" with change type in "billentrychangetype".
        Map<String, String> value = new HashMap<>();
        value.put("entity", "billentry");
        value.put("changetype", "billentrychangetype");
        value.put("srcid", "billentrysrcid");

        result.put(value.get("entity"), value);

        return result;
    }




    /**
     * Attachments are copied only when the change model sets yem_backsetattachment; the source
     * bill and a freshly reloaded change bill are passed as source and target.
     */
    public void attachment(DynamicObject xBill) {
        DynamicObject yem_changemodel = xBill.getDynamicObject("yem_changemodel");
        if (yem_changemodel != null) {
            yem_changemodel = BusinessDataServiceHelper.loadSingle(yem_changemodel.getPkValue(), yem_changemodel.getDynamicObjectType().getName());
            if (yem_changemodel.getBoolean("yem_backsetattachment") == true) {
                // The source bill is loaded from the same stored id and entity name used by the
                // writeback.
                DynamicObject Sbill = BusinessDataServiceHelper.loadSingle(xBill.getLong("yem_xsourcebillid"), xBill.getString("yem_sourcebillentity"));
                xBill = BusinessDataServiceHelper.loadSingle(xBill.getPkValue(), xBill.getDynamicObjectType().getName());
                uploadAttachmentPanel(xBill, Sbill);
            }
        }
    }


    /**
     * Copies the attachments of "from" onto "to". It adds panel entry rows to "to" and creates
     * attachment records for file names that "to" does not already have.
     */
    public static void uploadAttachmentPanel(DynamicObject from, DynamicObject to) {
        DynamicObjectCollection yem_attachmentpanelentityColfrom = from.getDynamicObjectCollection("yem_attachmentinfo_e");
        DynamicObjectCollection yem_attachmentpanelentityColto = to.getDynamicObjectCollection("yem_attachmentinfo_e");
        // Existing target panel entry rows are kept. Rows added in this call are saved with "to".
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachmentsByExport(from.getDataEntityType().getName(), from.getLong("id"));
        List<Map<String, Object>> toattachments = AttachmentServiceHelper.getAttachmentsByExport(to.getDynamicObjectType().getName(), to.getLong("id"));
        List<String> toname = toattachments.stream().map(x -> {
            return (String) x.get("name");
        }).collect(Collectors.toList());
        for (Map<String, Object> map : attachments) {
            String uid = (String) map.get("uid");
            String fileName = (String) map.get("name");
            // Only attachments with a name not already on the target are copied; the name is the
            // duplicate test, not the uid.
            if (fileName != null&&!toname.contains(fileName)) {
                // A new attachment record reuses the source file's id and metadata but belongs to
                // the target bill, with a generated id and number "upload_" plus that id.
                DynamicObject newAtt = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
                Long id = ORM.create().genLongId("bos_attachment");
                newAtt.set("id",id);
                newAtt.set("fnumber","upload_"+id);
                newAtt.set("FBillType", to.getDataEntityType().getName());
                newAtt.set("FInterID", to.getString("id"));
                newAtt.set("FModifyTime", map.get("lastModified"));
                newAtt.set("fcreatetime", map.get("createdate"));
                newAtt.set("FaliasFileName", fileName);
                newAtt.set("FAttachmentName", fileName);
                newAtt.set("FFileId", map.get("url"));
                newAtt.set("FExtName", map.get("type"));
                newAtt.set("FATTACHMENTSIZE", map.get("size"));
                newAtt.set("fattachmentpanel", map.get("fattachmentpanel"));
                newAtt.set("fdescription", map.get("description"));
                // A panel row is added for every copied attachment, and filled from the source
                // panel row that matches.
                DynamicObject attach = yem_attachmentpanelentityColto.addNew();
                DynamicObject yem_attacheduser = null;
                for (DynamicObject yem_attachmentpanelentityfrom : yem_attachmentpanelentityColfrom
                ) {
                    String yem_attachedid = yem_attachmentpanelentityfrom.getString("yem_attachedid");
                    // A source panel row matches when its attached id is non-empty and equals the
                    // attachment uid, or when its name equals the file name; if several match, the
                    // last one's values remain.
                    if (!yem.base.common.utils.StringUtils.isEmpty(yem_attachedid) && (yem_attachedid.equals(uid) || fileName.equals(yem_attachmentpanelentityfrom.getString("yem_attachmentname")))) {
                        yem_attacheduser =yem_attachmentpanelentityfrom.getDynamicObject("yem_attacheduser");
                        attach.set("yem_attachedid", newAtt.get("fnumber"));
                        attach.set("yem_atturl", yem_attachmentpanelentityfrom.getString("yem_atturl"));
                        attach.set("yem_attachmentname", yem_attachmentpanelentityfrom.getLocaleString("yem_attachmentname"));
                        attach.set("yem_attachmenttype", yem_attachmentpanelentityfrom.getDynamicObject("yem_attachmenttype"));
                        attach.set("yem_uploaddate", yem_attachmentpanelentityfrom.getDate("yem_uploaddate"));
                        attach.set("yem_attacheduser", yem_attachmentpanelentityfrom.getDynamicObject("yem_attacheduser"));
                        attach.set("yem_panel", yem_attachmentpanelentityfrom.getString("yem_panel"));
                        attach.set("yem_docid", yem_attachmentpanelentityfrom.getString("yem_docid"));
                        attach.set("yem_docname", yem_attachmentpanelentityfrom.getString("yem_docname"));
                        attach.set("yem_billno", yem_attachmentpanelentityfrom.getString("yem_billno"));
                        attach.set("yem_billid", yem_attachmentpanelentityfrom.getString("yem_billid"));
                    }
                }
                // The creator comes from the attachment data when present, otherwise from the
                // matched panel row's user name, otherwise an empty string.
                String creatorName = null;
                if(map.get("creator")!=null){
                    creatorName = map.get("creator").toString();
                }else{
                    creatorName = yem_attacheduser!=null?yem_attacheduser.getString("name"):"";
                }
                DynamicObject User = YEM.getCurrentUser(creatorName);
                if(User!=null) {
                    // FCREATEMEN is set only when a user is returned for that name.
                    newAtt.set("FCREATEMEN", User.getString("id"));
                }
                // The attachment record and the target bill are saved on each pass, after the
                // panel entry sequence is renumbered.
                SaveServiceHelper.save(new DynamicObject[]{newAtt});
                Map<String, String> map1 = new HashMap<>();
                map1.put("yem_attachmentinfo_e", "");
                DynamicObjUtils.resetSeq(to, map1);
                SaveServiceHelper.save(new DynamicObject[]{to});
            }
        }
    }
}
