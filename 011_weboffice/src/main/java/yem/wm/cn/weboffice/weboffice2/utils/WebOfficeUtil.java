/*
 * Holds static helpers for a web-office feature: building attachment paths and URLs, reading
 * streams into bytes, editing "dynamic" bookmark fields on a form, and listing an entity's fields
 * and entries as combo items. dynamicFieldInput opens a list, date or text editor under a callback
 * key, and dynamicFieldCallBack takes that key's result and writes both a display value and a mark
 * JSON back to the model. In entry mode the callback then calls webofficeTplSelect, which rebuilds
 * the child rows of the "yem_webofficedyfields" entry from the template bill loaded for the chosen
 * "yem_weboffice" value. getEntityWOS and getEntityWO walk entity metadata recursively through
 * initProps or initEntrys, building dotted full numbers and names from the chain of parents. The
 * only shared state is the read-only noPropNames list.
 */
package yem.wm.cn.weboffice.weboffice2.utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.service.attachment.FilePathService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.StringUtils;

import yem.base.common.de.utils.ShowFormUtil;
import yem.base.common.utils.YEM;
import yem.wm.cn.weboffice.weboffice2.common.wo.BasedataWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.DateWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.EntityWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.MulBasedataWO;
import yem.wm.cn.weboffice.weboffice2.common.wo.MuliLangTextWO;

public class WebOfficeUtil {

    /**
     * Property class simple names that initProps leaves out of field lists; the match is on
     * getSimpleName(), so only classes with exactly these simple names are skipped.
     */
    private static final List<String> noPropNames = new ArrayList<>();

    static {

        noPropNames.add("LongProp");
        noPropNames.add("ModifierIdProp");
        // A LinkEntryProp is not taken by the entry branch in initProps, which excludes it
        // explicitly, so this entry is what drops it from the field list.
        noPropNames.add("LinkEntryProp");
        noPropNames.add("DynamicLocaleProperty");

    }

    /**
     * Resolves a stored attachment path into a full URL, or returns the resolved path unchanged
     * when it is empty or already starts with the domain context URL.
     */
    public static String getFullPath(String path) {
        try {
            path = new FilePathService().getRealPath(path);
            // Only a relative path is URL-encoded and wrapped, so a path already carrying the
            // domain prefix is not prefixed or encoded a second time.
            if (StringUtils.isNotEmpty(path) && !path.startsWith(UrlService.getDomainContextUrl())) {
                path = UrlService.getAttachmentFullUrl(URLEncoder.encode(path, "utf-8"));
            }
            return path;
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java runtime must support, so this branch only turns the
            // checked exception into a business exception.
            throw new KDBizException("地址获取异常：" + YEM.exceptionToStr(e));
        }
    }

    /**
     * Builds a storage path of the form /tenant/account/yearMonth/userId/day/millis/fileName from
     * the current request context and clock; the millisecond segment keeps two uploads of the same
     * name apart.
     */
    public static String getFilePath(String fileName) {
        RequestContext context = RequestContext.get();
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        int tempMonth = calendar.get(Calendar.MONTH) + 1;
        // Calendar.MONTH counts from zero, so index 2 becomes 3 and is padded to "03", giving a
        // six-character yearMonth segment.
        String month = tempMonth >= 10 ? String.valueOf(tempMonth) : "0" + tempMonth;
        // The day of month is not padded, so day 5 appears as "5" in its own path segment.
        int date = calendar.get(Calendar.DATE);
        String currentUserId = YEM.getCurrentUserId() + "";
        String currentTimeMillis = System.currentTimeMillis() + "";
        return String.format("/%s/%s/%s%s/%s/%s/%s/%s", context.getTenantId(), context.getAccountId(), year, month, currentUserId, date, currentTimeMillis, fileName);
    }

    /**
     * Copies the whole stream into memory in 1024-byte chunks until read returns -1; the stream is
     * not closed here, so the caller keeps ownership of it.
     */
    public static byte[] toByteArray(InputStream inputStream) throws Exception {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Opens the editor that fits the bookmark type stored in the mark JSON of the current entry
     * row (isEntry) or of the header, and registers callBackKey so dynamicFieldCallBack can apply
     * the result. Nothing happens when the mark JSON is empty.
     */
    public static void dynamicFieldInput(AbstractFormPlugin plugin, String callBackKey, String entryKey, String markJsonKey, String fieldInputKey, String baseTypeKey, boolean isEntry) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject entity;
        if (isEntry) {
            int rowIndex = model.getEntryCurrentRowIndex(entryKey);
            entity = model.getEntryRowEntity(entryKey, rowIndex);
        } else {
            entity = model.getDataEntity(true);
        }
        String markJson = entity.getString(markJsonKey);
        // In the preview entry, non-dynamic marks may also be edited; elsewhere they are only
        // reported with a tip.
        boolean isPreview = "yem_webofficepreview".equals(entryKey);
        if (StringUtils.isNotEmpty(markJson)) {
            EntityWO entityWO = EntityWO.get(markJson);
            if (!entityWO.isDynamic() && !isPreview) {
                view.showTipNotification("实体数据源请直接在单据对应字段维护。");
            } else {
                // Multi-select is enabled only for MulBasedataWO; other base data marks get a
                // single-select list.
                if (entityWO instanceof BasedataWO) {
                    boolean isMultiSelect = entityWO instanceof MulBasedataWO;
                    ListShowParameter showParameter = ShowFormHelper.createShowListForm("yem_webofficebasecobo_f7", isMultiSelect, 0);
                    showParameter.setCloseCallBack(new CloseCallBack(plugin, callBackKey));
                    DynamicObject baseDataType = entity.getDynamicObject(baseTypeKey);
                    // Only enabled records are listed, limited to the group chosen in baseTypeKey,
                    // or to records with a null group when no type is chosen.
                    QFilter qFilter = new QFilter("enable", "=", "1");
                    if (baseDataType != null) {
                        qFilter.and("group", "=", baseDataType.getPkValue());
                    } else {
                        qFilter.and("group", "=", null);
                    }
                    showParameter.getListFilterParameter().getQFilters().add(qFilter);
                    view.showForm(showParameter);
                } else if (entityWO instanceof DateWO) {
                    // Dates get a date editor with no preset value, while every other type gets a
                    // text editor preset with the current input text.
                    ShowFormUtil.editDate(plugin, callBackKey, null);
                } else {
                    ShowFormUtil.editText(plugin, callBackKey, entity.getString(fieldInputKey));
                }
            }
        }
    }

    /**
     * Applies the value returned by the editor that dynamicFieldInput opened. The target row must
     * still be the current entry row, because the row index is read again here, and for header
     * mode rowIndex stays 0 and is unused.
     */
    public static void dynamicFieldCallBack(AbstractFormPlugin plugin, ClosedCallBackEvent event, String entryKey, String markJsonKey, String fieldInputKey, boolean isEntry) {
        Object returnData = event.getReturnData();
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject entity;
        Object value;
        int rowIndex = 0;
        if (isEntry) {
            rowIndex = model.getEntryCurrentRowIndex(entryKey);
            entity = model.getEntryRowEntity(entryKey, rowIndex);
        } else {
            entity = model.getDataEntity(true);
        }
        String markJson = entity.getString(markJsonKey);
        if (StringUtils.isNotEmpty(markJson)) {
            // The current field value is the fallback, so a single base data pick whose record
            // cannot be loaded keeps and reformats the old text.
            value = isEntry ? model.getValue(fieldInputKey, rowIndex) : model.getValue(fieldInputKey);
            EntityWO entityWO = EntityWO.get(markJson);
            if (entityWO instanceof BasedataWO) {
                BasedataWO basedataWO = (BasedataWO) entityWO;
                // Base data results are applied only when the list returns a selection collection;
                // any other return leaves the model untouched.
                if (returnData instanceof ListSelectedRowCollection) {
                    List<String> realValue = new ArrayList<>();
                    ListSelectedRowCollection selectData = (ListSelectedRowCollection) returnData;
                    // A single row takes the record's localized name passed through formatValue;
                    // zero or several rows take the else branch, where zero rows give an empty
                    // list of names.
                    if (selectData.size() == 1) {
                        ListSelectedRow selectedRow = selectData.get(0);
                        Object pkValue = selectedRow.getPrimaryKeyValue();
                        DynamicObject baseData = BasedataWO.getBaseData(pkValue);
                        if (baseData != null) {
                            value = baseData.getLocaleString("name");
                        }
                        value = entityWO.formatValue(value);
                        realValue.add(selectedRow.getNumber());
                    } else {
                        // Each name is converted by MuliLangTextWO using the mark's language type,
                        // and a row whose record cannot be loaded adds no name but still adds its
                        // number to realValue.
                        List<String> strList = new ArrayList<>();
                        for (ListSelectedRow selectedRow : selectData) {
                            Object pkValue = selectedRow.getPrimaryKeyValue();
                            DynamicObject baseData = BasedataWO.getBaseData(pkValue);
                            if (baseData != null) {
                                Object baseDataName = baseData.getLocaleString("name");
                                String muliLangText = MuliLangTextWO.getMuliLangText(baseDataName, basedataWO.getLangType());
                                strList.add(muliLangText);
                            }
                            realValue.add(selectedRow.getNumber());
                        }
                        // MulBasedataWO builds the text from the name list itself; any other base
                        // data mark joins the names with CRLF, so two names "A" and "B" give
                        // "A\r\nB".
                        if (entityWO instanceof MulBasedataWO) {
                            MulBasedataWO mulBasedataWO = (MulBasedataWO) entityWO;
                            value = mulBasedataWO.getValueByStrList(strList);
                        } else {
                            value = String.join("\r\n", strList);
                        }
                    }
                    // The selected numbers are stored in the mark JSON, where webofficeTplSelect
                    // later reads them to choose child rows.
                    basedataWO.setRealValue(realValue);
                    if (isEntry) {
                        model.setValue(markJsonKey, basedataWO.toJSONString(), rowIndex);
                        // The input field is set before webofficeTplSelect runs, because that
                        // method reads yem_fieldinput_d from this row and rebuilds child rows only
                        // when it is non-empty.
                        model.setValue(fieldInputKey, value, rowIndex);
                        //selectData,复选不复选都传进去
                        webofficeTplSelect(plugin, true, rowIndex, selectData);
                    } else {
                        model.setValue(markJsonKey, basedataWO.toJSONString());
                        model.setValue(fieldInputKey, value);
                    }
                }
            } else if (entityWO instanceof DateWO) {
                // A date result is formatted by the mark before storing; any non-Date result is
                // ignored.
                if (returnData instanceof Date) {
                    Date date = (Date) returnData;
                    value = entityWO.formatValue(date);
                    if (isEntry) {
                        model.setValue(fieldInputKey, value, rowIndex);
                    } else {
                        model.setValue(fieldInputKey, value);
                    }
                }
            } else {
                // Text and other types accept any non-null result and format it through the mark.
                if (returnData != null) {
                    value = entityWO.formatValue(returnData);
                    if (isEntry) {
                        model.setValue(fieldInputKey, value, rowIndex);
                    } else {
                        model.setValue(fieldInputKey, value);
                    }
                }
            }
        }

    }

    //联动单据动态字段填入
    public static void webofficeTplSelect(AbstractFormPlugin plugin, boolean isParentDyFieldChanged,
                                          int rowIndex, ListSelectedRowCollection selectData) {
        // Fills the "yem_webofficedyfields" entry from the template bill of the selected
        // "yem_weboffice" value. With isParentDyFieldChanged false the entry is rebuilt from
        // scratch; with true only the children of the row at rowIndex are replaced using
        // selectData.
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        // Forms whose data entity has no "yem_webofficedyfields" property are left unchanged.
        if (dataEntity.getDynamicObjectType().getProperties().containsKey("yem_webofficedyfields")) {
            if (!isParentDyFieldChanged) {
                // A full rebuild clears the entry first, so calling it twice does not duplicate
                // rows; a parent change keeps the existing rows.
                model.deleteEntryData("yem_webofficedyfields");
            }
            DynamicObject webOfficeModel = (DynamicObject) model.getValue("yem_weboffice");
            if (webOfficeModel != null) {
                // The template is the "yem_webofficemarks2" bill whose yem_webofficemodel2 matches
                // the chosen record's primary key; no template leaves the entry as it is (already
                // emptied in full-rebuild mode).
                QFilter qFilter = new QFilter("yem_webofficemodel2", "=", webOfficeModel.getPkValue());
                DynamicObject bill = BusinessDataServiceHelper.loadSingle("yem_webofficemarks2",
                        qFilter.toArray());
                if (bill != null) {
                    DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("yem_webofficedyfields");
                    DataEntityPropertyCollection toProperties = entryEntity.getDynamicObjectType().getProperties();
                    DynamicObjectCollection dyFieldEntry = bill.getDynamicObjectCollection("yem_webofficedyfields");
                    DataEntityPropertyCollection fromProperties = dyFieldEntry.getDynamicObjectType().getProperties();
                    if (isParentDyFieldChanged) {
                        // The parent row's input text, id and bookmark are read here; its id is
                        // used to find old child rows and its bookmark to find the matching
                        // template parent.
                        DynamicObject entryRowEntity = model.getEntryRowEntity("yem_webofficedyfields", rowIndex);
                        String fieldInput = entryRowEntity.getString("yem_fieldinput_d");
                        long entryId = entryRowEntity.getLong("id");
                        String markJson = entryRowEntity.getString("yem_markjson_d_tag");
                        String bookmark = entryRowEntity.getString("yem_bookmark_d");
                        // Only base data parents have dependent children; for other mark types
                        // nothing further happens here.
                        if (StringUtils.isNotEmpty(markJson)) {
                            EntityWO entityWO = EntityWO.get(markJson);
                            if (entityWO instanceof BasedataWO) {
                                DynamicObjectCollection entry = model.getEntryEntity("yem_webofficedyfields");
                                // Rows are removed from last to first so each deletion leaves the
                                // indexes still to be visited unchanged; a row is removed when its
                                // pid equals the parent row's id.
                                for (int i = entry.size() - 1; i >= 0; i--) {
                                    DynamicObject row = entry.get(i);
                                    long pid = row.getLong("pid");
                                    if (pid == entryId) {
                                        model.deleteEntryRow("yem_webofficedyfields", i);
                                    }
                                }
                                List<String> numbers;
                                // A null selection is treated as no numbers, so every child bound
                                // to a related base data record is then filtered out.
                                if (selectData != null) {
                                    numbers = selectData.stream()
                                            .map(ListSelectedRow::getNumber)
                                            .collect(Collectors.toList());
                                } else {
                                    numbers = new ArrayList<>();
                                }
                                BasedataWO basedataWO = (BasedataWO) entityWO;
                                basedataWO.setRealValue(numbers);
                                model.setValue("yem_markjson_d_tag", basedataWO.toJSONString(), rowIndex);
                                // With an empty input (nothing selected) the old children stay
                                // deleted and no new ones are added.
                                if (StringUtils.isNotEmpty(fieldInput)) {
                                    // pBookId starts at 0 and children need pid > 0, so a template
                                    // child is matched only after its parent row, identified by
                                    // the same bookmark, has been seen earlier in the loop.
                                    long pBookId = 0;
                                    for (int i = 0; i < dyFieldEntry.size(); i++) {
                                        DynamicObject row = dyFieldEntry.get(i);
                                        long pid = row.getLong("pid");
                                        String markJson_s = row.getString("yem_markjson_d_tag");
                                        String bookmark_s = row.getString("yem_bookmark_d");
                                        if (bookmark.equals(bookmark_s)) {
                                            pBookId = row.getLong("id");
                                        }
                                        if (StringUtils.isNotEmpty(markJson_s)
                                                && pid > 0
                                                && pBookId == pid) {
                                            EntityWO entityWO_S = EntityWO.get(markJson_s);
                                            // A child is kept when it is dynamic and either has no
                                            // related base data or its related number is among the
                                            // selected numbers.
                                            if (!isNotRelBasedata(entityWO_S, numbers, true)) {
                                                // Each kept child is inserted relative to the parent
                                                // row, and its fields are copied from the template
                                                // row by matching property names.
                                                int index = model.insertEntryRow("yem_webofficedyfields", rowIndex);
                                                for (IDataEntityProperty toProperty : toProperties) {
                                                    String key = toProperty.getName();
                                                    // id, seq, pid and isGroupNode are never copied, so
                                                    // the model keeps its own row identity for inserted
                                                    // rows.
                                                    if (fromProperties.containsKey(key) && couldModelSetField(key)) {
                                                        model.setValue(key, row.get(key), index);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                            }
                        }
                    } else {
                        // pBaseData and pIndex remember the most recent top-level row so that
                        // following child rows can be placed under it; template rows are therefore
                        // expected in parent-then-children order.
                        boolean pBaseData = false;
                        int pIndex = 0;
                        for (DynamicObject row : dyFieldEntry) {
                            long pid = row.getLong("pid");
                            String markJson = row.getString("yem_markjson_d_tag");
                            if (StringUtils.isNotEmpty(markJson)) {
                                EntityWO entityWO = EntityWO.get(markJson);
                                int index;
                                // A row with pid 0 is top level and is appended with
                                // createNewEntryRow; its index becomes the insert position for the
                                // children that follow.
                                if (pid == 0) {
                                    pBaseData = entityWO instanceof BasedataWO;
                                    index = model.createNewEntryRow("yem_webofficedyfields");
                                    pIndex = index;
                                } else {
                                    // The parent's input was just copied from the template row, so
                                    // this reads the template's own input for that parent.
                                    String fieldInput = (String) model.getValue("yem_fieldinput_d", pIndex);
                                    // The && binds tighter than ||, so a child is skipped when its
                                    // parent is base data with empty input, or whenever the child
                                    // itself is not dynamic.
                                    if (pBaseData && StringUtils.isEmpty(fieldInput) || !entityWO.isDynamic())
                                        continue;
                                    index = model.insertEntryRow("yem_webofficedyfields", pIndex);
                                }
                                for (IDataEntityProperty toProperty : toProperties) {
                                    String key = toProperty.getName();
                                    if (fromProperties.containsKey(key) && couldModelSetField(key)) {
                                        model.setValue(key, row.get(key), index);
                                    }
                                }
                            }
                        }
                    }

                }
            }
        }

    }


    /**
     * Returns true when a mark should be excluded: it names a related base data number missing
     * from numbers, or isBill is set and the mark is not dynamic. Example: related "A" with
     * numbers ["B"] returns true, while an empty related value with a dynamic mark returns false;
     * numbers must be non-null whenever a related value is set.
     */
    public static boolean isNotRelBasedata(EntityWO entityWO, List<String> numbers, boolean isBill) {
        String relBaseData = entityWO.getRelBaseData();
        //关联基础资料不匹配
        if (StringUtils.isNotEmpty(relBaseData)) {
            if (!numbers.contains(relBaseData)) {
                return true;
            }
        }

        //是否单据,不是动态的字段就屏蔽了
        if (isBill) {
            if (!entityWO.isDynamic()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Turns the fields or entries of entityType into combo items whose caption is the dotted full
     * name and whose value is the dotted full number; a null type gives an empty list.
     */
    public static List<ComboItem> getEntityComboItems(EntityType entityType, boolean isEntry, String filterKey) {
        List<ComboItem> data = new ArrayList<>();
        if (entityType == null) return data;
        List<EntityWO> entityWOS = getEntityWOS(entityType, isEntry, filterKey);
        for (EntityWO entityWO : entityWOS) {
            String number = entityWO.getNumber();
            String name = entityWO.getName();
            String fullNumber = entityWO.getFullNumber();
            String fullName = entityWO.getFullName();
            // When the display name is empty the number is appended, so a field "f1" with no
            // caption under a parent captioned "Entry" shows "Entry.f1".
            if (StringUtils.isEmpty(name)) {
                fullName += number;
            }

            data.add(new ComboItem(new LocaleString(fullName), fullNumber));
        }
        return data;
    }

    /**
     * Lists every entry (isEntry) or every field; filterKey only prunes entries for fields, since
     * getOne is false here.
     */
    public static List<EntityWO> getEntityWOS(EntityType entityType, boolean isEntry, String filterKey) {
        List<IMetadata> parents = new ArrayList<>();
        List<EntityWO> entityWOS = new ArrayList<>();
        if (isEntry) {
            initEntrys(entityWOS, entityType, parents, filterKey);
        } else {
            initProps(entityWOS, entityType, parents, filterKey, false);
        }
        return entityWOS;
    }

    /**
     * Same walk as getEntityWOS but with getOne set, so fields must match filterKey exactly;
     * returns the first match in walk order or null when nothing matches.
     */
    public static EntityWO getEntityWO(EntityType entityType, boolean isEntry, String filterKey) {
        List<IMetadata> parents = new ArrayList<>();
        List<EntityWO> entityWOS = new ArrayList<>();
        if (isEntry) {
            initEntrys(entityWOS, entityType, parents, filterKey);
        } else {
            initProps(entityWOS, entityType, parents, filterKey, true);
        }
        return entityWOS.isEmpty() ? null : entityWOS.get(0);
    }


    /**
     * Adds an EntityWO for each plain field of entityType and recurses into base data types and
     * entry item types, carrying the chain of parents used to build dotted names. Fields of the
     * current level are all added before any entry is visited.
     */
    private static void initProps(List<EntityWO> entityWOS, IDataEntityType entityType, List<IMetadata> parents, String filterKey, boolean getOne) {
        // Entry types are collected and walked after the loop, so header fields come before entry
        // fields in the result.
        List<IDataEntityType> entryTypes = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            String number = property.getName();
            String classSimpleName = property.getClass().getSimpleName();
            // The filter keeps an entry only when its name is one of the dot-separated segments;
            // for filterKey "e1.f1" entry "e1" is kept and "e2" is skipped.
            if (property instanceof EntryProp && !(property instanceof LinkEntryProp)) {
                if (StringUtils.isNotEmpty(filterKey)) {
                    //过滤条件按"."拆分后不包含当前分录标识，就跳过此分录
                    List<String> keys = Stream.of(filterKey.split("\\.")).collect(Collectors.toList());
                    if (!keys.contains(number)) continue;
                }
                // The entry itself produces no item; only its fields do, through the walk after
                // the loop.
                entryTypes.add(((EntryProp) property).getItemType());
                continue;
            }
            if (noPropNames.contains(classSimpleName)) continue;
            // A base data field is not listed itself; its complex type's fields are listed
            // instead, with the base data property added as a parent.
            if (property instanceof BasedataProp) {
                BasedataProp basedataProp = (BasedataProp) property;
                IDataEntityType complexType = basedataProp.getComplexType();
                List<IMetadata> allParents = new ArrayList<>(parents);
                allParents.add(basedataProp);
                initProps(entityWOS, complexType, allParents, filterKey, getOne);
                continue;
            }

            String displayName = getDisplayName(property);
            StringBuilder fullnumber = new StringBuilder(number);
            StringBuilder fullname = new StringBuilder(displayName);
            // Parents are prefixed from innermost to outermost, so parents named "e1" then "b1"
            // with field "name" give "e1.b1.name", and the captions are joined the same way.
            for (int i = parents.size() - 1; i >= 0; i--) {
                IMetadata parent = parents.get(i);
                fullnumber.insert(0, parent.getName() + ".");
                fullname.insert(0, getDisplayName(parent) + ".");
            }
            String fullNumber = fullnumber.toString();
            String fullName = fullname.toString();

            //只取一个时，只保留与过滤条件完全一致的字段
            if (StringUtils.isNotEmpty(filterKey) && getOne && !fullNumber.equals(filterKey)) {
                continue;
            }

            // The data type number is the property's class simple name, which getDataTypeName maps
            // to a caption.
            EntityWO entityWO = EntityWO.get(property);
            entityWO.setNumber(number);
            entityWO.setFullNumber(fullNumber);
            entityWO.setName(displayName);
            entityWO.setFullName(fullName);
            entityWO.setDataTypeNumber(classSimpleName);
            entityWO.setDataTypeName(getDataTypeName(classSimpleName));
            entityWOS.add(entityWO);
        }

        // Each entry is walked with its item type appended to a copy of the parent chain, so
        // sibling branches never share a list.
        for (IDataEntityType entryType : entryTypes) {
            List<IMetadata> allParents = new ArrayList<>(parents);
            allParents.add(entryType);
            initProps(entityWOS, entryType, allParents, filterKey, getOne);
        }

    }

    /**
     * Finds the caption of dataTypeNumber among the combo items of "yem_datatype" on
     * "yem_webofficebookmark2", comparing against each item's value.
     */
    public static String getDataTypeName(String dataTypeNumber) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("yem_webofficebookmark2");
        IDataEntityProperty fieldProp = entityType.findProperty("yem_datatype");
        if (fieldProp instanceof ComboProp) {
            List<ValueMapItem> comboItems = ((ComboProp) fieldProp).getComboItems();
            for (ValueMapItem comboItem : comboItems) {
                String value = comboItem.getValue();
                if (dataTypeNumber.equals(value)) {
                    return comboItem.getName().getLocaleValue();
                }
            }
        }
        // Any unmatched value, or a "yem_datatype" that is not a combo field, yields the localized
        // "unknown" text.
        return ResManager.loadKDString("未知", "WebOfficeUtil_0", "yem-base");
    }

    /**
     * Walks entries only, depth first, adding each entry before those nested inside it.
     */
    private static void initEntrys(List<EntityWO> entityWOS, IDataEntityType entityType, List<IMetadata> parents, String filterKey) {
        for (IDataEntityProperty property : entityType.getProperties()) {
            String number = property.getName();
            String classSimpleName = property.getClass().getSimpleName();
            // Plain fields and link entries are ignored; only nested entry properties are listed.
            if (!(property instanceof EntryProp) || (property instanceof LinkEntryProp)) continue;
            String displayName = getDisplayName(property);
            StringBuilder fullnumber = new StringBuilder(number);
            StringBuilder fullname = new StringBuilder(displayName);
            for (int i = parents.size() - 1; i >= 0; i--) {
                IMetadata parent = parents.get(i);
                fullnumber.insert(0, parent.getName() + ".");
                fullname.insert(0, getDisplayName(parent) + ".");
            }
            String fullNumber = fullnumber.toString();
            String fullName = fullname.toString();
            // An empty filterKey keeps every entry; otherwise only the entry whose dotted number
            // equals it exactly.
            if (StringUtils.isEmpty(filterKey) || fullNumber.equals(filterKey)) {
                EntityWO entityWO = EntityWO.get(property);
                entityWO.setNumber(number);
                entityWO.setFullNumber(fullNumber);
                entityWO.setName(displayName);
                entityWO.setFullName(fullName);
                entityWO.setDataTypeNumber(classSimpleName);
                entityWO.setDataTypeName(getDataTypeName(classSimpleName));
                entityWOS.add(entityWO);
            }

            // The walk goes into every entry even when that entry did not match, so a nested entry
            // such as "e1.e2" can still match.
            IDataEntityType entryType = ((EntryProp) property).getItemType();
            List<IMetadata> allParents = new ArrayList<>(parents);
            allParents.add(entryType);
            initEntrys(entityWOS, entryType, allParents, filterKey);
        }

    }

    /**
     * Returns an empty string rather than null when the metadata has no display name, so dotted
     * names never contain "null".
     */
    public static String getDisplayName(IMetadata iMetadata) {
        return iMetadata.getDisplayName() != null ? iMetadata.getDisplayName().getLocaleValue() : "";
    }

    /**
     * Replaces every row of toEntry with one copied row per row of fromEntry, keeping their order.
     */
    public static void copyEntry(DynamicObjectCollection fromEntry, DynamicObjectCollection toEntry) {
        toEntry.clear();
        for (DynamicObject fromRow : fromEntry) {
            DynamicObject toRow = toEntry.addNew();
            copyRow(fromRow, toRow);
        }
    }

    /**
     * Copies each property that both row types share by name; unlike the model path, id, seq and
     * pid are copied too when both types have them.
     */
    public static void copyRow(DynamicObject fromRow, DynamicObject toRow) {
        DataEntityPropertyCollection fromProperties = fromRow.getDynamicObjectType().getProperties();
        DataEntityPropertyCollection toProperties = toRow.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : toProperties) {
            String key = property.getName();
            if (fromProperties.containsKey(key)) {
                toRow.set(key, fromRow.get(key));
            }
        }
    }

    /**
     * Returns false for id, seq, pid and isGroupNode, which the model manages itself when rows are
     * inserted; the match is case-sensitive.
     */
    public static boolean couldModelSetField(String key) {
        List<String> keys = new ArrayList<>();
        keys.add("id");
        keys.add("seq");
        keys.add("pid");
        keys.add("isGroupNode");

        return !keys.contains(key);
    }


}
