/*
 * Helpers for forms that let a user pick entity fields from the yem_de_metaproperty selection form
 * and then write the picks back into the model. showPropertySelect opens that form modally with a
 * close callback bound to the caller's plugin and action id. When the form closes, the plugin's
 * closed-callback handler passes the event to one of the callBack methods. Those methods write the
 * returned numbers and names into header fields, entry rows or subentry rows. getEntityLangName
 * turns a dotted field key into display names in the request language, and the getAndCheckF7Value
 * methods read a base-data value and show a tip when it is empty.
 */
package yem.base.common.de.meta.utils;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;

public class MetaPropertyHelper {

    /**
     * Form id of the modal selection form; its returned rows are what the callBack methods read.
     */
    private static final String KEY_FORM = "yem_de_metaproperty";

    /**
     * 获取数据包(单据/列表)的字段
     * @param plugin 视图插件
     * @param actionId 监听id
     * @param formKey 数据包(单据/列表)标识
     * @param isMulti 是否多选
     */
    public static void showPropertySelect(AbstractFormPlugin plugin, String actionId, String formKey, boolean isMulti) {
        // Delegates with no entity keys, so the form receives alone as false and showKeys as null.
        MetaPropertyHelper.showPropertySelect(plugin, actionId, formKey, isMulti, null);
    }

    /**
     * 获取数据包(单据/列表)的字段
     * @param plugin 视图插件
     * @param actionId 监听id
     * @param formKey 数据包(单据/列表)标识
     * @param isMulti 是否多选
     * @param entityKeys 需要展示标识
     */
    public static void showPropertySelect(AbstractFormPlugin plugin, String actionId, String formKey, boolean isMulti, Collection<String> entityKeys) {
        FormShowParameter fsp = new FormShowParameter();
        //选择的布局方式
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setFormId(KEY_FORM);
        fsp.setCustomParam("entityKey", formKey);
        // alone is true only for a non-null, non-empty key collection; showKeys passes the
        // collection itself, null included.
        fsp.setCustomParam("alone", entityKeys != null && entityKeys.size() > 0);
        fsp.setCustomParam("showKeys", entityKeys);
        fsp.setCustomParam("isMulti", isMulti);
        // The callback carries the calling plugin and actionId, so that plugin receives the closed
        // event and can tell by the action id which request it answers.
        fsp.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(fsp);
    }

    /**
     * 字段标识选择回调-分录
     * @param model 数据包
     * @param e 事件对象
     * @param entryKey 分录标识
     * @param colNo 字段号的字段id
     * @param col 字段名的字段id
     * @param ableExsist 是否可以与现有数据重复
     */
    public static void callBackEntryData(IDataModel model,
                                         ClosedCallBackEvent e,
                                         String entryKey,
                                         String colNo,
                                         String col,
                                         boolean ableExsist) {
        DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
        if (YEM.isNotEmpty(data)){
            // The set holds the colNo value of every row already in the entry, so when ableExsist
            // is false a selected number already present anywhere in the entry is skipped. Numbers
            // written in this loop are not added to the set, so duplicates within the returned
            // data are all written.
            Set<String> exsistCols = new HashSet<>();
            for (DynamicObject row : model.getEntryEntity(entryKey)) {
                exsistCols.add(row.getString(colNo));
            }

            for (int i = 0; i < data.size(); i++) {
                DynamicObject info = data.get(i);
                String fullnumber = info.getString("yem_fullnumber");
                String fullname = info.getString("yem_fullname");
                if (ableExsist || !exsistCols.contains(fullnumber)) {
                    int index;
                    // The first returned row overwrites the entry's current row, and each later
                    // kept row gets a new row. Example: existing {x}, returned [x, y], ableExsist
                    // false: x at i=0 is skipped, so y at i=1 goes to a new row and the current
                    // row keeps its value.
                    if (i == 0) {
                        index = model.getEntryCurrentRowIndex(entryKey);
                    } else {
                        index = model.createNewEntryRow(entryKey);
                    }
                    model.setValue(colNo, fullnumber, index);
                    model.setValue(col, fullname, index);
                }
            }
        }
    }

    /**
     * 字段标识选择回调-分录-精简版
     * @param model 数据包
     * @param e 事件对象
     * @param entryKey 分录标识
     * @param colNo 字段号的字段id
     * @param col 字段名的字段id
     * @param ableExsist 是否可以与现有数据重复
     */
    public static void callBackEntryDataSample(IDataModel model,
                                               ClosedCallBackEvent e,
                                               String entryKey,
                                               String colNo,
                                               String col,
                                               boolean ableExsist) {
        // Works like the entry callback above, except that the values come from yem_number and
        // yem_name instead of the full-path columns.
        DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
        if (YEM.isNotEmpty(data)) {
            Set<String> exsistCols = new HashSet<>();
            for (DynamicObject row : model.getEntryEntity(entryKey)) {
                exsistCols.add(row.getString(colNo));
            }

            for (int i = 0; i < data.size(); i++) {
                DynamicObject info = data.get(i);
                String fullnumber = info.getString("yem_number");
                String fullname = info.getString("yem_name");
                if (ableExsist || !exsistCols.contains(fullnumber)) {
                    int index;
                    if (i == 0) {
                        index = model.getEntryCurrentRowIndex(entryKey);
                    } else {
                        index = model.createNewEntryRow(entryKey);
                    }
                    model.setValue(colNo, fullnumber, index);
                    model.setValue(col, fullname, index);
                }
            }
        }
    }

    /**
     * 字段标识选择回调-单据头
     * @param model 数据包
     * @param e 事件对象
     * @param colNo 字段号的字段id
     * @param col 字段名的字段id
     */
    public static void callBackBillData(IDataModel model, ClosedCallBackEvent e, String colNo, String col) {
        DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
        if (YEM.isNotEmpty(data)){
            // Only the first returned row is used: the break ends the loop after it is written to
            // the header, so a multi-select result keeps just its first item.
            for (DynamicObject info: data) {
                String fullnumber = info.getString("yem_fullnumber");
                String fullname = info.getString("yem_fullname");
                model.setValue(colNo, fullnumber);
                model.setValue(col, fullname);
                break;
            }
        }
    }

    /**
     * 字段标识选择回调-分录的子分录
     * @param model 数据包
     * @param e 事件对象
     * @param entryKey 主分录标识
     * @param subEntryKey 子分录标识
     * @param colNo 字段号的字段id
     * @param col 字段名的字段id
     * @param ableExsist 是否可以与现有数据重复
     */
    public static void callBackEntryData(IDataModel model,
                                         ClosedCallBackEvent e,
                                         String entryKey,
                                         String subEntryKey,
                                         String colNo,
                                         String col,
                                         boolean ableExsist) {

        DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
        if (YEM.isNotEmpty(data)){
            // Existing numbers are gathered from the subentries of every parent row, not only the
            // current one, so a number under another parent also counts as a duplicate.
            Set<String> exsistCols = new HashSet<>();
            for (DynamicObject row : model.getEntryEntity(entryKey)) {
                DynamicObjectCollection subEntry = row.getDynamicObjectCollection(subEntryKey);
                for (DynamicObject subRow : subEntry) {
                    exsistCols.add(subRow.getString(colNo));
                }
            }

            // The parent row index is read once and passed to every setValue, so all written
            // values land under the currently selected parent row.
            int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entryKey);
            for (int i = 0; i < data.size(); i++) {
                DynamicObject info = data.get(i);
                String fullnumber = info.getString("yem_fullnumber");
                String fullname = info.getString("yem_fullname");
                if (ableExsist || !exsistCols.contains(fullnumber)) {
                    int index;
                    if (i == 0) {
                        // Index 0 overwrites the subentry's current row and later kept items
                        // create new subentry rows, the same i == 0 rule as in the flat entry
                        // callback.
                        index = model.getEntryCurrentRowIndex(subEntryKey);
                    } else {
                        index = model.createNewEntryRow(subEntryKey);
                    }
                    model.setValue(colNo, fullnumber, index, entryCurrentRowIndex);
                    model.setValue(col, fullname, index, entryCurrentRowIndex);
                }
            }
        }
    }

    /**
     * 字段标识选择回调-分录的子分录-精简版
     * @param model 数据包
     * @param e 事件对象
     * @param entryKey 主分录标识
     * @param subEntryKey 子分录标识
     * @param colNo 字段号的字段id
     * @param col 字段名的字段id
     * @param ableExsist 是否可以与现有数据重复
     */
    public static void callBackEntryDataSample(IDataModel model,
                                               ClosedCallBackEvent e,
                                               String entryKey,
                                               String subEntryKey,
                                               String colNo,
                                               String col,
                                               boolean ableExsist) {
        // Subentry variant that reads yem_number and yem_name; otherwise it matches the subentry
        // callback above.
        DynamicObjectCollection data = (DynamicObjectCollection) e.getReturnData();
        if (YEM.isNotEmpty(data)){
            Set<String> exsistCols = new HashSet<>();
            for (DynamicObject row : model.getEntryEntity(entryKey)) {
                DynamicObjectCollection subEntry = row.getDynamicObjectCollection(subEntryKey);
                for (DynamicObject subRow : subEntry) {
                    exsistCols.add(subRow.getString(colNo));
                }
            }

            int entryCurrentRowIndex = model.getEntryCurrentRowIndex(entryKey);
            for (int i = 0; i < data.size(); i++) {
                DynamicObject info = data.get(i);
                String fullnumber = info.getString("yem_number");
                String fullname = info.getString("yem_name");
                if (ableExsist || !exsistCols.contains(fullnumber)) {
                    int index;
                    if (i == 0) {
                        index = model.getEntryCurrentRowIndex(subEntryKey);
                    } else {
                        index = model.createNewEntryRow(subEntryKey);
                    }
                    model.setValue(colNo, fullnumber, index, entryCurrentRowIndex);
                    model.setValue(col, fullname, index, entryCurrentRowIndex);
                }
            }
        }
    }

    /**
     * 获取实体的多语言名称
     * @param entityName 实体标识
     * @param fieldKey 字段标识
     * @return 字符串
     */
    public static String getEntityLangName(String entityName, String fieldKey) {
        // The language comes from the current request context and the entity type from the
        // metadata cache, by entity name.
        String langName = RequestContext.get().getLang().name();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(entityName);
        return getEntityLangName(langName,dt, fieldKey);
    }

    /**
     * 获取实体的多语言名称
     * @param langName 语言
     * @param dt 实体类型
     * @param fieldKey 字段标识
     * @return 字符串
     */
    public static String getEntityLangName(String langName, MainEntityType dt, String fieldKey) {
        // Each dot-separated segment is resolved to a display name, and the names are joined back
        // with dots.
        String[] splitKey = fieldKey.split("\\.");
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < splitKey.length; i++) {
            String curSplitKey = splitKey[i];
            // name starts as the raw segment key and stays so when no property is found for the
            // segment, either directly or through the previous base-data segment.
            String name = curSplitKey;
            if (builder.length() != 0) {
                builder.append('.');
            }
            // A segment is looked up on the main entity first. If that fails and the previous
            // segment is a base-data property, the lookup moves to that base-data entity. Example:
            // customer.name, where customer is base data and the main entity has no name property:
            // customer gives its own display name, and name gives the base entity's display name
            // for name.
            IDataEntityProperty property = dt.findProperty(curSplitKey);
            if (property == null && i > 0) {
                IDataEntityProperty preProperty = dt.findProperty(splitKey[i - 1]);
                if (preProperty instanceof BasedataProp) {
                    BasedataProp prop = (BasedataProp) preProperty;
                    MainEntityType baseDt = EntityMetadataCache.getDataEntityType(prop.getBaseEntityId());
                    IDataEntityProperty baseProperty = baseDt.findProperty(curSplitKey);
                    // Without a display name, an id property shows as ID and any other property as
                    // an empty string, which still leaves its dot in the result.
                    name = baseProperty.getDisplayName() != null ? baseProperty.getDisplayName()
                            .get(langName) : ("id".equals(baseProperty.getName()) ? "ID" : "");
                }
            } else if (property != null) {
                name = property.getDisplayName() != null ? property.getDisplayName()
                        .get(langName) : ("id".equals(property.getName()) ? "ID" : "");
            }
            builder.append(name);
        }
        return builder.toString();
    }

    /**
     * 安全获取F7值-单据头
     * @param view 视图对象
     * @param colName 字段名
     * @return 动态对象
     */
    public static DynamicObject getAndCheckF7Value(IFormView view, String colName) {
        IDataModel model = view.getModel();
        // Reads the header base-data value; null means nothing is selected.
        DynamicObject value = model.getDataEntity().getDynamicObject(colName);
        // When empty, the user gets a tip naming the field, or saying the field does not exist
        // when the header type lacks the property. null is still returned, so callers must check
        // it before use.
        if (value == null) {
            MainEntityType type = model.getDataEntityType();
            DynamicProperty pro = type.getProperty(colName);
            String msg = pro == null ? String.format("字段【%s】不存在。", colName)
                    : String.format("请先选择【%s】。", pro.getDisplayName());
            view.showTipNotification(msg);
        }
        return value;
    }

    /**
     * 安全获取F7值-分录
     * @param view 视图对象
     * @param entryKey 分录标识
     * @param colName 字段名
     * @return 动态对象
     */
    public static DynamicObject getAndCheckF7Value(IFormView view, String entryKey, String colName) {
        IDataModel model = view.getModel();
        // The value comes from the entry's current row, so the result depends on which row has
        // focus.
        int index = model.getEntryCurrentRowIndex(entryKey);
        DynamicObject value = (DynamicObject) model.getValue(colName, index);
        if (value == null) {
            // The display name is looked up on the main entity type, including its entries.
            MainEntityType type = model.getDataEntityType();
            IDataEntityProperty pro = type.findProperty(colName);
            String msg = pro == null ? String.format("字段【%s】不存在。", colName)
                    : String.format("请先选择【%s】。", pro.getDisplayName());
            view.showTipNotification(msg);
        }
        return value;
    }
}
