/*
 * Writes string values into typed fields of a form model or a DynamicObject. The conversion is
 * picked from a field-type code: base data records are looked up by an identifier field, dates are
 * parsed with one of four patterns, and combo values are matched against the field's dropdown
 * items. An "org" code writes the current organization id, and any other code stores the text
 * unchanged. The three setters share the same branch logic and differ only in where they write:
 * the header of the form model, one entry row of the form model, or a DynamicObject. getPageId
 * separately reads a page id from the form's custom parameters.
 */
package yem.wm.ocr.intel.voicedata.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import yem.base.common.utils.StringUtils;
import yem.base.common.utils.YEM;

public class VoiceDataUtils {

    /**
     * Reads a nested map under the custom parameter "params" and returns its "pageId" entry as a
     * string, or null when either key is absent.
     */
    public static String getPageId(IFormView view) {
        FormShowParameter fsp = view.getFormShowParameter();
        Map<String, Object> data = fsp.getCustomParams();
        String pageId = null;
        if (data.containsKey("params")) {
            Map<String, Object> params = (Map<String, Object>) data.get("params");
            if (params.containsKey("pageId")) {
                pageId = params.get("pageId").toString();
            }
        }
        return pageId;
    }

    /**
     * Sets one header field of the form model. For every type except "org", a non-empty default
     * value replaces the actual value before conversion. Its length is read unconditionally, so
     * yem_defaultvalue must not be null.
     */
    public static void setBillDynamicobject(String fromid, IDataModel pageModel, String yem_valuefiledtype, String yem_valueentity, String yem_actualvalue, String yem_identifierbasic, String yem_valueypename, String yem_defaultvalue) {
        if ("basedata".equals(yem_valuefiledtype)) {//基础资料
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            // getObjDynamicObject returns null for an empty type name or value, or when no record
            // matches, and the field is then set to null.
            pageModel.setValue(yem_valueentity, getObjDynamicObject(yem_valueypename, yem_identifierbasic, yem_actualvalue));
        } else if ("date".equals(yem_valuefiledtype) || "datetime".equals(yem_valuefiledtype)) {//日期
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            // Branch order matters: a value containing "-" takes the date-only pattern unless it
            // has a time that parses as a full date-time, which the "yyyy-MM-dd HH:mm:ss" branch
            // below handles.
            if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf("-") != -1 && (yem_actualvalue.indexOf(":") == -1 || !CheckFormat(yem_actualvalue))) {
                // A value such as "yyyy-MM-dd HH:mm" has a colon but fails the full date-time
                // check, so it lands here. SimpleDateFormat.parse(String) stops where the pattern
                // ends and ignores the trailing time, so only the date is kept.
                pageModel.setValue(yem_valueentity, parseDateHms(yem_actualvalue, "yyyy-MM-dd"));
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf("-") == -1 && !yem_actualvalue.contains("AM") && !yem_actualvalue.contains("PM")) {
                // Any value without "-" and without AM/PM is tried with the compact pattern. If it
                // does not parse, the field is set to null and the later branches are not tried.
                pageModel.setValue(yem_valueentity, parseDateHms(yem_actualvalue, "yyyyMMdd"));
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && CheckFormat(yem_actualvalue)) {
                // Reached only by values that contain "-" and ":" and already passed CheckFormat.
                pageModel.setValue(yem_valueentity, parseDateHms(yem_actualvalue, "yyyy-MM-dd HH:mm:ss"));
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf(",") != -1 && (yem_actualvalue.contains("AM") || yem_actualvalue.contains("PM"))) {
                // English 12-hour values need both a comma and AM or PM. A value that matches none
                // of the four branches leaves the field unchanged.
                pageModel.setValue(yem_valueentity, parseEnglishDateHms(yem_actualvalue));
            }
        } else if ("enum".equals(yem_valuefiledtype)) {//下拉框
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            // Only the text before the first colon is used, so "A:Label" is matched as "A". A
            // string made only of colons splits to an empty array, and nothing is set.
            String[] actualvalue = yem_actualvalue.split(":");
            if (actualvalue.length > 0) {
                Map<String, Object> downList = getDownList(fromid, yem_valueentity);
                // The token is first tried as an item value. Otherwise it is compared with each
                // item's display text, and the matching item value is stored. The loop does not
                // stop at a match, so if several items share that text, the last one iterated
                // wins.
                if (downList.containsKey(actualvalue[0])) {
                    pageModel.setValue(yem_valueentity, actualvalue[0]);
                } else {
                    Object value;
                    for (String key : downList.keySet()) {
                        value = downList.get(key);
                        if (value instanceof String && value.equals(actualvalue[0])) {
                            pageModel.setValue(yem_valueentity, key);
                        }
                    }
                }

            }
        } else if ("org".equals(yem_valuefiledtype)) {//组织
            // Both the actual and the default value are ignored here.
            pageModel.setValue(yem_valueentity, YEM.getCurrentOrgId());
        } else {
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            pageModel.setValue(yem_valueentity, yem_actualvalue);
        }
    }

    /**
     * Maps each combo item value of a header field to its display name. The names are stored as
     * LocaleString objects, while the entry overload stores their string form. fieldMark must name
     * a combo property of the entity.
     */
    public static Map<String, Object> getDownList(String fromMark, String fieldMark) {
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(fromMark);
        ComboProp comboProp = (ComboProp) entityType.findProperty(fieldMark);
        List<ValueMapItem> comboItems = comboProp.getComboItems();
        comboItems.get(0).getName();
        Map<String, Object> mapSetResult = new HashMap<>(16);
        for (ValueMapItem comboItem : comboItems) {
            String key = comboItem.getValue();
            LocaleString value = comboItem.getName();
            mapSetResult.put(key, value);
        }
        return mapSetResult;
    }


    /**
     * Finds the combo field inside the named entry and maps each item value to the text of its
     * name, skipping items whose text is empty. A new empty DynamicObject of the bill type is
     * created only to reach its property metadata. The result is an empty map when the entry or
     * the field is not found.
     */
    public static Map<String, Object> getDownList(String fromMark, String entry, String fieldMark) {
        // 获取单据标识的 DynamicObject
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(fromMark);

        // 获取 DynamicObject 的属性集合
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();

        // 创建一个 Map 用于存放结果
        HashMap<String, Object> mapSetResult = new HashMap<>();

        // 遍历属性集合
        for (IDataEntityProperty property : properties) {
            if (property instanceof EntryProp) {
                String entryName = property.getName();

                // 检查分录标识是否匹配
                if (entry.equals(entryName)) {
                    // 获取分录的属性集合
                    DataEntityPropertyCollection entryProperties = ((EntryProp) property).getDynamicCollectionItemPropertyType().getProperties();

                    // 遍历分录的属性集合
                    for (IDataEntityProperty entryProperty : entryProperties) {
                        String fileName = entryProperty.getName();

                        // 检查字段标识是否匹配
                        if (fileName.equals(fieldMark)) {

                            // A property with the matching name must be a combo; any other
                            // property type makes this cast throw.
                            ComboProp iDataEntityProperty = (ComboProp) entryProperty;
                            // 遍历下拉列表项
                            for (ValueMapItem comboItem : iDataEntityProperty.getComboItems()) {
                                String key = comboItem.getValue();
                                // String.valueOf turns the LocaleString into text, so the enum
                                // setters can compare these values with the input string.
                                String value = String.valueOf(comboItem.getName());
                                if (!StringUtils.isEmpty(value)) {
                                    mapSetResult.put(key, value);
                                }
                            }
                        }
                    }
                }
            }
        }

        // 返回结果
        return mapSetResult;
    }

    /**
     * Same conversion as the header overload, but every write goes to the given entry row. The
     * enum branch reads the dropdown items of the named entry, so entry must be the entry that
     * holds yem_valueentity.
     */
    public static void setBillDynamicobject(String fromid, String entry, IDataModel pageModel, String yem_valuefiledtype, String yem_valueentity, String yem_actualvalue, String yem_identifierbasic, String yem_valueypename, String yem_defaultvalue, int row) {
        if ("basedata".equals(yem_valuefiledtype)) {//基础资料
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            pageModel.setValue(yem_valueentity, getObjDynamicObject(yem_valueypename, yem_identifierbasic, yem_actualvalue), row);
        } else if ("date".equals(yem_valuefiledtype) || "datetime".equals(yem_valuefiledtype)) {//日期
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf("-") != -1 && (yem_actualvalue.indexOf(":") == -1 || !CheckFormat(yem_actualvalue))) {
                pageModel.setValue(yem_valueentity, parseDateHms(yem_actualvalue, "yyyy-MM-dd"), row);
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf("-") == -1 && !yem_actualvalue.contains("AM") && !yem_actualvalue.contains("PM")) {
                pageModel.setValue(yem_valueentity, parseDateHms(yem_actualvalue, "yyyyMMdd"), row);
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && CheckFormat(yem_actualvalue)) {
                pageModel.setValue(yem_valueentity, parseDateHms(yem_actualvalue, "yyyy-MM-dd HH:mm:ss"), row);
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf(",") != -1 && (yem_actualvalue.contains("AM") || yem_actualvalue.contains("PM"))) {
                pageModel.setValue(yem_valueentity, parseEnglishDateHms(yem_actualvalue), row);
            }
        } else if ("enum".equals(yem_valuefiledtype)) {//下拉框
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            String[] actualvalue = yem_actualvalue.split(":");
            if (actualvalue.length > 0) {
                Map<String, Object> downList = getDownList(fromid, entry, yem_valueentity);
                if (downList.containsKey(actualvalue[0])) {
                    pageModel.setValue(yem_valueentity, actualvalue[0], row);
                } else {
                    Object value;
                    for (String key : downList.keySet()) {
                        value = downList.get(key);
                        if (value instanceof String && value.equals(actualvalue[0])) {
                            pageModel.setValue(yem_valueentity, key, row);
                        }
                    }
                }

            }
        } else if ("org".equals(yem_valuefiledtype)) {//组织
            pageModel.setValue(yem_valueentity, YEM.getCurrentOrgId(), row);
        } else {
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            pageModel.setValue(yem_valueentity, yem_actualvalue, row);
        }
    }

    /**
     * Applies the same conversions directly to a DynamicObject and returns that same object. The
     * object's type name serves as the entity for dropdown lookups: an empty entry selects the
     * header-level lookup, and a non-empty one selects the entry-level lookup.
     */
    public static DynamicObject setDynamicobject(DynamicObject dynamicObject, String entry, String yem_valuefiledtype, String yem_valueentity, String yem_actualvalue, String yem_identifierbasic, String yem_valueypename, String yem_defaultvalue) {
        if ("basedata".equals(yem_valuefiledtype)) {//基础资料
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            dynamicObject.set(yem_valueentity, getObjDynamicObject(yem_valueypename, yem_identifierbasic, yem_actualvalue));
        } else if ("date".equals(yem_valuefiledtype) || "datetime".equals(yem_valuefiledtype)) {//日期
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf("-") != -1 && (yem_actualvalue.indexOf(":") == -1 || !CheckFormat(yem_actualvalue))) {
                dynamicObject.set(yem_valueentity, parseDateHms(yem_actualvalue, "yyyy-MM-dd"));
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf("-") == -1 && !yem_actualvalue.contains("AM") && !yem_actualvalue.contains("PM")) {
                dynamicObject.set(yem_valueentity, parseDateHms(yem_actualvalue, "yyyyMMdd"));
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && CheckFormat(yem_actualvalue)) {
                dynamicObject.set(yem_valueentity, parseDateHms(yem_actualvalue, "yyyy-MM-dd HH:mm:ss"));
            } else if (StringUtils.isNotEmpty(yem_actualvalue) && yem_actualvalue.indexOf(",") != -1 && (yem_actualvalue.contains("AM") || yem_actualvalue.contains("PM"))) {
                dynamicObject.set(yem_valueentity, parseEnglishDateHms(yem_actualvalue));
            }
        } else if ("enum".equals(yem_valuefiledtype)) {//下拉框
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            String[] actualvalue = yem_actualvalue.split(":");
            if (actualvalue.length > 0) {
                Map<String, Object> downList = new HashMap<>();
                if (entry.length() > 0) {
                    downList = getDownList(dynamicObject.getDynamicObjectType().getName(), entry, yem_valueentity);
                } else {
                    downList = getDownList(dynamicObject.getDynamicObjectType().getName(), yem_valueentity);
                }
                if (downList.containsKey(actualvalue[0])) {
                    dynamicObject.set(yem_valueentity, actualvalue[0]);
                } else {
                    Object value;
                    for (String key : downList.keySet()) {
                        value = downList.get(key);
                        if (value instanceof String && value.equals(actualvalue[0])) {
                            dynamicObject.set(yem_valueentity, key);
                        }
                    }
                }

            }
        } else if ("org".equals(yem_valuefiledtype)) {//组织
            dynamicObject.set(yem_valueentity, YEM.getCurrentOrgId());
        } else {
            if (yem_defaultvalue.length() > 0) {
                yem_actualvalue = yem_defaultvalue;
            }
            dynamicObject.set(yem_valueentity, yem_actualvalue);
        }
        return dynamicObject;
    }

    /**
     * Resolves a base data record in two steps. A filtered query on the identifier field loads
     * only id, name and number, and then the full record is loaded by that id and type. The result
     * is null when the type name or value is empty, or when nothing matches.
     */
    public static DynamicObject getObjDynamicObject(String yem_valueypename, String yem_identifierbasic, String yem_actualvalue) {
        DynamicObject object = null;
        if (StringUtils.isNotEmpty(yem_valueypename) && StringUtils.isNotEmpty(yem_actualvalue)) {
            QFilter qFilter = new QFilter(yem_identifierbasic, "=", yem_actualvalue);
            object = BusinessDataServiceHelper.loadSingle(yem_valueypename, "id,name,number", qFilter.toArray());
            if (object != null) {
                object = BusinessDataServiceHelper.loadSingle(object.getLong("id"), object.getDynamicObjectType().getName());
            }
        }
        return object;
    }

    /**
     * Creates a new formatter on every call, so no formatter state is shared between callers.
     * Returns null for null, empty text, the literal text "null", or text that does not parse; a
     * parse failure is only printed.
     */
    public static Date parseDateHms(String datestr, String pattern) {
        DateFormat format = new SimpleDateFormat(pattern);
        Date date = null;
        if (datestr != null && !datestr.isEmpty() && !"null".equals(datestr)) {
            try {
                date = format.parse(datestr);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    private static Date parseEnglishDateHms(String datestr) {
        try {
            // Locale.ENGLISH makes month abbreviations and AM/PM markers parse the same way
            // whatever the default locale is.
            return new SimpleDateFormat("MMM dd, yyyy hh:mm:ss a", Locale.ENGLISH).parse(datestr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reports whether the text begins with a value matching "yyyy-MM-dd HH:mm:ss". Any exception
     * gives false and prints a stack trace, so each date value the setters check that fails here
     * logs a trace.
     */
    public static boolean CheckFormat(String dateStr) {
        boolean falg = false;
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            formatter.parse(dateStr);
            falg = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return falg;
    }

}
