/*
 * Fills the printable text of contract clauses by replacing 【key】 markers with values. The markers
 * in the selected template's clauses are split into keys whose definition names a field on the
 * source bill (rows of yem_cn_outfiledentry) and keys the user must fill by hand (rows of
 * yem_cn_dynacfieldentry). Clause rows are copied into yem_cn_termsentry, and their print text is
 * built from bill values and manual contents. Picker forms opened from manual rows return through
 * the back* methods, which re-render the clause rows. Both key entries must be filled before
 * substitution, because each rendering pass re-reads them from the form model.
 */
package yem.wm.cn.weboffice.contemp.utils;

import cn.hutool.core.date.DateUtil;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import yem.base.common.utils.YEM;

/**
 * @method:合同模板
 */
public class ContractTemplateUtil {
    /**
     * @count:提取【】里面的字段 temp 需要替换空【】
     */
    public static String cutOutString(String key, List<String> scoopField) {
        // Returns the text with only the first 【…】 marker cut out, or "" when no 【 remains. If no
        // 】 follows the first 【, only the text before the 【 is returned and no name is added.
        // Each new name inside a marker is added once to scoopField. Example: "甲【a】乙【b】" gives
        // "甲乙【b】" and adds "a".
        String result = "";
        if (key.contains("【")) {
            // The field name is taken from between the first 【 and the next 】 after it.
            int start = key.indexOf("【");
            // Searching from start means a 】 that appears before the first 【 is ignored.
            int end = key.indexOf("】", start);
            if (end < 0) {
                return key.substring(0, start);
            }
            String substring = key.substring(start + 1, end);
            result = key.substring(0, start) + key.substring(end + 1);
            if (!scoopField.contains(substring)) {
                scoopField.add(substring);
            }
        }
        return result;
    }

    /**
     * @count:判断一个单据字段是否存在当前单据中
     */
    public static void hollowFieldHasOrNo(String field, List<String> scoopFieldNew, IFormView view, DynamicObject clausecontrast) {
        // Adds field to scoopFieldNew when its definition clausecontrast cannot be matched to the
        // current bill. That is the case when the definition is null, its yem_fieldkey is empty,
        // or no property of the bill's main type or of its direct entry types has that name.
        // buildDynamicEntry treats scoopFieldNew as the keys the user must fill in by hand.
        String name = view.getEntityId();
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(name);
        if (clausecontrast != null) {
            String fieldkey = clausecontrast.getString("yem_fieldkey");
            if (StringUtils.isNotEmpty(fieldkey)) {
                boolean whether = false;
                List<IDataEntityType> entryTypes = new ArrayList<>();
                for (IDataEntityProperty item : entityType.getProperties()) {
                    // Link entries are skipped, so their fields never count as a match. Entry
                    // types are collected in the same pass and searched below, but fields of
                    // entries nested inside them are not searched.
                    if (item instanceof EntryProp && !(item instanceof LinkEntryProp)) {
                        entryTypes.add(((EntryProp) item).getItemType());
                    }
                    String fieldname = item.getName();
                    if (fieldname.equals(fieldkey)) {
                        whether = true;
                    }
                }
                if (entryTypes.size() > 0) {
                    for (IDataEntityType iDataEntityType : entryTypes) {
                        for (IDataEntityProperty property : iDataEntityType.getProperties()) {
                            String fieldname = property.getName();
                            if (fieldname.equals(fieldkey)) {
                                whether = true;
                            }
                        }
                    }
                }
                if (!whether) {
                    scoopFieldNew.add(field);
                }
            } else {
                scoopFieldNew.add(field);
            }
        } else {
            scoopFieldNew.add(field);
        }

    }

    /**
     * @count:创建一个镂空字段实体
     */
    public static void createHollowEntry(IFormView parentView, DynamicObject entity) {
        // Appends one row to the manual-input entry from a key definition; a null definition adds
        // nothing.
        IDataModel model = parentView.getModel();
        if (entity != null) {
            int row = model.createNewEntryRow("yem_cn_dynacfieldentry");
            model.setValue("yem_fieldname", entity.getString("name"), row);
            model.setValue("yem_fieldkey", entity.getString("yem_clausekey"), row);
            DynamicObject yem_fieldtype = entity.getDynamicObject("yem_fieldtype");
            // The type reference is reloaded from cache to read its yem_keytype string, for
            // example "ComboProp", which setLockContent and skipControlForm later rely on. With no
            // type, yem_fieldtype is set to "".
            String fieldtype = yem_fieldtype != null ? BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(yem_fieldtype.getLong("id")), yem_fieldtype.getDataEntityType().getName())
                    .getString("yem_keytype") : "";
            model.setValue("yem_fieldtypef7", yem_fieldtype, row);
            model.setValue("yem_fieldtype", fieldtype, row);
        }
    }

    /**
     * @count:创建一个输出单据的key
     */
    public static void setEntryBillkey(Map<String, DynamicObject> map, String key, IFormView compView, IFormView view) {
        // Adds one row to yem_cn_outfiledentry that records where the value of key is read from.
        // map.get(key) must not be null, otherwise getPkValue throws.
        IDataModel model = compView.getModel();
        DynamicObject clausecontrast = map.get(key);
        // Reloading from cache makes yem_field, yem_clausekey and yem_format readable even when
        // the map holds only a reference.
        clausecontrast = BusinessDataServiceHelper.loadSingleFromCache(clausecontrast.getPkValue(), clausecontrast.getDataEntityType().getName());
        int row = model.createNewEntryRow("yem_cn_outfiledentry");
        String yem_field = clausecontrast.getString("yem_field");
        String field = "";
        String fieldaf = "";
        // yem_field is either a header field key or "entry.field", split at the first dot.
        // Example: "entry1.price" gives yem_bill "price" and yem_entrykey "entry1", while "billno"
        // gives yem_bill "billno" and yem_entrykey "".
        if (yem_field.contains(".")) {
            field = yem_field.substring(0, yem_field.indexOf("."));
            fieldaf = yem_field.substring(yem_field.indexOf(".") + 1);
            model.setValue("yem_bill", fieldaf, row);
        } else {
            model.setValue("yem_bill", yem_field, row);
        }
        // The display name comes from the bill's main type for header fields and from the entry
        // collection's row type for entry fields. A key not found there gives a null property and
        // a NullPointerException.
        if (field.equals("")) {
            DynamicProperty property = EntityMetadataCache.getDataEntityType(view.getEntityId()).getProperty(yem_field);
            model.setValue("yem_billfieldname", property.getDisplayName(), row);
        } else {
            DynamicObjectCollection coll = view.getModel().getDataEntity(true).getDynamicObjectCollection(field);
            DynamicProperty property = coll.getDynamicObjectType().getProperty(fieldaf);
            model.setValue("yem_billfieldname", property.getDisplayName(), row);
        }
        model.setValue("yem_clausekey", clausecontrast.getString("yem_clausekey"), row);
        model.setValue("yem_entrykey", field, row);
        // yem_format_bdwk holds a property type name such as "DecimalProp"; getScoopValue's switch
        // uses it to pick the conversion.
        model.setValue("yem_format_bdwk", clausecontrast.getString("yem_format"), row);
    }

    /**
     * @count:获取目标单据key对应数据中间库key
     */
    public static Map<String, DynamicObject> getKey(IFormView view) {
        // Maps each output row's yem_clausekey to the row. Collectors.toMap throws
        // IllegalStateException when two rows share a key.
        DynamicObjectCollection entryRows = view.getModel().getEntryEntity("yem_cn_outfiledentry");
        // 单据字段、 从哪张源单据获取
        return entryRows.stream().collect(Collectors.toMap(x -> x.getString("yem_clausekey"), y -> y));
    }

    /**
     * @method:获取key对应的值
     */
    public static Map<String, String> getScoopValue(String entrykey, DynamicObject bill, IFormView view) {
        // Reads the raw value from the source bill. An entry field uses only the first entry row,
        // so an empty entry gives empty strings; a header field is read directly.
        DynamicObject dataEntity = view.getModel().getDataEntity(true);
        Object fieldValue = null;
        String yem_bill = bill.getString("yem_bill");
        //获取值
        Map<String, String> map = new HashMap<>();
        if (StringUtils.isNotEmpty(entrykey)) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection(entrykey);
            if (entryEntity.size() > 0) {
                fieldValue = entryEntity.get(0).get(yem_bill);
            }
        } else {
            fieldValue = dataEntity.get(yem_bill);
        }
        String value = "";
        String englishValue = "";
        String format = bill.getString("yem_format_bdwk");
        // A null value, an empty format or a format not listed below leaves both strings as "".
        // setupdateValue treats "" as "keep the marker".
        if (StringUtils.isNotEmpty(format) && fieldValue != null) {
            switch (format) {
                case "BasedataProp"://基础资料
                case "UserProp"://用户
                case "OrgProp"://组织
                case "CurrencyProp"://币别
                case "UnitProp"://计量单位
                    DynamicObject basevalue = (DynamicObject) fieldValue;
                    value = basevalue.getLocaleString("name").getLocaleValue_zh_CN();
                    englishValue = basevalue.getLocaleString("name").getLocaleValue_en();
                    // A missing English name falls back to the Chinese name.
                    englishValue = englishValue == null ? value : englishValue;
                    break;
                case "BooleanProp"://布尔
                    Boolean boolValue = (Boolean) fieldValue;
                    // Unboxing fails if the stored value is not a Boolean, since the cast is
                    // unchecked against the format.
                    if (boolValue) {
                        value = "是";
                        englishValue = "true";
                    } else {
                        value = "否";
                        englishValue = "false";
                    }
                    break;
                case "TextProp"://文本
                    if (StringUtils.isNotEmpty((String) fieldValue)) {
                        value = (String) fieldValue;
                        englishValue = (String) fieldValue;
                    }
                    break;
                case "MuliLangTextProp"://多语言
                    value = ((ILocaleString) fieldValue).getLocaleValue_zh_CN();
                    englishValue = ((ILocaleString) fieldValue).getLocaleValue_en();
                    break;
                case "PriceProp"://价格
                case "QtyProp"://数量
                case "AmountProp"://金额
                case "DecimalProp"://小数
                    BigDecimal bigvalue = (BigDecimal) fieldValue;
                    // Only positive numbers are written, rounded half-up to two places: 12.345
                    // becomes "12.35", while zero and negative values leave "".
                    if (bigvalue.compareTo(BigDecimal.ZERO) > 0) {
                        bigvalue = bigvalue.setScale(2, RoundingMode.HALF_UP);
                        value = bigvalue + "";
                        englishValue = bigvalue + "";
                    }
                    break;
                case "ComboProp"://下拉选择
                    String comvalue = (String) fieldValue;
                    if (StringUtils.isNotEmpty(comvalue)) {
                        // The stored combo value is matched against the items of the bill's combo
                        // property by value; when no item matches, both strings stay "".
                        MainEntityType type = MetadataServiceHelper.getDataEntityType(dataEntity.getDataEntityType().getName());
                        ComboProp comboProp = (ComboProp) type.findProperty(yem_bill);
                        List<ValueMapItem> comboItems = comboProp.getComboItems();
                        for (ValueMapItem comboItem : comboItems) {
                            if (comboItem.getValue().equals(comvalue)) {
                                value = comboItem.getName().getLocaleValue_zh_CN();
                                englishValue = comboItem.getName().getLocaleValue_en();
                            }
                        }
                    }
                    break;
                case "DateTimeProp"://日期时间
                case "DateProp"://日期
                    Date date = (Date) fieldValue;
                    // The Chinese text uses the year/month/day character pattern in the server's
                    // default time zone; the English text uses hutool's yyyy-MM-dd pattern.
                    ZoneId zoneId = ZoneId.systemDefault();
                    ZonedDateTime zonedDateTime = date.toInstant().atZone(zoneId);
                    LocalDate localDate = zonedDateTime.toLocalDate();
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
                    value = localDate.format(formatter);
                    englishValue = DateUtil.format(date, "yyyy-MM-dd");
                    break;
                case "MulBasedataProp"://多选基础资料
                    // Names are read from each row's fbasedataid. Duplicates are dropped,
                    // first-appearance order is kept, and the names are joined with "、", so names
                    // A, B, A become "A、B".
                    DynamicObjectCollection dycollValue = (DynamicObjectCollection) fieldValue;
                    List<String> chineseValue = new ArrayList<>();
                    List<String> engValue = new ArrayList<>();
                    for (DynamicObject dycoll : dycollValue) {
                        String cnValue = dycoll.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue_zh_CN();
                        String enValue = dycoll.getDynamicObject("fbasedataid").getLocaleString("name").getLocaleValue_en();
                        if (!chineseValue.contains(cnValue)) {
                            chineseValue.add(cnValue);
                        }
                        if (!engValue.contains(enValue)) {
                            engValue.add(enValue);
                        }
                    }
                    value = String.join("、", chineseValue);
                    englishValue = String.join("、", engValue);
                    break;
                case "IntegerProp"://整数
                    Integer integer = (Integer) fieldValue;
                    // Zero is treated as empty and leaves both strings "".
                    if (integer != 0) {
                        value = integer + "";
                        englishValue = integer + "";
                    }
                    break;
            }
        }
        // Callers read the "value" key; "englishValue" is filled the same way but used only by
        // callers that ask for it.
        map.put("value", value);
        map.put("englishValue", englishValue);
        return map;
    }

    /**
     * @method:替换值
     */
    public static String setupdateValue(String value, String updateafter, String clausekey) {
        // String.replace changes every 【clausekey】 in the text, not only the first. A null or
        // empty value returns the text unchanged, so the marker stays visible for manual filling.
        if (StringUtils.isNotEmpty(value)) {
            updateafter = updateafter.replace("【" + clausekey + "】", value);
        }
        return updateafter;
    }

    /**
     * @method:获取中间表key数据
     */
    public static Map<String, DynamicObject> getDynamicKey(IFormView parentView) {
        // Maps each manual-input row's yem_fieldkey to the row; duplicate keys make toMap throw
        // IllegalStateException.
        DynamicObjectCollection entryRows = parentView.getModel().getEntryEntity("yem_cn_dynacfieldentry");
        return entryRows.stream().collect(Collectors.toMap(x -> x.getString("yem_fieldkey"), y -> y));
    }

    /**
     * @method:设置填充颜色
     */
    public static void backgroundColor(DynamicObject entity, String color, IFormView view) {
        // 获取输出的key
        String billKey = entity.getString("yem_bill");
        //获取当前单据的元数据
        //读取单据字段的元数据
        String idByNumber = MetadataDao.getIdByNumber(view.getEntityId(), MetaCategory.Entity);
        // The bill form's runtime metadata is read so that date-range controls covering billKey
        // can be found.
        EntityMetadata meta = (EntityMetadata) MetadataDao.readRuntimeMeta(idByNumber, MetaCategory.Entity);
        List<EntityItem<?>> items = meta.getItems();
        for (EntityItem<?> entityItem : items) {
            // A date-range field shows its start and end fields as one control, so a key matching
            // either end is replaced by the range field's own key before colouring.
            if (entityItem instanceof DateRangeField) {
                DateRangeField item = (DateRangeField) entityItem;
                String startDateFieldKey = item.getStartDateFieldKey();
                String endDateFieldKey = item.getEndDateFieldKey();
                //如果查到匹配的日期组合就替换key
                if (billKey.equals(startDateFieldKey) || billKey.equals(endDateFieldKey)) {
                    billKey = item.getKey();
                }
            }
        }
        String entrykey = entity.getString("yem_entrykey");
        // A non-empty entry key means an entry field; the entry key, field key, row index 0 and
        // colour are passed on. This matches getScoopValue, which reads only the first entry row.
        if (!"".equals(entrykey)) {//分录
            // 改变字段的颜色
            YEM.changeCellColor(view, entrykey, billKey, 0, color);
        } else {
            YEM.changeCtlColor(view, billKey, color);
        }
    }

    /**
     * @method:赋值替换值
     */
    public static void getFieldValue2UpdateAfter(IFormView view, IFormView compView) {
        // For each clause row, builds the print text from yem_updateafter; yem_updateafter itself
        // is never modified, so rendering can be repeated.
        IDataModel compModel = compView.getModel();
        DynamicObject dataEntity = compModel.getDataEntity(true);
        DynamicObjectCollection yem_clauseimport = dataEntity.getDynamicObjectCollection("yem_cn_termsentry");
        for (int i = 0; i < yem_clauseimport.size(); i++) {
            DynamicObject clauseimport = yem_clauseimport.get(i);
            //获取条款内容
            String yem_updateafter = clauseimport.getString("yem_updateafter");
            // Both maps are read from compView's entries, so buildDynamicEntry must have filled
            // them for any substitution to happen.
            List<String> list = new ArrayList();
            //获取key
            Map<String, DynamicObject> map = getKey(compView);
            //获取中间表key
            Map<String, DynamicObject> dynamicKey = getDynamicKey(compView);
            String updatebefore = yem_updateafter;
            // Each cutOutString call removes one marker and records its key, so repeated calls
            // collect the keys in text order. The bound shrinks with the string, and once no 【
            // remains cutOutString returns "" and the loop ends. Example: "甲【a】乙【b】" collects
            // ["a", "b"].
            for (int j = 0; j < updatebefore.length(); j++) {
                updatebefore = cutOutString(updatebefore, list);
            }
            String context = yem_updateafter;
            for (String key : list) {
                // Bill-backed keys are replaced first. A manual key with the same name then finds
                // a marker only if the bill value was empty.
                if (map.containsKey(key)) {
                    DynamicObject bill = map.get(key);
                    String yem_clausekey = bill.getString("yem_clausekey");
                    String yem_entrykey = bill.getString("yem_entrykey");
                    //获取值
                    Map<String, String> scoopValue = getScoopValue(yem_entrykey, bill, view);
                    String value = scoopValue.get("value");
                    context = setupdateValue(value, context, yem_clausekey);
                    if (map.containsKey(key)) {
                        // seq is 1-based, so seq - 1 is the output row index; the Chinese value,
                        // possibly "", is shown there.
                        compModel.setValue("yem_billcontent", value, map.get(key).getInt("seq") - 1);
                    }
                }
                if (dynamicKey.containsKey(key)) {
                    DynamicObject bill = dynamicKey.get(key);
                    String contentvalue = bill.getString("yem_contentvalue");
                    // Empty manual content keeps the 【key】 marker in the print text.
                    if (YEM.isNotEmpty(contentvalue)) {
                        context = setupdateValue(contentvalue, context, key);
                    }
                }
            }
            // The print field and its _tag twin always receive the same text.
            compModel.setValue("yem_printclause", context, i);
            compModel.setValue("yem_printclause_tag", context, i);
        }
    }

    /**
     * @method:锁定输出内容是否可手动输入
     */
    public static void setLockContent(int rowIndex, IFormView view) {
        // Locks the manual content cell for types whose value is chosen in a picker form opened by
        // skipControlForm, and unlocks it for other types. A row without a type is left as it is.
        DynamicObject fieldtypef7 = (DynamicObject) view.getModel().getValue("yem_fieldtypef7", rowIndex);
        if (fieldtypef7 != null) {
            fieldtypef7 = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(fieldtypef7.getLong("id")), fieldtypef7.getDynamicObjectType().getName());
            String yem_keytype = fieldtypef7.getString("yem_keytype");
            List<String> keytype = Arrays.asList("ComboProp", "BasedataProp", "UnitProp", "UserProp", "OrgProp", "CurrencyProp", "MulBasedataProp", "DateTimeProp");
            view.setEnable(!keytype.contains(yem_keytype), rowIndex, "yem_contentvalue");
        }
    }

    /**
     * @method:当被改变的时候给单元格赋值一个颜色
     */
    public static void changeColourSetting(int rowIndex, IFormView view) {
        // yem_change is unboxed, so it must not be null; each of the five listed cells of the term
        // row receives the given colour.
        Boolean change = (Boolean) view.getModel().getValue("yem_change", rowIndex);
        String[] fieldList = {"yem_termtype", "yem_updatebefore", "yem_change", "yem_clausename", "yem_printclause"};
        for (String field : fieldList) {
            if (change) {
                YEM.changeCellColor(view, "yem_cn_termsentry", field, rowIndex, "rgba(240,232,229,0.8)");
            } else {
                YEM.changeCellColor(view, "yem_cn_termsentry", field, rowIndex, "rgba(240,232,229,0.8)");
            }
        }

    }

    /**
     * @method: 当客户设置好模板显示新的颜色
     */
    public static void updateTemplateColor(String color, IFormView view, IDataModel model) {
        // Colours the bill control behind each output row. It has an effect only after
        // buildDynamicEntry has created those rows.
        DynamicObjectCollection yem_billentrykey = model.getEntryEntity("yem_cn_outfiledentry");
        for (DynamicObject billentrykey : yem_billentrykey) {
            //更新每条单据字段的颜色
            backgroundColor(billentrykey, color, view);
        }
    }

    /**
     * @method:构建模版信息
     */
    public static void buildDynamicEntry(Map<String, DynamicObject> map, IFormView compView, IFormView view) {
        //先把输出字段清空
        compView.getModel().deleteEntryData("yem_cn_outfiledentry");
        // 取出条款里面镂空的字段 清空
        List<String> scoopField = getHollowFieldList(compView.getModel());
        //取出不在当前帐中的字段重新赋值
        List<String> scoopFieldNew = new ArrayList();
        // map holds key definitions. Keys without a definition are skipped here and below, so they
        // get no row of either kind and their markers stay in the text. Example: for template keys
        // a, b and c, where a's field exists on the bill, b's field does not and c has no
        // definition, b gets a manual row, a gets an output row and c is dropped.
        if (scoopField.size() > 0) {
            //遍历字段如果该字段存在当前帐里面
            for (String field : scoopField) {
                if (!map.containsKey(field)) {
                    continue;
                }
                hollowFieldHasOrNo(field, scoopFieldNew, view, map.get(field));
            }
        }

        //获取那些字段镂空了来辅助生成单据，先清空动态字段
        compView.getModel().deleteEntryData("yem_cn_dynacfieldentry");

        // Manual rows are created in the order keys first appear in the template clauses.
        if (scoopFieldNew.size() > 0) {
            //创建镂空的展示字段
            for (String field : scoopFieldNew) {
                if (!map.containsKey(field)) {
                    continue;
                }
                createHollowEntry(compView, map.get(field));
            }
        }

        //在scoopField中除去不存在字段list的存在scoopFieldNew中的 剩下当前帐单据中有的字段
        Map<String, DynamicObject> mapList = new HashMap();
        // Keys not needing manual input go into a HashMap, so each key appears once and output
        // rows follow hash order rather than template order.
        for (String field : scoopField) {
            if (!scoopFieldNew.contains(field)) {
                if (map.containsKey(field)) {
                    if (map.get(field) != null) {
                        mapList.put(field, map.get(field));
                    }
                }
            }
        }
        //先清空
        compView.getModel().deleteEntryData("yem_cn_outfiledentry");
        // Each entry of mapList creates one output row through setEntryBillkey.
        if (mapList.size() > 0) {
            for (String key : mapList.keySet()) {
                //创建被更改的的单据字段key
                setEntryBillkey(mapList, key, compView, view);
            }
        }
    }

    /**
     * @method:获取条款中镂空的字段
     */
    private static List<String> getHollowFieldList(IDataModel model) {
        // Collects keys only from template clause rows that have a term name. bringOutContractTerm
        // still copies rows without one, so their markers never get rows of either kind. With no
        // template the list is empty.
        DynamicObject template = (DynamicObject) model.getValue("yem_template");
        List<String> scoopField = new ArrayList<>();
        if (template != null) {
            template = BusinessDataServiceHelper.loadSingleFromCache(template.getPkValue(), template.getDynamicObjectType().getName());
            // 模板条
            DynamicObjectCollection entryRows = template.getDynamicObjectCollection("yem_cn_htmb_httk");
            for (DynamicObject entity : entryRows) {
                DynamicObject termname = entity.getDynamicObject("yem_termname");
                if (termname != null) {
                    String clausescontent = entity.getString("yem_clausescontent");
                    if (StringUtils.isNotEmpty(clausescontent)) {
                        // The contains check stops calling cutOutString once no marker is left, so
                        // the remaining passes change nothing.
                        for (int i = 0; i < clausescontent.length(); i++) {
                            if (clausescontent.contains("【")) {
                                clausescontent = cutOutString(clausescontent, scoopField);
                            }
                        }
                    }
                }
            }
        }
        return scoopField;
    }

    /**
     * @method:获取模板数据
     */
    public static void bringOutContractTerm(IDataModel model, IFormView parentView, IFormView view) {
        // The term entry is cleared even when no template is chosen. The final substitution reads
        // view's output and manual entries, with parentView as the source bill, so
        // buildDynamicEntry should run first.
        DynamicObject template = (DynamicObject) model.getValue("yem_template");
        model.deleteEntryData("yem_cn_termsentry");
        if (template != null) {
            template = BusinessDataServiceHelper.loadSingleFromCache(template.getPkValue(), template.getDynamicObjectType().getName());
            // 模板条
            DynamicObjectCollection entryRows = template.getDynamicObjectCollection("yem_cn_htmb_httk");
            for (DynamicObject entity : entryRows) {
                // One term row is created per template clause row, in template order.
                int row = model.createNewEntryRow("yem_cn_termsentry");
                // yem_termbillno fills both the term type and the English clause name.
                model.setValue("yem_termtype", entity.getString("yem_termbillno"), row);
                model.setValue("yem_clausenameeng", entity.getString("yem_termbillno"), row);
                DynamicObject termname = entity.getDynamicObject("yem_termname");
                if (termname != null) {
                    termname = BusinessDataServiceHelper.loadSingleFromCache(termname.getPkValue(), termname.getDynamicObjectType().getName());
                    String clausechina = termname.getString("yem_clausechina");
                    // Only the Chinese text of the clause name is set; other languages stay empty.
                    LocaleString locStr = new LocaleString();
                    locStr.setLocaleValue_zh_CN(clausechina);
                    model.setValue("yem_clausename", locStr, row);
                    model.setValue("yem_clausetype", termname.getString("yem_clausechina"), row);
                }
                String clausescontent = entity.getString("yem_clausescontent");
                // The before, after and print texts start out identical, so changAdjustTrue
                // reports no change until yem_updateafter is edited.
                model.setValue("yem_updatebefore", clausescontent, row);
                model.setValue("yem_updatebefore_tag", clausescontent, row);
                model.setValue("yem_updateafter", clausescontent, row);
                model.setValue("yem_updateafter_tag", clausescontent, row);
                model.setValue("yem_printclause", clausescontent, row);
                model.setValue("yem_printclause_tag", clausescontent, row);
            }
        }
        //赋值
        ContractTemplateUtil.getFieldValue2UpdateAfter(parentView, view);
    }

    /**
     * @method:获取当前条款的使用缺省替换状态
     */
    public static void changAdjustTrue(int rowIndex, IDataModel model) {
        // yem_updatebefore must not be null, or equals throws; a null yem_updateafter just gives
        // true.
        String updatebefore = (String) model.getValue("yem_updatebefore", rowIndex);
        String updateafter = (String) model.getValue("yem_updateafter", rowIndex);
        Boolean ischange = !updatebefore.equals(updateafter) ? true : false;
        model.setValue("yem_change", ischange, rowIndex);
    }

    /**
     * @method:加载单据的值赋值给内容，用来排版
     */
    public static void updateBeforeValue(int rowIndex, String updateafter, IFormView view, IFormView parentView) {
        // Rebuilds one row's print text from the edited text updateafter. Output and manual
        // entries come from view, and bill values come from parentView.
        List<String> list = new ArrayList();
        //获取key
        Map<String, DynamicObject> map = getKey(view);
        DynamicObjectCollection entryRows = view.getModel().getEntryEntity("yem_cn_dynacfieldentry");
        // This is the same mapping as getDynamicKey, so duplicate yem_fieldkey values throw here
        // too.
        Map<String, DynamicObject> collect = entryRows.stream().collect(Collectors.toMap(x -> x.getString("yem_fieldkey"), y -> y));
        String updatebefore = updateafter;
        // As in getFieldValue2UpdateAfter, repeated cutOutString calls collect every marker key in
        // text order.
        for (int j = 0; j < updatebefore.length(); j++) {
            updatebefore = cutOutString(updatebefore, list);
        }
        updateafter = setContentValue(updateafter, list, map, collect, parentView);
        view.getModel().setValue("yem_printclause", updateafter, rowIndex);
        view.getModel().setValue("yem_printclause_tag", updateafter, rowIndex);
    }

    /**
     * @method:排版赋值
     */
    public static String setContentValue(String updateafter, List<String> list, Map<String, DynamicObject> map, Map<String, DynamicObject> collect, IFormView parentView) {
        // For each key, the bill value is substituted first and the manual content second; keys
        // found in neither map keep their marker.
        for (String key : list) {
            //加载单据的值
            if (map.containsKey(key)) {
                DynamicObject bill = map.get(key);
                String clausekey = bill.getString("yem_clausekey");
                String entrykey = bill.getString("yem_entrykey");
                Map<String, String> scoopValue = getScoopValue(entrykey, bill, parentView);
                String value = scoopValue.get("value");
                updateafter = setupdateValue(value, updateafter, clausekey);
            }

            //加载下拉选择或者时间类型的值
            if (collect.containsKey(key)) {
                DynamicObject bill = collect.get(key);
                String value = bill.getString("yem_contentvalue");
                if (YEM.isNotEmpty(value)) {
                    updateafter = setupdateValue(value, updateafter, key);
                }
            }
        }
        return updateafter;
    }

    /**
     * @method:排版替换，当输出内容发生改变的时候可以直接替换到整段文字
     */
    public static void updateAfterValue(int rowIndex, IFormView view, IFormView parentView) {
        // Runs after the manual content of one row changes. It re-renders every clause row whose
        // yem_updateafter mentions that row's key.
        DynamicObject entity = view.getModel().getEntryRowEntity("yem_cn_dynacfieldentry", rowIndex);
        String content = entity.getString("yem_contentvalue");
        String fieldkey = entity.getString("yem_fieldkey");
        DynamicObjectCollection entryRows = view.getModel().getEntryEntity("yem_cn_termsentry");
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject clauseimport = entryRows.get(i);
            String updateafter = clauseimport.getString("yem_updateafter");
            replaceContent(content, fieldkey, i, updateafter, view, parentView);
        }
    }

    /**
     * @method:替换
     */
    public static void replaceContent(String captionCn, String fieldkey, int i, String yem_updatebefore, IFormView view, IFormView parentView) {
        // A plain substring test on the key without brackets: key "a" also matches any text that
        // contains the letter a, and such rows are re-rendered as well. Rows that do not match
        // keep their print text.
        if (yem_updatebefore.contains(fieldkey)) {
            List<String> list = new ArrayList();
            //获取key
            Map<String, DynamicObject> map = getKey(view);
            //获取中间表数据
            Map<String, DynamicObject> dynamicKey = getDynamicKey(view);
            String updatebefore = yem_updatebefore;
            for (int j = 0; j < updatebefore.length(); j++) {
                updatebefore = cutOutString(updatebefore, list);
            }
            String context = yem_updatebefore;
            // The print text is rebuilt from the given base text. captionCn then fills any
            // 【fieldkey】 marker still left, which is the case when no non-empty stored content
            // replaced it.
            context = setContentValue(context, list, map, dynamicKey, parentView);
            context = setupdateValue(captionCn, context, fieldkey);
            view.getModel().setValue("yem_printclause", context, i);
            view.getModel().setValue("yem_printclause_tag", context, i);
        }
    }

    /**
     * @method:跳转提供用户可以手动选择的控件
     */
    public static void skipControlForm(AbstractBillPlugIn plugin) {
        IFormView view = plugin.getView();
        IDataModel model = view.getModel();
        // Works on the current row of the manual-input entry; its type decides which picker form
        // opens.
        int index = model.getEntryCurrentRowIndex("yem_cn_dynacfieldentry");
        DynamicObject entity = model.getEntryRowEntity("yem_cn_dynacfieldentry", index);
        DynamicObject fieldtypef7 = entity.getDynamicObject("yem_fieldtypef7");
        if (fieldtypef7 != null) {
            fieldtypef7 = BusinessDataServiceHelper.loadSingleFromCache(fieldtypef7.getPkValue(), fieldtypef7.getDynamicObjectType().getName());
            String keytype = fieldtypef7.getString("yem_keytype");
            if (StringUtils.isNotEmpty(keytype)) {
                // Types not listed here, such as text, open no picker, and their cell stays
                // editable through setLockContent.
                switch (keytype) {
                    case "BasedataProp"://基础资料
                    case "UnitProp"://计量单位
                    case "UserProp"://用户
                    case "OrgProp"://组织
                    case "CurrencyProp"://币别
                    case "MulBasedataProp"://多选基础资料
                        skipInitialValue(fieldtypef7, plugin);
                        break;
                    case "ComboProp"://下拉选择
                        skipPullDownList(fieldtypef7, plugin);
                        break;
                    case "DateTimeProp"://日期时间
                        skipDateControl("md_forexquote_date", "", plugin);
                        break;
                }
            }
        }
    }

    /**
     * @method:基础资料
     */
    private static void skipInitialValue(DynamicObject fieldtypef7, AbstractBillPlugIn plugin) {
        // The base-data picker receives the number of the type's yem_billkey; without yem_billkey
        // no form opens.
        DynamicObject yem_billkey = fieldtypef7.getDynamicObject("yem_billkey");
        if (yem_billkey != null) {
            skipDateControl("yem_cn_basedata", yem_billkey.getString("number"), plugin);
        }
    }

    /**
     * @method:下拉选择变量数据
     */
    private static void skipPullDownList(DynamicObject fieldtypef7, AbstractBillPlugIn plugin) {
        // Each option row becomes a map with the keys EnName, CnName, Value and an empty ImageKey.
        // With no option rows no form opens.
        DynamicObjectCollection entryRows = fieldtypef7.getDynamicObjectCollection("yem_cn_zdle_xlfl");
        List<Map<String, Object>> list = new ArrayList();
        for (DynamicObject entity : entryRows) {
            Map<String, Object> map = new HashMap();
            map.put("EnName", entity.getLocaleString("yem_fcaption").getLocaleValue_en());
            map.put("CnName", entity.getLocaleString("yem_fcaption").getLocaleValue_zh_CN());
            map.put("Value", entity.getString("yem_fvalue"));
            map.put("ImageKey", "");
            list.add(map);
        }
        if (list.size() > 0) {
            skipDateControl("yem_cn_comboitemssel", list, plugin);
        }
    }

    /**
     * @method:跳转控件表单
     */
    private static void skipDateControl(String formKey, Object param, AbstractBillPlugIn plugin) {
        // Every picker opens modal in add-new status. The form key is also the close-callback
        // action id, so the plugin can tell which picker returned and call the matching back*
        // method.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(formKey);
        if (YEM.isNotEmpty(param)) {
            showParameter.setCustomParam("comboProp", param);
        }
        showParameter.setCloseCallBack(new CloseCallBack(plugin, formKey));
        plugin.getView().showForm(showParameter);
    }

    /**
     * @method:跳转选择条款内容
     */
    public static void showForm(String itemKey, AbstractBillPlugIn plugin) {
        IFormView view = plugin.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> map = new HashMap();

        // Exactly one selected clause row is required; otherwise a tip is shown and no form opens.
        EntryGrid entryGrid = view.getControl("yem_cn_termsentry");
        int[] selectRows = entryGrid.getSelectRows();
        if (selectRows.length != 1) {
            view.showTipNotification("请选择一条数据！");
            return;
        }
        // The selected row index is used on the data collection, so grid and entry order are
        // assumed to match.
        DynamicObjectCollection entity = view.getModel().getDataEntity(true).getDynamicObjectCollection("yem_cn_termsentry");

        //被替换前呈现边框的字段陈述
        String updatebefore = entity.get(selectRows[0]).getString("yem_updatebefore");
        String printclause = entity.get(selectRows[0]).getString("yem_printclause");

        map.put("updatebefore", updatebefore);
        map.put("printclause", printclause);

        // The contract form receives the original template text and the current print text of the
        // selected row; itemKey is the callback action id.
        parameter.setCustomParams(map);
        parameter.setFormId("yem_cn_contracts");
        parameter.setCloseCallBack(new CloseCallBack(plugin, itemKey));
        view.showForm(parameter);
    }


    /**
     * @method:返回下拉选择的值
     */
    public static void backBasedValue(Object returnData, int index, IFormView view, IFormView parentView) {
        // returnData is cast to a list of option rows; null leaves the manual row and the clause
        // texts unchanged.
        List<DynamicObject> selectedItems = (List<DynamicObject>) returnData;
        if (selectedItems != null) {
            List<String> CnValue = new ArrayList<>();
            List<String> EnValue = new ArrayList<>();
            for (DynamicObject bill : selectedItems) {
                CnValue.add(bill.getLocaleString("yem_fcaption").getLocaleValue_zh_CN());
                EnValue.add(bill.getLocaleString("yem_fcaption").getLocaleValue_en());
            }
            // Chinese and English captions are joined with "、" in selection order into one
            // multi-language value.
            LocaleString local = new LocaleString();
            local.setLocaleValue_zh_CN(String.join("、", CnValue));
            local.setLocaleValue_en(String.join("、", EnValue));
            DynamicObject entity = view.getModel().getEntryRowEntity("yem_cn_dynacfieldentry", index);
            entity.set("yem_contentvalue", local);
            view.updateView("yem_cn_dynacfieldentry");
            // The cell is locked once a picker value is stored, and clause rows are then
            // re-rendered with the Chinese text.
            view.setEnable(false, index, "yem_contentvalue");
            updateCasule(entity, String.join("、", CnValue), view, parentView);

        }
    }

    /**
     * @method:更新单个或多个值
     */
    public static void updateCasule(DynamicObject entity, String captionCn, IFormView view, IFormView parentView) {
        // Re-renders every clause row from its original template text yem_updatebefore, whereas
        // updateAfterValue starts from yem_updateafter. Edits made to yem_updateafter are
        // therefore not reflected in print text rebuilt here.
        String fieldkey = entity.getString("yem_fieldkey");
        DynamicObjectCollection entryRows = view.getModel().getEntryEntity("yem_cn_termsentry");
        // 遍历条款数据
        for (int i = 0; i < entryRows.size(); i++) {
            DynamicObject entry = entryRows.get(i);
            String yem_updatebefore = entry.getString("yem_updatebefore");
            replaceContent(captionCn, fieldkey, i, yem_updatebefore, view, parentView);
        }
    }

    /**
     * @method:返回日期的值
     */
    public static void backDateValue(Object returnData, int index, IFormView view, IFormView parentView) {
        // The date is formatted with the Chinese year/month/day pattern in the default zone, and
        // only the Chinese text is stored.
        Date data = (Date) returnData;
        if (data != null) {
            LocaleString local = new LocaleString();
            ZoneId zoneId = ZoneId.systemDefault();
            ZonedDateTime zonedDateTime = data.toInstant().atZone(zoneId);
            LocalDate localDate = zonedDateTime.toLocalDate();
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日");
            String fcaptionCn = localDate.format(formatter);
            local.setLocaleValue_zh_CN(fcaptionCn);
            DynamicObject entity = view.getModel().getEntryRowEntity("yem_cn_dynacfieldentry", index);
            entity.set("yem_contentvalue", local);
            view.updateView("yem_cn_dynacfieldentry");
            view.setEnable(false, index, "yem_contentvalue");
            updateCasule(entity, fcaptionCn, view, parentView);
        }
    }

    /**
     * @method:返回单个下拉选项的值
     */
    public static void backPullDownValue(Object returnData, int index, IFormView view, IFormView parentView) {
        // A single option is returned; only its Chinese caption is stored and used to re-render
        // the clauses.
        DynamicObject data = (DynamicObject) returnData;
        if (data != null) {
            LocaleString local = new LocaleString();
            String yem_fcaptionCn = data.getLocaleString("yem_fcaption").getLocaleValue_zh_CN();
            local.setLocaleValue_zh_CN(yem_fcaptionCn);
            DynamicObject entity = view.getModel().getEntryRowEntity("yem_cn_dynacfieldentry", index);
            entity.set("yem_contentvalue", local);
            view.updateView("yem_cn_dynacfieldentry");
            view.setEnable(false, index, "yem_contentvalue");
            updateCasule(entity, yem_fcaptionCn, view, parentView);
        }
    }

}
