/*
 * Text mark that picks one language out of a multilingual value before the parent's formatting
 * runs. The language code is read from and written back to yem_langtype like the other config
 * fields. formatValue converts the value with the static getMuliLangText first.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.util.StringUtils;

/**
 * description: 多语言文本
 **/

public class MuliLangTextWO extends TextWO {

    private String langType;

    @Override
    public void dataEntity(DynamicObject dataEntity) {
        super.dataEntity(dataEntity);
        this.langType = dataEntity.getString("yem_langtype");
    }

    @Override
    public Map<String, Object> prepareConfigFields() {
        Map<String, Object> configFields = super.prepareConfigFields();
        configFields.put("yem_langtype", this.langType);
        return configFields;
    }

    @Override
    public String formatValue(Object value) {
        value = getMuliLangText(value, langType);
        return super.formatValue(value);
    }

    /**
     * A null value gives "". An empty langType counts as "A", which returns the value for the
     * current locale. Any other code is passed to OrmLocaleValue.get as the language key. Values
     * that are not OrmLocaleValue fall back to toString.
     */
    public static String getMuliLangText(Object value, String langType) {
        String str = "";
        if (value == null) {
            return str;
        }

        if (StringUtils.isEmpty(langType)) {
            langType = "A";
        }

        if (value instanceof OrmLocaleValue) {
            OrmLocaleValue localeStr = (OrmLocaleValue) value;

            switch (langType) {
                case "A":
                    str = localeStr.getLocaleValue();
                    break;
                default:
                    str = localeStr.get(langType);
                    break;
            }
        } else {
            str = value.toString();
        }

        return str;
    }

    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }
}
