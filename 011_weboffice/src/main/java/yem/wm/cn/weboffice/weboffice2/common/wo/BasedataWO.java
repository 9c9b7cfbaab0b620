/*
 * Extends the field description with the language and base-data type for a base-data field, read
 * from a config row and written back into a config map. dataEntity and prepareConfigFields each
 * run the parent step first and then add the two settings. formatValue resolves multilingual text
 * in langType before the parent turns it into a string. The static helpers look up records by
 * number or id through the cache.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @className: BasedataWO
 * @description: 基础资料对象
 */
public class BasedataWO extends EntityWO{

    //语言类型
    private String langType;
    //基础资料类型
    private String baseDataType;
    /**
     * Starts as an empty list rather than null.
     */
    private List<String> realValue = new ArrayList<>();

    public void dataEntity(DynamicObject dataEntity) {
        super.dataEntity(dataEntity);

        langType = dataEntity.getString("yem_langtype");
        // A missing base-data type is stored as "" instead of null.
        DynamicObject basedatatype = dataEntity.getDynamicObject("yem_basedatatype_d");
        if(null != basedatatype) {
            baseDataType = basedatatype.getString("number");
        } else {
            baseDataType = "";
        }
    }

    public Map<String, Object> prepareConfigFields(){
        Map<String, Object> configFields = super.prepareConfigFields();
        configFields.put("yem_langtype", langType);
        // Puts the looked-up record, not the stored number, under yem_basedatatype_d.
        configFields.put("yem_basedatatype_d", getBaseDataType(baseDataType));
        return configFields;
    }

    public static DynamicObject getBaseDataType(String baseDataType){
        QFilter qFilter = new QFilter("number", "=", baseDataType);
        return BusinessDataServiceHelper.loadSingleFromCache("yem_webofficebasedata2", qFilter.toArray());
    }

    public static DynamicObject getRelBaseData(String relBaseData){
        QFilter qFilter = new QFilter("number", "=", relBaseData);
        return BusinessDataServiceHelper.loadSingleFromCache("yem_webofficebasecobo2", qFilter.toArray());
    }

    /**
     * Unlike getRelBaseData, this looks up the same form by id instead of number.
     */
    public static DynamicObject getBaseData(Object id){
        QFilter qFilter = new QFilter("id", "=", id);
        return BusinessDataServiceHelper.loadSingleFromCache("yem_webofficebasecobo2", qFilter.toArray());
    }

    public String formatValue(Object value){
        value = MuliLangTextWO.getMuliLangText(value, this.langType);
        return super.formatValue(value);
    }

    public String getBaseDataType() {
        return baseDataType;
    }

    public void setBaseDataType(String baseDataType) {
        this.baseDataType = baseDataType;
    }

    public String getLangType() {
        return langType;
    }

    public void setLangType(String langType) {
        this.langType = langType;
    }

    public List<String> getRealValue() {
        return realValue;
    }

    public void setRealValue(List<String> realValue) {
        this.realValue = realValue;
    }
}
