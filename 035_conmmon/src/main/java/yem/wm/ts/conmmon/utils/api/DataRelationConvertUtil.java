/*
 * Maps document data onto interface fields through a field-relation table. readFieldRelation loads
 * the relation rows for one parameter level. convertEntry2ApiObject walks those rows for one entry
 * row plus the document head. For each row it calls convertObjectType, which shapes the value as
 * the row's type code asks. The result holds only the fields that convert to a non-empty value.
 */
package yem.wm.ts.conmmon.utils.api;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class DataRelationConvertUtil {

    /**
     * 根据接口参数级次读取字段关系表
     * @param entryId 接口参数级次
     * @return 字段关系表数据
     */
    public static DynamicObjectCollection readFieldRelation(String entryId){
        // Only relation records with status "C" are read; each returned row carries one entry of
        // yem_ts_zjb_zdgx with the head fields repeated.
        QFilter qFilter = new QFilter("billstatus","=", "C");
        qFilter.and("yem_billentryid","=",entryId);

        String selectfields = DynamicObjectUtil.getSelectfields("yem_ts_apifieldrela",false);  // 关系表主表字段
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields,"yem_ts_apifieldrela","yem_ts_zjb_zdgx",false);  // 关系表字段分录字段
        return QueryServiceHelper.query("yem_ts_apifieldrela",selectfields,qFilter.toArray());
    }

    /**
     * 单据分录对象转接口对象
     * @param head 单据头
     * @param relation 字段关系表
     * @param d 分录行
     * @return JSONObject
     */
    public static JSONObject convertEntry2ApiObject(DynamicObject head, DynamicObjectCollection relation, DynamicObject d) {
        // 根据关系表“接口字段”去重（有重复字段则会出问题，不能直接将字段关系表直接存成JSONObject格式）
        LinkedHashMap<String, DynamicObject> map = relation.stream()
                .filter(rela -> {
                    // Rows with a blank interface field are skipped. When two rows name the same
                    // field, the merge keeps the first, and LinkedHashMap keeps the table's order.
                    String apiField = rela.getString("yem_ts_zjb_zdgx.yem_api_field");
                    return apiField != null && !apiField.trim().isEmpty();
                })
                .collect(
                        Collectors.toMap(
                                rela -> rela.getString("yem_ts_zjb_zdgx.yem_api_field"),
                                rela -> rela,
                                (existing, replacement) -> existing,
                                LinkedHashMap::new
                        )
                );

        JSONObject jsonObject = new JSONObject();
        for(Map.Entry<String,DynamicObject> entry: map.entrySet()){
            String apiFiled = entry.getKey();  // 接口字段
            DynamicObject relationRow = entry.getValue();  // 关系表的一行
            String field = relationRow.getString("yem_ts_zjb_zdgx.yem_bill_field");  // 单据字段
            // The flag picks the source: head fields come from the document head, others from
            // entry row d.
            boolean isheadfield = relationRow.getBoolean("yem_ts_zjb_zdgx.yem_isheadfield");  // 是否主表字段
            if(YEM.isNotEmpty(field)){
                Object value;
                if(isheadfield){
                    value = head.get(field);
                }else{
                    value = d.get(field);
                }
                String type = relationRow.getString("yem_ts_zjb_zdgx.yem_api_type");
                String formatSchema = relationRow.getString("yem_ts_zjb_zdgx.yem_api_remark");
                // Example: a BigDecimal 12.345 with type "C" and remark "2" becomes the string
                // "12.35".
                Object formatValue = convertObjectType(value,type,formatSchema,relationRow);
                // Only values YEM.isNotEmpty accepts are added, so the JSON may lack keys the
                // relation table lists.
                if(YEM.isNotEmpty(formatValue)){
                    jsonObject.put(apiFiled,formatValue);  // 不为空添加
                }
            }

        }
        return jsonObject;
    }

    /**
     * 转换对象类型
     * @param value 值
     * @param type 类型
     * @param formatSchema 格式
     * @param relationRow 关系行
     * @return 转换后值
     */
    public static Object convertObjectType(Object value,String type,String formatSchema, DynamicObject relationRow){
        /*
         * A 字符串型（默认）
         * B 整型
         * C 浮点型
         * D 基础资料
         * E 数组
         * F 日期格式化
         * G 时间戳
         */
        // 值为空直接返回
        if(YEM.isEmpty(value)) return "";
        // A null type code makes this switch throw NullPointerException, and an unknown code
        // returns the value unchanged.
        switch (type){
            case "A":
                if(value instanceof String){
                    return value.toString();  // 类型相同不进行转换
                }
                // toPlainString keeps a BigDecimal out of exponent form, so 1E+3 is sent as
                // "1000".
                return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();  // 其他类型转为字符串
            case "B":
                // Only Integer passes; a Long or BigDecimal with type "B" falls through to "".
                if(value instanceof Integer){
                    return Integer.valueOf(value.toString());
                }
                break;
            case "C":
                if(value instanceof BigDecimal || value instanceof  Integer) {
                    if(YEM.isNotEmpty(formatSchema)){  // 有小数位
                        // The remark is the number of decimal places: 2.5 with remark "0" rounds
                        // half up to "3". A non-numeric remark throws NumberFormatException.
                        int scale = Integer.parseInt(formatSchema);
                        return new BigDecimal(value.toString()).setScale(scale, RoundingMode.HALF_UP).toPlainString();
                    }
                    return new BigDecimal(value.toString()).toPlainString();
                }
                break;
            case "D":
                if(value instanceof  DynamicObject){
                    // For type D the remark names the property to read, and the row's base data
                    // type names the entity to reload from.
                    DynamicObject bdType = relationRow.getDynamicObject("yem_ts_zjb_zdgx.yem_bill_bdtype");
                    String billtype = bdType.getString("number");
                    // 对象已含该属性则直接取值，否则按基础资料类型重新加载后取值
                    if(((DynamicObject) value).containsProperty(formatSchema)){
                        return ((DynamicObject) value).getString(formatSchema);
                    }
                    // If the object lacks that property, it is reloaded by primary key, which
                    // costs one database read per value.
                    value = BusinessDataServiceHelper.loadSingle(((DynamicObject) value).getPkValue(),billtype);
                    return ((DynamicObject) value).getString(formatSchema);
                }
                break;
            case "E":
                return value;  // 传入数组
            case "F":
                if(value instanceof Long || value instanceof Date){  // 日期类型
                    // For type F the remark is a SimpleDateFormat pattern such as "yyyy-MM-dd",
                    // and a Long is read as epoch milliseconds.
                    SimpleDateFormat format = new SimpleDateFormat(formatSchema);
                    return format.format(value);
                }
                break;
            case "G":
                // Type G always yields epoch milliseconds, either as given or from Date.getTime.
                if(value instanceof Long){  // 已经是毫秒的情况
                    return value;
                }else if(value instanceof Date){  // 日期类型
                    return ((Date) value).getTime();
                }
                break;
            default:
                return value;
        }
        // A value whose Java type does not fit its code ends up here as an empty string.
        return "";
    }
}
