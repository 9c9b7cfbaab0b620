/*
 * Builds change bills from source bills, following change-model records of the yem_changemodel
 * entity, and answers questions about those models. A model's mapping rows pair a source field
 * with a target field. Each row carries a dotted sign whose first segment is "header" or an entry
 * name. generateXBilll walks these rows to fill a new in-memory target bill, while the property
 * getters filter the same rows by their canlog, canwriteback and canenable flags to list header or
 * entry fields. Plugin classes named on the model are called by reflection before and after
 * generation, and further helpers turn stored JSON into filters and validation rules.
 */
package yem.wm.base.com.change.business;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.TreeEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

import yem.wm.base.com.change.common.enums.BizChangeStatusEnum;
import yem.wm.base.com.change.common.enums.BizValidStatusEnum;
import yem.wm.base.com.change.common.enums.EnableStatusEnum;
import yem.wm.base.com.change.common.enums.StatusEnum;
import yem.wm.base.com.change.utils.BillTypeHelper;
import yem.wm.base.com.change.utils.ChangsUtils;

public class ChangeModelHelper {
    /**
     * Shared by the static methods; failures for a single mapping row or entry row in
     * generateXBilll are logged here at warn level and then skipped rather than thrown.
     */
    private static final Log LOGGER = LogFactory.getLog(ChangeModelHelper.class);

    /**
     * Reports whether at least one enabled change model names the given entity as its source bill.
     * It returns false both when ChangsUtils.isNull rejects the cached result map and when that
     * map is empty.
     */
    public static boolean getChangeModel4SrcBill(String srcBillEntiyId) {
        QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1, qf2});
        if (!ChangsUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList(map.values());
            return list.size() > 0 ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Same check as getChangeModel4SrcBill, but matched on the target (xbill) entity instead of
     * the source entity.
     */
    public static boolean getChangeModel4XBill(String xBillEntiyId) {
        QFilter qf1 = new QFilter("xbill", "=", xBillEntiyId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1, qf2});
        if (!ChangsUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList(map.values());
            return list.size() > 0 ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Unlike getChangeModel4SrcBill, the enable status is not filtered, so disabled models also
     * count. Example: a single disabled model for the entity gives true here and false in the "4"
     * variant.
     */
    public static boolean getChangeModel5SrcBill(String srcBillEntiyId) {
        QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1});
        if (!ChangsUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList(map.values());
            return list.size() > 0 ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Target-entity counterpart of getChangeModel5SrcBill: any model whose xbill equals the id
     * counts, enabled or not.
     */
    public static boolean getChangeModel5XBill(String xBillEntiyId) {
        QFilter qf1 = new QFilter("xbill", "=", xBillEntiyId);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1});
        if (!ChangsUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList(map.values());
            return list.size() > 0 ? true : false;
        } else {
            return false;
        }
    }

    /**
     * Returns the enabled models for the source entity as a new list, which may be empty. It
     * returns null only when ChangsUtils.isNull rejects the cached map, so callers must handle
     * both null and an empty list.
     */
    public static ArrayList<DynamicObject> getChangeModelListSrcBill(String srcBillEntiyId) {
        QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1, qf2});
        if (!ChangsUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList(map.values());
            return list;
        } else {
            return null;
        }
    }

    /**
     * Target-entity counterpart of getChangeModelListSrcBill, with the same null-versus-empty
     * behaviour.
     */
    public static ArrayList<DynamicObject> getChangeModelListXBill(String xBillEntiyId) {
        QFilter qf1 = new QFilter("xbill", "=", xBillEntiyId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1, qf2});
        if (!ChangsUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList(map.values());
            return list;
        } else {
            return null;
        }
    }

    public static DynamicObject getChangeModel(String ChangeModelid) {
        // The id arrives as text and is parsed with Long.valueOf, so a non-numeric string throws
        // NumberFormatException before any query runs.
        QFilter qf1 = new QFilter("id", "=", Long.valueOf(ChangeModelid));
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_changemodel", new QFilter[]{qf1});
        if (!ChangsUtils.isNull(map)) {
            ArrayList<DynamicObject> list = new ArrayList(map.values());
            // Filtering on the primary key yields at most one record, which is taken as the first
            // value of the map.
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Builds, without saving, a new target bill for one source bill. It loads the source by entity
     * name and id, runs the beforeSrcBillChange plugins, and creates an empty object of the
     * model's xbill entity. It applies every mapping row in order, then sets bill type, numbering,
     * status and audit fields, and runs the afterSrcBillChange plugins. It returns null for a null
     * model, for a source that ChangsUtils.isNull rejects, or for a model without xbill; in that
     * last case the before-plugins have already run. A plugin failure aborts with KDBizException.
     */
    public static DynamicObject generateXBilll(String srcBillEntiy, long srcBillId, DynamicObject changeModel) {
        if (changeModel == null) {
            return null;
        } else {
            // Maps entry names to the field on target rows that stores the source row's id; the
            // loops below use it to link each target row back to its source row.
            Map<String, Map<String, String>> entryAndOp = getXBillEntryAndOp(changeModel);
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcBillId, srcBillEntiy);
            // Source metadata, cast to BillEntityType further down to find the bill-type field, so
            // the source entity is expected to be a bill.
            MainEntityType srcBillDt = MetadataServiceHelper.getDataEntityType(srcBillEntiy);
            if (ChangsUtils.isNull(srcBill)) {
                return null;
            } else {
                // Runs before the xbill check below, so plugins see every call that loaded a
                // source bill, including ones that later return null.
                excutePluginMethod(changeModel, "beforeSrcBillChange", srcBill);
                String xbilldtstr = "";
                // The primary key of the xbill reference is read as a String and used as the
                // identifier to fetch the target entity's metadata.
                if (changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
                    xbilldtstr = (String)changeModel.getDynamicObject("xbill").getPkValue();
                    MainEntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
                    // Both lists hold every entry and sub entry at any depth, so a sign can name a
                    // nested entry directly.
                    List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                    IDataEntityType srcBillEntityType = srcBill.getDataEntityType();
                    List<EntityType> srcBillentryEntitys = getChildEntities(srcBillEntityType);
                    // Starts from an empty object of the target type. Entry rows are only added by
                    // the mapping loop, so a target entry stays empty unless some mapping row
                    // reaches it.
                    DynamicObject xBill = new DynamicObject(xBillDt);
                    DynamicObjectCollection mapplingEntitys = changeModel.getDynamicObjectCollection("mappingentity");
                    String headersign = "header";
                    // Mapping rows are handled one at a time. The first row that reaches an entry
                    // creates its target rows, and later rows for the same entry only fill fields
                    // in those rows.
                    Iterator mappingIterator = mapplingEntitys.iterator();

                    while(mappingIterator.hasNext()) {
                        DynamicObject mapplingEntity = (DynamicObject)mappingIterator.next();
                        // Any exception for one mapping row is caught by the outer handler and
                        // logged, so a bad row loses only its own field and the loop continues.
                        try {
                            String targetfieldsign = mapplingEntity.getString("targetfieldsign");
                            String sourcefieldsign = mapplingEntity.getString("sourcefieldsign");
                            // Rows whose source sign ChangsUtils.isNull rejects are skipped. The
                            // target sign is not checked, so a null target sign throws here and
                            // lands in the outer handler.
                            if (!ChangsUtils.isNull(sourcefieldsign)) {
                                // Signs are dot separated with the container first. Example:
                                // "entry.qty" splits into ["entry", "qty"], while "header.billno"
                                // sends the row to the header branch.
                                String[] targetItems = targetfieldsign.split("\\.");
                                String[] sourceItems = sourcefieldsign.split("\\.");
                                // Header values are read by the sourcefield name from the top
                                // level of the source bill and written to targetfield; the sign
                                // only chooses the branch.
                                if (headersign.equals(targetItems[0])) {
                                    SetPropertyValue(xBill, mapplingEntity.getString("targetfield"), srcBill.get(mapplingEntity.getString("sourcefield")));
                                } else if (targetItems.length >= 2 && sourceItems.length >= 2) {
                                    EntityType xBillEntryType = getChildEntitiesByName(xBillentryEntitys, targetItems[0]);

                                    EntityType srcBillEntryType = getChildEntitiesByName(srcBillentryEntitys, sourceItems[0]);
                                    // If either entry name is not found among its entity's child
                                    // entities, the row does nothing.
                                    if (xBillEntryType != null && srcBillEntryType != null) {
                                        String entryTypeName = xBillEntryType.getName();
                                        String entrysrcid = null;
                                        // entrysrcid stays null when the entry has no change-entry
                                        // info. In that case no source id is stored and rows pair
                                        // by position only.
                                        if (entryAndOp.get(entryTypeName) != null) {
                                            entrysrcid = entryAndOp.get(xBillEntryType.getName()).get("srcid");
                                        }

                                        int i;
                                        Iterator entryIterator;
                                        DynamicObject xBillEntry;
                                        // The branch is chosen by exact class equality, not
                                        // instanceof, so each branch matches only that concrete
                                        // metadata class.
                                        if (xBillEntryType.getClass() == EntryType.class) {
                                            DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xBillEntryType.getName());
                                            DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(srcBillEntryType.getName());
                                            // Target rows are created only while the target entry
                                            // is still empty. This runs once per entry, however
                                            // many mapping rows aim at it, and adds one target row
                                            // per source row in source order.
                                            if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
                                                entryIterator = srcBillEntrys.iterator();

                                                while(entryIterator.hasNext()) {
                                                    DynamicObject billEntry = (DynamicObject)entryIterator.next();
                                                    xBillEntry = xBillEntrys.addNew();
                                                    if (entryAndOp.get(entryTypeName) != null) {
                                                        try {
                                                            // Storing the source row's primary key lets later
                                                            // mapping rows find the right target row through the
                                                            // scan below.
                                                            xBillEntry.set(entrysrcid, billEntry.getPkValue());
                                                        } catch (KDException e) {
                                                            LOGGER.warn(e);
                                                        }
                                                    }
                                                }
                                            }

                                            // Rows are first paired by index i; this holds because
                                            // the target rows were created in the same order and
                                            // number as the source rows.
                                            for (i = 0; i < srcBillEntrys.size(); ++i) {
                                                DynamicObject srcBillEntry = srcBillEntrys.get(i);
                                                xBillEntry = xBillEntrys.get(i);
                                                // match the target row by its source entry id when one is configured
                                                if (entryAndOp.get(entryTypeName) != null) {
                                                    // The scan runs to the end, so if several target
                                                    // rows carry the same source id, the last one wins.
                                                    // With no match, the index pairing stands.
                                                    entryIterator = xBillEntrys.iterator();

                                                    while (entryIterator.hasNext()) {
                                                        DynamicObject xBillEntryNet = (DynamicObject) entryIterator.next();

                                                        // The stored id is read back with getLong, so equals
                                                        // matches only when the source primary key is itself
                                                        // a Long; example: a Long key 1001 matches a stored
                                                        // 1001.
                                                        if (srcBillEntry.getPkValue().equals(xBillEntryNet.getLong(entrysrcid))) {
                                                            xBillEntry = xBillEntryNet;
                                                        }
                                                    }
                                                }

                                                try {
                                                    // A mapping whose targetfield is the source-id field
                                                    // is skipped, which keeps the link written when the
                                                    // rows were created. Example: with entrysrcid
                                                    // "billentrysrcid", a row targeting "billentrysrcid"
                                                    // copies nothing.
                                                    if (!ChangsUtils.isNull(mapplingEntity.getString("targetfield").equals(entrysrcid)) && !mapplingEntity.getString("targetfield").equals(entrysrcid)) {
                                                        SetPropertyValue(xBillEntry, mapplingEntity.getString("targetfield"), srcBillEntry.get(mapplingEntity.getString("sourcefield")));
                                                    }
                                                } catch (Exception e) {
                                                    LOGGER.warn(e);
                                                }
                                            }
                                        } else if (xBillEntryType.getClass() == TreeEntryType.class) {
                                            DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(xBillEntryType.getName());
                                            DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(srcBillEntryType.getName());
                                            // Same create-once rule as for flat entries: rows are
                                            // made only while the target tree is still empty.
                                            if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
                                                for (i = 0; i < srcBillEntrys.size(); ++i) {
                                                    // Every new row gets its primary key from
                                                    // ORM.create() at once, before any parent link is
                                                    // set, so the ids exist for the pid lookup below.
                                                    ORM.create().setPrimaryKey(xBillEntrys.addNew());
                                                }

                                                for (i = 0; i < srcBillEntrys.size(); ++i) {
                                                    xBillEntry = xBillEntrys.get(i);

                                                    try {
                                                        // seq is copied so the target tree keeps the source
                                                        // order.
                                                        xBillEntry.set("seq", srcBillEntrys.get(i).get("seq"));
                                                        if (entryAndOp.get(entryTypeName) != null) {
                                                            xBillEntry.set(entrysrcid, srcBillEntrys.get(i).getPkValue());
                                                        }

                                                        // map the source parent id onto the id of the matching new row
                                                        long xEntrypid = 0L;
                                                        // A source pid of 0 leaves the target row's pid
                                                        // untouched.
                                                        long srcEntrypid = srcBillEntrys.get(i).getLong("pid");
                                                        if (srcEntrypid != 0L) {
                                                            // A parent that comes later in the list still
                                                            // resolves here, because every target row is
                                                            // created and given its id before any parent link
                                                            // is set.
                                                            for (int j = 0; j < srcBillEntrys.size(); ++j) {
                                                                // A parent's position j in the source list is also
                                                                // its position in the target list, since rows were
                                                                // created one for one. Example: a source row whose
                                                                // pid equals the id of source row 0 gets the id of
                                                                // target row 0 as its pid.
                                                                long srcEntryid = srcBillEntrys.get(j).getLong("id");
                                                                if (srcEntryid == srcEntrypid) {
                                                                    xEntrypid = xBillEntrys.get(j).getLong("id");
                                                                }
                                                            }

                                                            // If no source row has that id, xEntrypid stays 0
                                                            // and the row is written with pid 0.
                                                            xBillEntry.set("pid", xEntrypid);
                                                        }
                                                    } catch (KDException e) {
                                                        LOGGER.warn(e);
                                                    }
                                                }
                                            }

                                            // Field copy for tree rows uses the same index pairing
                                            // and source-id matching as for flat entries.
                                            for (i = 0; i < srcBillEntrys.size(); ++i) {
                                                DynamicObject srcBillEntry = srcBillEntrys.get(i);
                                                xBillEntry = xBillEntrys.get(i);
                                                if (entryAndOp.get(entryTypeName) != null) {
                                                    entryIterator = xBillEntrys.iterator();

                                                    while (entryIterator.hasNext()) {
                                                        DynamicObject xBillEntryNet = (DynamicObject) entryIterator.next();
                                                        if (srcBillEntry.getPkValue().equals(xBillEntryNet.getLong(entrysrcid))) {
                                                            xBillEntry = xBillEntryNet;
                                                        }
                                                    }
                                                }

                                                try {
                                                    if (!ChangsUtils.isNull(mapplingEntity.getString("targetfield").equals(entrysrcid)) && !mapplingEntity.getString("targetfield").equals(entrysrcid)) {
                                                        SetPropertyValue(xBillEntry, mapplingEntity.getString("targetfield"), srcBillEntry.get(mapplingEntity.getString("sourcefield")));
                                                    }
                                                } catch (Exception e) {
                                                    LOGGER.warn(e);
                                                }
                                            }
                                        } else if (xBillEntryType.getClass() == SubEntryType.class) {
                                            // For a sub entry, the parent collection on both bills
                                            // is looked up by the name of the source's parent
                                            // entry, so the target must have a parent entry of the
                                            // same name.
                                            DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(((EntryType) srcBillEntryType.getParent()).getName());
                                            DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(((EntryType) srcBillEntryType.getParent()).getName());
                                            // One parent row is created per source parent row,
                                            // only while the target parent entry is empty. The
                                            // parent's source-id field comes from the parent
                                            // entry's own change-entry info.
                                            if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
                                                String parentEntryName = ((EntryType) srcBillEntryType.getParent()).getName();
                                                for (DynamicObject parentSrcEntry : srcBillEntrys) {
                                                    DynamicObject parentXEntry = xBillEntrys.addNew();
                                                    if (entryAndOp.get(parentEntryName) != null) {
                                                        try {
                                                            parentXEntry.set(entryAndOp.get(parentEntryName).get("srcid"), parentSrcEntry.getPkValue());
                                                        } catch (KDException e) {
                                                            LOGGER.warn(e);
                                                        }
                                                    }
                                                }
                                            }

                                            // Parent rows pair only by index; the source-id scan
                                            // is applied only to the sub rows below.
                                            for (i = 0; i < srcBillEntrys.size(); ++i) {
                                                DynamicObject srcBillEntry = srcBillEntrys.get(i);
                                                xBillEntry = xBillEntrys.get(i);
                                                DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(srcBillEntryType.getName());
                                                DynamicObjectCollection subXBillEntrys = xBillEntry.getDynamicObjectCollection(xBillEntryType.getName());
                                                // Sub rows of each parent are created once, with seq
                                                // and the source id copied, in the same way as flat
                                                // rows.
                                                if (subSrcBillEntrys.size() > 0 && subXBillEntrys.size() == 0) {
                                                    Iterator subEntryIterator = subSrcBillEntrys.iterator();

                                                    while (subEntryIterator.hasNext()) {
                                                        DynamicObject billEntry = (DynamicObject) subEntryIterator.next();
                                                        DynamicObject subXBillEntry = subXBillEntrys.addNew();

                                                        try {
                                                            subXBillEntry.set("seq", billEntry.get("seq"));
                                                            if (entryAndOp.get(entryTypeName) != null) {
                                                                subXBillEntry.set(entrysrcid, billEntry.getPkValue());
                                                            }
                                                        } catch (Exception e) {
                                                            LOGGER.warn(e);
                                                        }
                                                    }
                                                }

                                                // Each source sub row is matched only among the
                                                // target sub rows of the same parent, never across
                                                // parents.
                                                for (int j = 0; j < subSrcBillEntrys.size(); ++j) {
                                                    DynamicObject subSrcBillEntry = subSrcBillEntrys.get(j);
                                                    DynamicObject subXBillEntry = subXBillEntrys.get(j);
                                                    if (entryAndOp.get(entryTypeName) != null) {
                                                        Iterator subXEntryIterator = subXBillEntrys.iterator();
                                                        while (subXEntryIterator.hasNext()) {
                                                            DynamicObject subXBillEntryNet = (DynamicObject) subXEntryIterator.next();
                                                            if (subSrcBillEntry.getPkValue().equals(subXBillEntryNet.getLong(entrysrcid))) {
                                                                subXBillEntry = subXBillEntryNet;
                                                            }
                                                        }
                                                    }

                                                    try {
                                                        if (!ChangsUtils.isNull(mapplingEntity.getString("targetfield").equals(entrysrcid)) && !mapplingEntity.getString("targetfield").equals(entrysrcid)) {
                                                            SetPropertyValue(subXBillEntry, mapplingEntity.getString("targetfield"), subSrcBillEntry.get(mapplingEntity.getString("sourcefield")));
                                                        }
                                                    } catch (Exception e) {
                                                        LOGGER.warn(e);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            // Catches failures outside the inner handlers, such as a missing sign,
                            // and moves on to the next mapping row.
                            LOGGER.warn(ex);
                        }
                    }

                    // Name of the source bill's bill-type field. The same name is written on the
                    // target, so both entities are expected to have it.
                    String billtype = ((BillEntityType) srcBillDt).getBillType();
                    Long xBillTypeID;
                    if (srcBill.containsProperty(billtype)) {
                        DynamicObject srcBillTypeDO = srcBill.getDynamicObject(billtype);
                        // An empty source bill type is passed as 0, for which
                        // getXBillTypeIDFromChangeModel returns 0.
                        xBillTypeID = getXBillTypeIDFromChangeModel(changeModel, srcBillTypeDO != null ? (Long) srcBillTypeDO.getPkValue() : 0L);
                        // When no target type is mapped (0), the default bill type that
                        // BillTypeHelper gives for the target entity is used.
                        if (xBillTypeID <= 0L) {
                            xBill.set(billtype, BillTypeHelper.getBillTypeByEntity(xBill.getDataEntityType().getName()));
                        } else {
                            xBill.set(billtype, xBillTypeID);
                        }
                    }

                    // The current user is loaded once and set as changer, creator and modifier.
                    DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
                    // The change number joins the source number with version parts. Example:
                    // billno "B001", yem_version 2 and yem_subversion 3 give "B001_2_3" when
                    // isnotupdateversion is set, and "B001_2" otherwise.
                    if (changeModel.getBoolean("isnotupdateversion")) {
                        xBill.set("yem_changebillno", srcBill.get("billno") + "_" + srcBill.get("yem_version") + "_" + srcBill.get("yem_subversion"));
                    } else {
                        xBill.set("yem_changebillno", srcBill.get("billno") + "_" + srcBill.get("yem_version"));
                    }
                    // The new bill starts in saved status, not yet effective, with activation data
                    // cleared and in changing state; billno is copied, so the change bill shares
                    // the source number.
                    xBill.set("billstatus", StatusEnum.SAVE.getValue());
                    xBill.set("billno", srcBill.get("billno"));
                    xBill.set("yem_changebizdate", new Date(System.currentTimeMillis()));
                    // The source id and entity name are stored on the change bill so it points
                    // back to its source.
                    xBill.set("yem_xsourcebillid", srcBill.getPkValue());
                    xBill.set("yem_sourcebillentity", srcBill.getDataEntityType().getName());
                    xBill.set("yem_activestatus", BizValidStatusEnum.UNVALID.getValue());
                    xBill.set("yem_active", null);
                    xBill.set("yem_activedate", null);
                    xBill.set("yem_changer", currentUserDO);
                    xBill.set("yem_changedate", new Date(System.currentTimeMillis()));
                    xBill.set("yem_changstate", BizChangeStatusEnum.CHANGING.getValue());
                    xBill.set("creator", currentUserDO);
                    xBill.set("createtime", new Date(System.currentTimeMillis()));
                    xBill.set("modifier", currentUserDO);
                    xBill.set("modifytime", new Date(System.currentTimeMillis()));
                    // Runs after all fields are set; a failing plugin throws, and the built bill
                    // is then not returned.
                    excutePluginMethod(changeModel, "afterSrcBillChange", srcBill);
                    return xBill;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Batch form. Each source is reloaded by entity name and primary key through the single-bill
     * method, so field values of the passed objects are not read, and the keys must be Long.
     * Sources that yield null are dropped, and a batch where every result is null returns null
     * rather than an empty array.
     */
    public static DynamicObject[] generateXBilll(DynamicObject[] srcBills, DynamicObject changeModel) {
        List<DynamicObject> xBills = new ArrayList();

        for (DynamicObject srcBill : srcBills) {
            DynamicObject xBill = generateXBilll(srcBill.getDataEntityType().getName(), (Long)srcBill.getPkValue(), changeModel);
            if (!ChangsUtils.isNull(xBill)) {
                xBills.add(xBill);
            }
        }

        return xBills.size() == 0 ? null : xBills.toArray(new DynamicObject[xBills.size()]);
    }

    /**
     * Lists the plain field names of the entry named entryName, whether it is a top-level entry of
     * dt or a sub entry one level below some top-level entry. Collections nested inside it are
     * left out, and deeper levels are not searched. The properties must be a
     * DynamicPropertyCollection for the cast to succeed.
     */
    public static String[] getProperty4Entry(IDataEntityType dt, String entryName) {
        DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) dt.getProperties();
        Iterator<IDataEntityProperty> it = dynPropColl.iterator();

        ArrayList<String> arPropName = new ArrayList();
        while (it.hasNext()) {
            IDataEntityProperty dataEntityProp = it.next();
            if (dataEntityProp instanceof EntryProp) {
                if (!dataEntityProp.getName().equals(entryName)) {
                    // look for the entry among the sub entries of this entry
                    DataEntityPropertyCollection entry = ((EntryProp)dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                    Iterator itEntry = entry.iterator();

                    IDataEntityProperty dataEntityPropEntry;
                    while(itEntry.hasNext()) {
                        dataEntityPropEntry = (IDataEntityProperty)itEntry.next();
                        // A match here adds only the sub entry's plain fields; the fields of the
                        // enclosing entry are not added.
                        if (dataEntityPropEntry instanceof EntryProp && dataEntityPropEntry.getName().equals(entryName)) {
                            DataEntityPropertyCollection subEntry = ((EntryProp)dataEntityPropEntry).getDynamicCollectionItemPropertyType().getProperties();
                            Iterator<IDataEntityProperty> itSubEntry = subEntry.iterator();

                            while(itSubEntry.hasNext()) {
                                IDataEntityProperty dataEntityPropSubEntry = itSubEntry.next();
                                if (!(dataEntityPropSubEntry instanceof EntryProp)) {
                                    arPropName.add(dataEntityPropSubEntry.getName());
                                }
                            }
                        }
                    }
                } else {
                    DataEntityPropertyCollection entry = ((EntryProp)dataEntityProp).getDynamicCollectionItemPropertyType().getProperties();
                    Iterator itEntry = entry.iterator();

                    while(itEntry.hasNext()) {
                        IDataEntityProperty dataEntityPropEntry = (IDataEntityProperty)itEntry.next();
                        if (!(dataEntityPropEntry instanceof EntryProp)) {
                            arPropName.add(dataEntityPropEntry.getName());
                        }
                    }
                }
            }
        }

        // Empty when no entry by that name exists at either level.
        return arPropName.toArray(new String[0]);
    }

    /**
     * Header fields flagged canlog. A row counts as a header row when the first dot segment of its
     * targetfieldname display text equals any localized value of the header caption resource, so
     * the test relies on captions rather than on targetfieldsign. Returns null when the model is
     * null or has no mapping rows; otherwise returns an array that may be empty.
     */
    public static String[] getCanLogProperty(DynamicObject changeModel) {
        // Mapping rows come from the cached copy of the model, not from the passed object.
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "yem-yc-changemodel");
            Iterator mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = (DynamicObject)mappingIterator.next();
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canLog = mappingEntity.getBoolean("canlog");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle != null && headTitle.containsValue(targetItems[0]) && canLog) {
                    arPropName.add(targetField);
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Same header test as getCanLogProperty, but it selects rows flagged canwriteback.
     */
    public static String[] getCanWritebackProperty(DynamicObject changeModel) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "yem-yc-changemodel");
            Iterator mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = (DynamicObject)mappingIterator.next();
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                Boolean canLog = mappingEntity.getBoolean("canwriteback");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle != null && headTitle.containsValue(targetItems[0]) && canLog) {
                    arPropName.add(targetField);
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Maps each header target field flagged canwriteback to its source field; a target mapped
     * twice keeps the later source. Returns null when there are no mapping rows.
     */
    public static Map<String, String> getCanWritebackPropertyMap(DynamicObject changeModel) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            Map<String, String> fieldmap = new HashMap();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "yem-yc-changemodel");
            Iterator mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = (DynamicObject)mappingIterator.next();
                String sourcefield = mappingEntity.getString("sourcefield");
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                boolean canLog = mappingEntity.getBoolean("canwriteback");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle.containsValue(targetItems[0]) && canLog) {
                    fieldmap.put(targetField, sourcefield);
                }
            }

            return fieldmap;
        } else {
            return null;
        }
    }

    /**
     * Header fields flagged canenable, each followed by names derived from it, with
     * yem_changereason always appended at the end; returns null when there are no mapping rows.
     */
    public static String[] getEnableProperty(DynamicObject changeModel) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList();
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "yem-yc-changemodel");
            Iterator mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = (DynamicObject)mappingIterator.next();
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                boolean canEnable = mappingEntity.getBoolean("canenable");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle.containsValue(targetItems[0]) && canEnable) {
                    arPropName.add(targetField);
                    // also add the base field name of range fields
                    if (targetField.contains("_startdate") || targetField.contains("_enddate")) {
                        targetField = targetField.replace("_startdate", "");
                        targetField = targetField.replace("_enddate", "");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("Str") || targetField.contains("End")) {
                        targetField = targetField.replace("Str", "");
                        targetField = targetField.replace("End", "");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("datebg") || targetField.contains("dateed")) {
                        targetField = targetField.replace("datebg", "date");
                        targetField = targetField.replace("dateed", "date");
                        arPropName.add(targetField);
                    }
                    // This step matches "_s" or "_e" anywhere in the name. Example: "yem_amount_s"
                    // adds "yem_amount".
                    if (targetField.contains("_s") || targetField.contains("_e")) {
                        targetField = targetField.replace("_s", "");
                        targetField = targetField.replace("_e", "");
                        arPropName.add(targetField);
                    }
                }
            }

            // Added even when no row qualifies, so the change reason is always in the enabled list
            // once mapping rows exist.
            arPropName.add("yem_changereason");
            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Header fields not flagged canenable, seeded with yem_changebillno and billno and expanded
     * with the same cumulative renaming as getEnableProperty. yem_changereason is excluded here;
     * getEnableProperty always lists it.
     */
    public static String[] getUnEnableProperty(DynamicObject changeModel) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList();
            arPropName.add("yem_changebillno");
            arPropName.add("billno");
            LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0", "yem-yc-changemodel");
            Iterator mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = (DynamicObject)mappingIterator.next();
                String targetField = mappingEntity.getString("targetfield");
                String targetFieldname = mappingEntity.getString("targetfieldname");
                boolean canEnable = mappingEntity.getBoolean("canenable");
                String[] targetItems = targetFieldname.split("\\.");
                if (headTitle.containsValue(targetItems[0]) && !canEnable && !"yem_changereason".equals(targetField)) {
                    arPropName.add(targetField);
                    if (targetField.contains("_startdate") || targetField.contains("_enddate")) {
                        targetField = targetField.replace("_startdate", "");
                        targetField = targetField.replace("_enddate", "");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("Str") || targetField.contains("End")) {
                        targetField = targetField.replace("Str", "");
                        targetField = targetField.replace("End", "");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("datebg") || targetField.contains("dateed")) {
                        targetField = targetField.replace("datebg", "date");
                        targetField = targetField.replace("dateed", "date");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("_s") || targetField.contains("_e")) {
                        targetField = targetField.replace("_s", "");
                        targetField = targetField.replace("_e", "");
                        arPropName.add(targetField);
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Entry-level form of getCanLogProperty. A row qualifies when the first segment of its
     * targetfieldsign names an entry of xBillDt at any depth, the sign has a field part, that
     * segment is not "header", the entry name equals entryEntity ignoring case, and canlog is set.
     * The entry list is rebuilt for each mapping row.
     */
    public static String[] getCanLogProperty(IDataEntityType xBillDt, DynamicObject changeModel, String entryEntity) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList();
            String headersign = "header";
            Iterator<DynamicObject> mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = mappingIterator.next();
                String targetField = mappingEntity.getString("targetfield");
                String targetfieldsign = mappingEntity.getString("targetfieldsign");
                boolean canLog = mappingEntity.getBoolean("canlog");
                String[] targetItems = targetfieldsign.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByName(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && targetItems.length >= 2 && !headersign.equals(targetItems[0])
                        && entryEntity.equalsIgnoreCase(xBillEntryType.getName()) && canLog) {
                    arPropName.add(targetField);
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Same test as the entry-level getCanLogProperty, but it selects canwriteback rows.
     */
    public static String[] getCanWritebackProperty(IDataEntityType xBillDt, DynamicObject changeModel, String entryEntity) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList();
            String headersign = "header";
            Iterator<DynamicObject> mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = mappingIterator.next();
                String targetField = mappingEntity.getString("targetfield");
                String targetfieldsign = mappingEntity.getString("targetfieldsign");
                boolean canLog = mappingEntity.getBoolean("canwriteback");
                String[] targetItems = targetfieldsign.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByName(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && targetItems.length >= 2 && !headersign.equals(targetItems[0])
                        && entryEntity.equalsIgnoreCase(xBillEntryType.getName()) && canLog) {
                    arPropName.add(targetField);
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Entry-level map from target to source field for canwriteback rows. Unlike the header form,
     * it returns an empty map, never null, when the model has no mapping rows.
     */
    public static Map<String, String> getCanWritebackPropertyMap(IDataEntityType xBillDt, DynamicObject changeModel, String entryEntity) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        Map<String, String> fieldmap = new HashMap();
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            String headersign = "header";
            Iterator<DynamicObject> mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = mappingIterator.next();
                String sourcefield = mappingEntity.getString("sourcefield");
                String targetField = mappingEntity.getString("targetfield");
                String targetfieldsign = mappingEntity.getString("targetfieldsign");
                boolean canEnable = mappingEntity.getBoolean("canwriteback");
                String[] targetItems = targetfieldsign.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByName(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && targetItems.length >= 2 && !headersign.equals(targetItems[0])
                        && entryEntity.equalsIgnoreCase(xBillEntryType.getName()) && canEnable) {
                    fieldmap.put(targetField, sourcefield);
                }
            }
        }
        return fieldmap;
    }

    /**
     * Entry-level counterpart of getEnableProperty with the same cumulative renaming, but
     * yem_changereason is not appended.
     */
    public static String[] getEnableProperty(IDataEntityType xBillDt, DynamicObject changeModel, String entryEntity) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList();
            String headersign = "header";
            Iterator<DynamicObject> mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = mappingIterator.next();
                String targetField = mappingEntity.getString("targetfield");
                String targetfieldsign = mappingEntity.getString("targetfieldsign");
                boolean canEnable = mappingEntity.getBoolean("canenable");
                String[] targetItems = targetfieldsign.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByName(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && targetItems.length >= 2 && !headersign.equals(targetItems[0])
                        && entryEntity.equalsIgnoreCase(xBillEntryType.getName()) && canEnable) {
                    arPropName.add(targetField);
                    if (targetField.contains("_startdate") || targetField.contains("_enddate")) {
                        targetField = targetField.replace("_startdate", "");
                        targetField = targetField.replace("_enddate", "");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("Str") || targetField.contains("End")) {
                        targetField = targetField.replace("Str", "");
                        targetField = targetField.replace("End", "");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("datebg") || targetField.contains("dateed")) {
                        targetField = targetField.replace("datebg", "date");
                        targetField = targetField.replace("dateed", "date");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("_s") || targetField.contains("_e")) {
                        targetField = targetField.replace("_s", "");
                        targetField = targetField.replace("_e", "");
                        arPropName.add(targetField);
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Entry-level counterpart of getUnEnableProperty; it adds no seed fields and does not exclude
     * yem_changereason.
     */
    public static String[] getUnEnableProperty(IDataEntityType xBillDt, DynamicObject changeModel, String entryEntity) {
        DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(changeModel);
        if (mappingEntitys != null && mappingEntitys.size() >= 1) {
            ArrayList<String> arPropName = new ArrayList();
            String headersign = "header";
            Iterator<DynamicObject> mappingIterator = mappingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mappingEntity = mappingIterator.next();
                String targetField = mappingEntity.getString("targetfield");
                String targetfieldsign = mappingEntity.getString("targetfieldsign");
                Boolean canEnable = mappingEntity.getBoolean("canenable");
                String[] targetItems = targetfieldsign.split("\\.");
                List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
                EntityType xBillEntryType = getChildEntitiesByName(xBillentryEntitys, targetItems[0]);
                if (xBillEntryType != null && targetItems.length >= 2 && !headersign.equals(targetItems[0])
                        && entryEntity.equalsIgnoreCase(xBillEntryType.getName()) && !canEnable) {
                    arPropName.add(targetField);
                    if (targetField.contains("_startdate") || targetField.contains("_enddate")) {
                        targetField = targetField.replace("_startdate", "");
                        targetField = targetField.replace("_enddate", "");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("Str") || targetField.contains("End")) {
                        targetField = targetField.replace("Str", "");
                        targetField = targetField.replace("End", "");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("datebg") || targetField.contains("dateed")) {
                        targetField = targetField.replace("datebg", "date");
                        targetField = targetField.replace("dateed", "date");
                        arPropName.add(targetField);
                    }
                    if (targetField.contains("_s") || targetField.contains("_e")) {
                        targetField = targetField.replace("_s", "");
                        targetField = targetField.replace("_e", "");
                        arPropName.add(targetField);
                    }
                }
            }

            return arPropName.toArray(new String[0]);
        } else {
            return null;
        }
    }

    /**
     * Collects, depth first, every collection property whose item type is an entity, each followed
     * by its own child entities. Example: a bill with entry "entry" holding sub entry "subentry"
     * gives [entry, subentry].
     */
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        List<EntityType> childEntities = new ArrayList();
        Iterator propertyIterator = entityType.getProperties().iterator();

        while(propertyIterator.hasNext()) {
            IDataEntityProperty property = (IDataEntityProperty)propertyIterator.next();
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty)property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType)collProp.getItemType();
                    childEntities.add(childEntity);
                    childEntities.addAll(getChildEntities(childEntity));
                }
            }
        }

        return childEntities;
    }

    /**
     * Returns the first entity in list order whose display name has alias among its localized
     * values; a null alias or no match gives null.
     */
    public static EntityType getChildEntitiesByAlias(List<EntityType> childEntities, String alias) {
        Iterator entityIterator = childEntities.iterator();

        EntityType childEntity;
        LocaleString childEntityDisName;
        do {
            if (!entityIterator.hasNext()) {
                return null;
            }

            childEntity = (EntityType)entityIterator.next();
            childEntityDisName = childEntity.getDisplayName();
        } while(alias == null || childEntityDisName == null || !childEntityDisName.containsValue(alias));

        return childEntity;
    }

    /**
     * Returns the first entity whose name equals name exactly, case sensitive, or null if there is
     * none.
     */
    public static EntityType getChildEntitiesByName(List<EntityType> childEntities, String name) {
        Iterator entityIterator = childEntities.iterator();

        EntityType childEntity;
        String childEntityName;
        do {
            if (!entityIterator.hasNext()) {
                return null;
            }

            childEntity = (EntityType)entityIterator.next();
            childEntityName = childEntity.getName();
        } while(childEntityName == null || !childEntityName.equals(name));

        return childEntity;
    }

    /**
     * Class names from enabled plugin rows, read from the cached copy of the model. It returns
     * null for a null model, for missing rows, or when no enabled row has a class name, so it
     * never returns an empty array.
     */
    public static String[] getChangeService(DynamicObject changeModel) {
        if (ChangsUtils.isNull(changeModel)) {
            return null;
        } else {
            changeModel = BusinessDataServiceHelper.loadSingleFromCache(changeModel.getPkValue(), changeModel.getDynamicObjectType().getName());
            DynamicObjectCollection plugins = changeModel.getDynamicObjectCollection("pluginentity");
            if (ChangsUtils.isNull(plugins)) {
                return null;
            } else {
                ArrayList<String> res = new ArrayList();
                Iterator pluginIterator = plugins.iterator();

                while(pluginIterator.hasNext()) {
                    DynamicObject plugin = (DynamicObject)pluginIterator.next();
                    boolean pluginenable = plugin.getBoolean("pluginenable");
                    String classname = plugin.getString("classname");
                    if (pluginenable && !ChangsUtils.isNull(classname)) {
                        res.add(classname);
                    }
                }

                if (res.size() == 0) {
                    return null;
                } else {
                    return res.toArray(new String[res.size()]);
                }
            }
        }
    }

    /**
     * Union of getEnableProperty and getCanWritebackProperty for header fields, enabled ones
     * first. A name found in both lists appears twice, and an empty union gives null.
     */
    public static String[] getAllWritebackProperty(DynamicObject changeModel) {
        String[] enablePropertys = getEnableProperty(changeModel);
        String[] canwritebackPropertys = getCanWritebackProperty(changeModel);
        ArrayList<String> allwritebackPropertys = new ArrayList();
        if (enablePropertys != null && enablePropertys.length > 0) {
            Collections.addAll(allwritebackPropertys, enablePropertys);
        }

        if (canwritebackPropertys != null && canwritebackPropertys.length > 0) {
            Collections.addAll(allwritebackPropertys, canwritebackPropertys);
        }

        return allwritebackPropertys.size() > 0 ? allwritebackPropertys.toArray(new String[0]) : null;
    }

    /**
     * Entry-level union of the same two lists for entryEntity; it is not de-duplicated and is null
     * when empty.
     */
    public static String[] getAllWritebackProperty(IDataEntityType xBillDt, DynamicObject changeModel, String entryEntity) {
        String[] enablePropertys = getEnableProperty(xBillDt, changeModel, entryEntity);
        String[] canwritebackPropertys = getCanWritebackProperty(xBillDt, changeModel, entryEntity);
        ArrayList<String> allwritebackPropertys = new ArrayList();
        if (enablePropertys != null && enablePropertys.length > 0) {
            Collections.addAll(allwritebackPropertys, enablePropertys);
        }

        if (canwritebackPropertys != null && canwritebackPropertys.length > 0) {
            Collections.addAll(allwritebackPropertys, canwritebackPropertys);
        }

        return allwritebackPropertys.size() > 0 ? allwritebackPropertys.toArray(new String[0]) : null;
    }

    /**
     * Reads the model's change-entry info rows into a map from entry name to an {entity, srcid}
     * pair, where srcid names the target-row field that holds the source row's id. A repeated
     * entry name keeps its last row.
     */
    public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
        Map<String, Map<String, String>> result = new HashMap();
        if (changeModel != null) {
            DynamicObjectCollection changeentryinfoCol = changeModel.getDynamicObjectCollection("changeentryinfo");
            Iterator entryInfoIterator = changeentryinfoCol.iterator();

            while(entryInfoIterator.hasNext()) {
                DynamicObject changeentryinfo = (DynamicObject)entryInfoIterator.next();
                Map<String, String> value = new HashMap();
                value.put("entity", changeentryinfo.getString("entrysign"));
                value.put("srcid", changeentryinfo.getString("billentrysrcid"));
                result.put(value.get("entity"), value);
            }
        }

        // fall back to the default entry and source id field
        if (result.size() == 0) {
            Map<String, String> value = new HashMap();
            value.put("entity", "entry");
            value.put("srcid", "billentrysrcid");
            result.put(value.get("entity"), value);
        }

        return result;
    }

    /**
     * Reads per-entry settings from the model's customparameter JSON: a list of objects, each with
     * a name and a val that holds a further JSON object. Only names that match a child entity of
     * the target bill, ignoring case, are kept, keyed by the name as written in the parameter. A
     * val that fails to parse is skipped without logging; a failed outer parse is logged and gives
     * null, as does an empty parameter.
     */
    public static Map<String, Map<String, String>> getXBillEntryAndOpFromCustpama(DynamicObject changeModel) {
        String customparameter = changeModel.getString("customparameter");
        if (customparameter != null && !customparameter.isEmpty()) {
            String xbilldtstr = "";
            if (changeModel.getDynamicObject("xbill") != null && changeModel.getDynamicObject("xbill").getPkValue() != null) {
                xbilldtstr = (String)changeModel.getDynamicObject("xbill").getPkValue();
            }

            EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
            List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
            List<Map<String, String>> customparameters = new ArrayList(16);

            try {
                // The JSON is parsed as a raw list of maps, using the class of the empty ArrayList
                // as the target type.
                customparameters = (List)SerializationUtils.fromJsonString(customparameter, customparameters.getClass());
                Map<String, Map<String, String>> result = new HashMap();

                for (Map<String, String> stringStringMap : customparameters) {
                    Map<String, String> map = stringStringMap;
                    Iterator entityIterator = xBillentryEntitys.iterator();

                    while (entityIterator.hasNext()) {
                        EntityType xBillentryEntity = (EntityType) entityIterator.next();
                        if (xBillentryEntity.getName().equalsIgnoreCase(map.get("name"))) {
                            try {
                                Map<String, String> propertymapping = SerializationUtils.fromJsonString(map.get("val"), Map.class);
                                result.put(map.get("name"), propertymapping);
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                return result;
            } catch (Exception ex) {
                LOGGER.error(ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Runs methodName on each configured plugin in row order. For each one it loads the class by
     * name, finds a public method taking one DynamicObject, creates a fresh instance with the
     * no-argument constructor and invokes the method, so no state carries over between calls. Any
     * failure stops the loop and throws KDBizException with the cause's message; this includes a
     * class that lacks the method. The plugin's own error text therefore reaches the caller, and
     * later plugins do not run.
     */
    public static void excutePluginMethod(DynamicObject changeModel, String methodName, DynamicObject arg) {
        String[] plugins = getChangeService(changeModel);
        if (plugins != null && plugins.length != 0) {
            int count = plugins.length;
            int index = 0;

            while(index < count) {
                String plugin = plugins[index];

                try {
                    Class<?> c = Class.forName(plugin);
                    Method m = c.getMethod(methodName, DynamicObject.class);
                    m.invoke(c.newInstance(), arg);
                    ++index;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // For a reflective call, the real error is the cause of the
                    // InvocationTargetException; an error without a cause uses its own message.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    throw new KDBizException(cause.getMessage());
                }
            }

        }
    }

    /**
     * Same reflective call for methods taking PreparePropertysEventArgs, but failures are only
     * printed and the loop moves on, so one broken plugin does not stop the others.
     */
    public static void excutePluginMethod(DynamicObject changeModel, String methodName, PreparePropertysEventArgs e) {
        String[] plugins = getChangeService(changeModel);
        if (plugins != null && plugins.length != 0) {
            int count = plugins.length;

            for(int index = 0; index < count; ++index) {
                String plugin = plugins[index];

                try {
                    Class<?> c = Class.forName(plugin);
                    Method m = c.getMethod(methodName, PreparePropertysEventArgs.class);
                    m.invoke(c.newInstance(), e);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    /**
     * Finds the target bill type for a source bill type among the model's billtypeentity rows; the
     * first row whose srcbilltype id matches and which has an xbilltype wins. Example: rows
     * 101→201 and 102→202 with source 102 give 202. Source 103, a null or non-positive id, or a
     * null model give 0.
     */
    public static Long getXBillTypeIDFromChangeModel(DynamicObject changeModelDO, Long srcBillTypeID) {
        Long targetXBillTypeID = 0L;
        if (changeModelDO != null && srcBillTypeID != null && srcBillTypeID > 0L) {
            DynamicObjectCollection billTypeEntryCol = changeModelDO.getDynamicObjectCollection("billtypeentity");
            if (billTypeEntryCol != null && billTypeEntryCol.size() > 0) {
                Iterator billTypeIterator = billTypeEntryCol.iterator();

                while(billTypeIterator.hasNext()) {
                    DynamicObject billTypeEntryDO = (DynamicObject)billTypeIterator.next();
                    if (billTypeEntryDO.getDynamicObject("srcbilltype") != null) {
                        Long entrySrcBillTypeID = (Long)billTypeEntryDO.getDynamicObject("srcbilltype").getPkValue();
                        if (srcBillTypeID.equals(entrySrcBillTypeID) && billTypeEntryDO.getDynamicObject("xbilltype") != null) {
                            targetXBillTypeID = (Long)billTypeEntryDO.getDynamicObject("xbilltype").getPkValue();
                            return targetXBillTypeID;
                        }
                    }
                }

                return targetXBillTypeID;
            } else {
                return targetXBillTypeID;
            }
        } else {
            return targetXBillTypeID;
        }
    }

    /**
     * Turns stored filter JSON into a FilterBuilder bound to the metadata of the srcType entity.
     * The condition's metadata is created first, and buildFilter has already been called on the
     * returned builder. Null or empty text gives null.
     */
    public static FilterBuilder convertStringToQFilter(String runcondition, String srcType) {
        if (StringUtils.isNotEmpty(runcondition)) {
            FilterCondition condition = SerializationUtils.fromJsonString(runcondition, FilterCondition.class);
            condition.createMetaData();
            FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), condition);
            fb.buildFilter();
            return fb;
        } else {
            return null;
        }
    }

    /**
     * Returns a one-key map from the model id to a two-element list: the built area filter and its
     * description in the current language. A model without an area condition maps to a null list,
     * and a missing model gives null instead of a map.
     */
    public static Map<Long, List<Object>> getAreaConditionArray(Long changeModel, String srcType) {
        DynamicObject changemodel = BusinessDataServiceHelper.loadSingleFromCache(changeModel, "yem_changemodel");
        String runcondition = "";
        String runconditionDesc = "";
        Map<Long, List<Object>> areaFilterMap = new HashMap();
        if (changemodel != null) {
            runcondition = changemodel.getString("areaconditionjson");
            runconditionDesc = changemodel.getLocaleString("mul_areaconditiondesc").getItem(Lang.get().toString());
            FilterBuilder fb = convertStringToQFilter(runcondition, srcType);
            List<Object> filterlist = new ArrayList(2);
            if (fb != null) {
                filterlist.add(fb);
                filterlist.add(runconditionDesc);
                areaFilterMap.put(changeModel, filterlist);
            } else {
                areaFilterMap.put(changeModel, (List)null);
            }

            return areaFilterMap;
        } else {
            return null;
        }
    }

    /**
     * Deserializes stored validation JSON into a ConditionValidation through the platform JSON
     * serializer, bound to that type, with full locale values. If Description or Message did not
     * come through as locale text but the map holds them as plain non-blank strings, they are
     * wrapped into LocaleString, so both forms are accepted. Empty text gives null.
     */
    public static ConditionValidation convertStringToValidate(String validconditionjson) {
        if (StringUtils.isNotEmpty(validconditionjson)) {
            List<IDataEntityType> dTypes = new ArrayList();
            dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
            ListDcxmlBinder binder = new ListDcxmlBinder(false, dTypes);
            Map<String, Object> parameter = SerializationUtils.fromJsonString(validconditionjson, Map.class);
            DcJsonSerializer ds = new DcJsonSerializer(binder);
            ds.setIsLocaleValueFull(true);
            ConditionValidation validation = (ConditionValidation)ds.deserializeFromMap(parameter, null);
            if (validation.getDescription() == null && kd.bos.dataentity.utils.StringUtils.isNotBlank(parameter.get("Description")) && parameter.get("Description") instanceof String) {
                validation.setDescription(new LocaleString((String)parameter.get("Description")));
            }

            if (validation.getMessage() == null && kd.bos.dataentity.utils.StringUtils.isNotBlank(parameter.get("Message")) && parameter.get("Message") instanceof String) {
                validation.setMessage(new LocaleString((String)parameter.get("Message")));
            }

            return validation;
        } else {
            return null;
        }
    }

    /**
     * Enabled validation rules of the model for one operation. validoptype is tested with
     * String.contains, so any substring matches; example: "submit,audit" accepts "audit" and also
     * "sub". Returns null when the model is null or opkey is not contained; otherwise returns a
     * list that may be empty.
     */
    public static List<ConditionValidation> getValidConditionList(String opkey, DynamicObject changmodel) {
        if (changmodel != null) {
            // Reloaded from cache, so the rules come from the stored model rather than the passed
            // object.
            changmodel = BusinessDataServiceHelper.loadSingleFromCache(changmodel.getPkValue(), changmodel.getDynamicObjectType().getName());

            String validoptype = changmodel.getString("validoptype");
            if (!kd.bos.dataentity.utils.StringUtils.isNotEmpty(validoptype) || !validoptype.contains(opkey)) {
                return null;
            }

            DynamicObjectCollection validcol = changmodel.getDynamicObjectCollection("validentity");
            List<ConditionValidation> vallist = new ArrayList();

            for (DynamicObject valid : validcol) {
                ConditionValidation validation = convertStringToValidate(valid.getString("validconditionjson_tag"));
                // Rows with empty condition text give null from convertStringToValidate and are
                // dropped together with disabled rules.
                if (validation != null && validation.getEnabled()) {
                    vallist.add(validation);
                }
            }

            return vallist;
        } else {
            return null;
        }
    }

    /**
     * Mapping rows of the model as stored, reloaded from cache by primary key and entity name;
     * returns null only for a null model. Every flag-based getter above reads its rows through
     * this method.
     */
    public static DynamicObjectCollection getMappingColFromXBillDT(DynamicObject changeModel) {
        if (changeModel == null) {
            return null;
        } else {
            changeModel = BusinessDataServiceHelper.loadSingleFromCache(changeModel.getPkValue(), changeModel.getDynamicObjectType().getName());
            return changeModel.getDynamicObjectCollection("mappingentity");
        }
    }

    /**
     * Writes one value onto a bill or row. For multi-select basedata, the target collection is
     * refilled with new rows of its own item type that carry only fbasedataid, instead of reusing
     * the source rows; any other value is set as given.
     */
    public static void SetPropertyValue(DynamicObject xBill, String propertyName, Object value) {
        // id and pid are never copied
        if (!"id".equals(propertyName) && !"pid".equals(propertyName)) {
            if (value instanceof MulBasedataDynamicObjectCollection) {
                DynamicObjectCollection portnewcol = xBill.getDynamicObjectCollection(propertyName);
                DynamicObjectCollection portcol = (DynamicObjectCollection)value;
                // Cleared before the size check, so an empty source collection leaves the target
                // collection empty.
                portnewcol.clear();
                DynamicObjectType typeLoad = portnewcol.getDynamicObjectType();
                if (portcol.size() > 0) {
                    for (DynamicObject port : portcol) {
                        DynamicObject fbasedataid = port.getDynamicObject("fbasedataid");
                        DynamicObject dynamicLoad = new DynamicObject(typeLoad);
                        dynamicLoad.set("fbasedataid", fbasedataid);
                        portnewcol.add(dynamicLoad);
                    }

                    xBill.set(propertyName, portnewcol);
                }
            } else {
                xBill.set(propertyName, value);
            }

        }
    }

    /**
     * Looks up an enabled bos_billtype whose number is ViewId and returns the number of its
     * billformid form, using the first record loaded. When nothing matches, ViewId is returned
     * unchanged.
     */
    public static String getViewEntity(String ViewId) {
        QFilter qf1 = new QFilter("number", "=", ViewId);
        QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        DynamicObject[] yem_viewentityCol = BusinessDataServiceHelper.load("bos_billtype", "number,name,enable,billformid", new QFilter[]{qf1, qf2});
        if (yem_viewentityCol.length > 0) {
            DynamicObject viewentity = yem_viewentityCol[0];
            DynamicObject billformid = viewentity.getDynamicObject("billformid");
            return billformid.getString("number");
        } else {
            return ViewId;
        }
    }

    /**
     * Fills the "entryname" combo of the view from the map; an empty map sets the items to null
     * instead of leaving a blank item.
     */
    private void fillEntityCombo(IFormView View, Map<String, Object> map) {
        ComboEdit mainentry = (ComboEdit)View.getControl("entryname");
        if (map.size() > 0) {
            List<ComboItem> entryItems = this.buildEntryComboItems(map);
            mainentry.setComboItems(entryItems);
        } else {
            mainentry.setComboItems((List)null);
        }

    }

    /**
     * Builds combo items from the map with a blank item first. Each key becomes a caption and each
     * value, which must be a String, becomes the item value.
     */
    private List<ComboItem> buildEntryComboItems(Map<String, Object> entitys) {
        ArrayList<ComboItem> entryItems = new ArrayList();
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        entryItems.add(blankItem);
        if (null != entitys && entitys.size() > 0) {
            Iterator entryIterator = ((Map)entitys).entrySet().iterator();

            while(entryIterator.hasNext()) {
                Map.Entry entry = (Map.Entry)entryIterator.next();
                String mapKey = (String)entry.getKey();
                String mapValue = (String)entry.getValue();
                ComboItem entryItem = new ComboItem();
                entryItem.setValue(mapValue);
                entryItem.setCaption(new LocaleString(mapKey));
                entryItems.add(entryItem);
            }
        }

        return entryItems;
    }

    /**
     * Maps every target field to its source field over all mapping rows, regardless of any flag.
     * It reads the passed object without reloading it; a null model gives an empty map, and a
     * target mapped twice keeps the later source.
     */
    public static Map<String, String> getAllChangeLogPropertyMappingMap(DynamicObject changeModel) {
        Map<String, String> allCanLogPropertyMapping = new HashMap();
        if (changeModel == null) {
            return allCanLogPropertyMapping;
        } else {
            DynamicObjectCollection mapplingEntitys = changeModel.getDynamicObjectCollection("mappingentity");
            Iterator mappingIterator = mapplingEntitys.iterator();

            while(mappingIterator.hasNext()) {
                DynamicObject mapplingEntity = (DynamicObject)mappingIterator.next();
                String targetfield = mapplingEntity.getString("targetfield");
                String sourcefield = mapplingEntity.getString("sourcefield");
                allCanLogPropertyMapping.put(targetfield, sourcefield);
            }

            return allCanLogPropertyMapping;
        }
    }
}
