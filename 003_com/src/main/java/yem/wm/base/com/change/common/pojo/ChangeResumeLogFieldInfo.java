/*
 * Holds one field's before and after values, its field number and a comparison flag used for
 * change highlighting, and serializes them into a compact JSON object with one-letter keys.
 * ChangeResumeLogInfo.setLogFieldInfo calls fieldFormatJson and keeps the resulting string, so all
 * four values must be set before that call.
 */
package yem.wm.base.com.change.common.pojo;

import com.alibaba.fastjson.JSON;

import yem.wm.base.com.change.utils.ChangsUtils;

public class ChangeResumeLogFieldInfo {
    /**
     * These one-letter keys are the property names fieldFormatJson writes, so changing one changes
     * the stored JSON format.
     */
    public static final String key_oldValue = "o";                       //原值
    public static final String key_newValue = "n";                       //新值
    public static final String key_fieldname = "c";                      //字段编号
    public static final String key_isequals = "e";                      //字段比较标记

    //原值
    public String oldValue;
    //新值
    public String newValue;
    //字段编号
    public String fieldname;
    //字段比较标记，用于变更高亮
    public String isequals;

    public void setOldValue(String oldValue) {
        this.oldValue = oldValue;
    }

    public void setNewValue(String newValue) {
        this.newValue = newValue;
    }

    public void setFieldname(String fieldname) {
        this.fieldname = fieldname;
    }

    public String getOldValue() {
        return oldValue;
    }

    public String getNewValue() {
        return newValue;
    }

    public String getFieldname() {
        return fieldname;
    }

    public String getIsequals() {
        return isequals;
    }

    public void setIsequals(String isequals){
        this.isequals = isequals;
    }
    /**
     * format: {"o":"...","n":"...","c":"...","e":"..."}
     * @return
     */
    public String fieldFormatJson(){
        // The object is built in the fixed key order o, n, c, e. Each piece but the last ends with
        // a comma, and only the last one closes the brace, so the result is always one complete
        // object. Example: oldValue "5", newValue null, fieldname "qty" and isequals "0" give
        // {"o":"5","n":"","c":"qty","e":"0"}.
        String fieldStr = "";

        // Values are written as JSON strings, so quotes and backslashes are escaped. A null or
        // empty value (per ChangsUtils.isNull) becomes "", so every key is always present.
        if (ChangsUtils.isNull(oldValue)) {
            fieldStr = "{\"" + key_oldValue + "\":\"\","; //原值
        } else {
            fieldStr = "{\"" + key_oldValue + "\":" + JSON.toJSONString(oldValue) + ","; //原值
        }
        if (ChangsUtils.isNull(newValue)) {
            fieldStr = fieldStr + "\"" + key_newValue + "\":\"\",";   //新值
        } else {
            fieldStr = fieldStr + "\"" + key_newValue + "\":" + JSON.toJSONString(newValue) + ",";   //新值
        }
        if (ChangsUtils.isNull(fieldname)) {
            fieldStr = fieldStr + "\"" + key_fieldname + "\":\"\",";   //字段编号
        } else {
            fieldStr = fieldStr + "\"" + key_fieldname + "\":" + JSON.toJSONString(fieldname) + ",";   //字段编号
        }
        if (ChangsUtils.isNull(isequals)) {
            fieldStr = fieldStr + "\"" + key_isequals + "\":\"\"}";     //没有后续字段就不添加逗号
        } else {
            fieldStr = fieldStr + "\"" + key_isequals + "\":" + JSON.toJSONString(isequals) + "}";     //没有后续字段就不添加逗号
        }

        return fieldStr;
    }
}
