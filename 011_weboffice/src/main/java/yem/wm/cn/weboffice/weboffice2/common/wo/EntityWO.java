/*
 * Describes one field that can be placed in a document: its number, name, full path, data type,
 * bookmark and configuration. A config row fills the configuration through dataEntity,
 * prepareConfigFields writes it back to a map, and formatValue turns a field value into document
 * text; subclasses add settings and override these steps. The static factories choose the subclass
 * from a platform property type. toJSONString and get(String) turn an instance into JSON and back,
 * with the stored className selecting which subclass to rebuild.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * @className: EntityWO
 * @description: 实体字段参数，包含实体本身
 */
public class EntityWO implements Serializable{

    protected static Log log = LogFactory.getLog(EntryWO.class);

    private String number; //编码
    private String name; //名称
    private String fullNumber; //分录fullNumber = 分录编码+"."+字段fullNumber
    private String fullName; //分录fullName = 分录名称+"."+字段fullName
    private String dataTypeNumber; //字段类型编码
    private String dataTypeName; //字段类型名称
    /**
     * Defaults to the runtime subclass's simple name, so a DecimalWO stores "DecimalWO";
     * get(String) uses it to choose the class when parsing.
     */
    private String className = this.getClass().getSimpleName();//实现类
    private String bookmark; //书签标识

    //配置
    private boolean mustInput; //必填
    private String defValue; //默认值
    private boolean writeBack; //回写
    private boolean dynamic; //是否带有动态对象
    private String relBaseData; //关联基础资料

    /**
     * Overwrites only the configuration fields; number, name, paths, type and bookmark are left as
     * they were. Subclasses call this first and then read their own settings.
     */
    public void dataEntity(DynamicObject dataEntity){
        this.mustInput = dataEntity.getBoolean("yem_mustinput");
        this.writeBack = dataEntity.getBoolean("yem_writeback");
        this.defValue = dataEntity.getString("yem_fieldinput");
        // A missing related base-data record is stored as "" instead of null.
        DynamicObject relbasedata = dataEntity.getDynamicObject("yem_relbasedata_d");
        if(null != relbasedata) {
            relBaseData = relbasedata.getString("number");
        } else {
            relBaseData = "";
        }
    }

    /**
     * Returns a new mutable map on each call so subclasses can add their own keys. The data type
     * number goes under both yem_datatype and yem_datatype_d, and the related base data is put as
     * the looked-up record rather than its number.
     */
    public Map<String, Object> prepareConfigFields(){
        Map<String, Object> configFields = new HashMap<>();
        configFields.put("yem_datatype", dataTypeNumber);
        configFields.put("yem_datatype_d", dataTypeNumber);
        configFields.put("yem_entitywo", className);
        configFields.put("yem_mustinput", mustInput);
        configFields.put("yem_fieldinput", defValue);
        configFields.put("yem_writeback", writeBack);
        configFields.put("yem_relbasedata_d", BasedataWO.getRelBaseData(relBaseData));
        return configFields;
    }

    /**
     * Null becomes "" and anything else its toString; subclasses convert the value first and then
     * call this.
     */
    public String formatValue(Object value){
        if(value == null) return "";

        return value.toString();
    }

    //检查数据源配置是是否正确，返回检查结果。ABC：校验内容“C、B、A”
    public String checkConfig(){
        // The base implementation reports "B" for every field.
        return "B";
    }

    @Override
    public String toString(){
        return fullName+"，"+ dataTypeName;
    }

    /**
     * Reads className from the JSON, maps it through getEntityClass to a fully qualified name and
     * parses the whole string as that class, so a DecimalWO written by toJSONString comes back as
     * a DecimalWO. Without className it parses as a plain EntityWO. A className not in the
     * registry leaves classPath null and Class.forName fails; that failure and any parse error are
     * logged and rethrown as KDBizException.
     */
    public static EntityWO get(String jsonString){
        try {
            JSONObject jsonObject = JSON.parseObject(jsonString);
            EntityWO entityWO;
            String className = jsonObject.getString("className");
            if(StringUtils.isNotEmpty(className)){
                JSONObject entityClass = getEntityClass();
                String classPath = entityClass.getString(className);
                Class<?> classType = Class.forName(classPath);
                entityWO =(EntityWO) JSON.parseObject(jsonString, classType);
            } else {
                entityWO = (EntityWO) JSON.parseObject(jsonString, EntityWO.class);
            }
            return entityWO;
        } catch(Exception e) {
            log.error("parse EntityWO wrong: "+e.getMessage(), e);
            throw new KDBizException(new ErrorCode("", "parse EntityWO wrong: "+e.getMessage())
                    , e);
        }
    }

    /**
     * Registry of the eight WO classes that get(String) may rebuild, keyed by simple name; a new
     * subclass must be added here to survive a JSON round trip.
     */
    private static JSONObject getEntityClass(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(EntityWO.class.getSimpleName(), EntityWO.class.getName());
        jsonObject.put(EntryWO.class.getSimpleName(), EntryWO.class.getName());
        jsonObject.put(TextWO.class.getSimpleName(), TextWO.class.getName());
        jsonObject.put(MuliLangTextWO.class.getSimpleName(), MuliLangTextWO.class.getName());
        jsonObject.put(DecimalWO.class.getSimpleName(), DecimalWO.class.getName());
        jsonObject.put(DateWO.class.getSimpleName(), DateWO.class.getName());
        jsonObject.put(BasedataWO.class.getSimpleName(), BasedataWO.class.getName());
        jsonObject.put(MulBasedataWO.class.getSimpleName(), MulBasedataWO.class.getName());
        return jsonObject;
    }

    /**
     * Only these six property types can be named in getByClassName; any other name falls back to
     * TextProp.
     */
    private static JSONObject getPropertyClass(){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(TextProp.class.getSimpleName(), TextProp.class.getName());
        jsonObject.put(DecimalProp.class.getSimpleName(), DecimalProp.class.getName());
        jsonObject.put(IntegerProp.class.getSimpleName(), IntegerProp.class.getName());
        jsonObject.put(DateProp.class.getSimpleName(), DateProp.class.getName());
        jsonObject.put(BasedataProp.class.getSimpleName(), BasedataProp.class.getName());
        jsonObject.put(MulBasedataProp.class.getSimpleName(), MulBasedataProp.class.getName());
        return jsonObject;
    }

    /**
     * Builds an empty property of the named type with its no-argument constructor and maps it
     * through get(IDataEntityProperty). Example: "DecimalProp" gives a DecimalWO, "BasedataProp" a
     * BasedataWO, and an unlisted name such as "ComboProp" becomes a TextProp and so a TextWO.
     * Construction errors are logged and rethrown as KDBizException.
     */
    public static EntityWO getByClassName(String className){
        JSONObject jsonObject = getPropertyClass();
        String classPath = jsonObject.getString(className);
        IDataEntityProperty prop;
        if(StringUtils.isEmpty(classPath)) classPath = TextProp.class.getName();
        try{
            prop = (IDataEntityProperty)Class.forName(classPath).newInstance();
        } catch (Exception e) {
            log.error("get prop object wrong: "+e.getMessage(), e);
            throw new KDBizException(new ErrorCode("", "get prop object wrong: "+e.getMessage())
                    , e);
        }
        return get(prop);
    }

    /**
     * Picks the WO subclass by property type, testing branches in order, so a property matching an
     * earlier test never reaches a later one. Multilingual text is checked within the text branch,
     * and every decimal kind, prices, amounts and integers alike, gives a DecimalWO. Boolean,
     * combo, picture and any unmatched property get a plain EntityWO.
     */
    public static EntityWO get(IDataEntityProperty property){
        if(property instanceof TextProp) {
            if(property instanceof MuliLangTextProp) {
                return new MuliLangTextWO();

            } else {
                return new TextWO();
            }
        } else if(property instanceof DecimalProp) {
            if(property instanceof PriceProp) {
                return new DecimalWO();

            } else if(property instanceof AmountProp) {
                return new DecimalWO();

            } else if(property instanceof IntegerProp) {
                return new DecimalWO();

            } else {
                return new DecimalWO();
            }
        } else if(property instanceof DateTimeProp) {
            return new DateWO();
        } else if(property instanceof BooleanProp) {
            return new EntityWO();
        } else if(property instanceof ComboProp) {
            return new EntityWO();
        } else if(property instanceof PictureProp) {
            return new EntityWO();
        } else if(property instanceof EntryProp) {
            return new EntryWO();
        } else if(property instanceof BasedataProp) {
            return new BasedataWO();
        } else if(property instanceof MulBasedataProp) {
            return new MulBasedataWO();
        } else {
            return new EntityWO();
        }

    }

    /**
     * Writes all getter-backed properties including className, so get(String) can restore the
     * subclass; null strings become "", null numbers 0 and null booleans false.
     */
    public String toJSONString() {
        SerializerFeature[] serializerFeatures={
                SerializerFeature.WriteMapNullValue, //是否显示空值
                SerializerFeature.WriteNullStringAsEmpty, //String类型是否用空字符串代替
                SerializerFeature.WriteNullNumberAsZero, //数值类型是否用0代替
                SerializerFeature.WriteNullBooleanAsFalse, //boolean类型显示false
                SerializerFeature.PrettyFormat};
        return JSONObject.toJSONString(this,serializerFeatures);
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullNumber() {
        return fullNumber;
    }

    public void setFullNumber(String fullNumber) {
        this.fullNumber = fullNumber;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDataTypeNumber() {
        return dataTypeNumber;
    }

    public void setDataTypeNumber(String dataTypeNumber) {
        this.dataTypeNumber = dataTypeNumber;
    }

    public String getDataTypeName() {
        return dataTypeName;
    }

    public void setDataTypeName(String dataTypeName) {
        this.dataTypeName = dataTypeName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getBookmark() {
        return bookmark;
    }

    public void setBookmark(String bookmark) {
        this.bookmark = bookmark;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public String getDefValue() {
        return defValue;
    }

    public void setDefValue(String defValue) {
        this.defValue = defValue;
    }

    public boolean isWriteBack() {
        return writeBack;
    }

    public void setWriteBack(boolean writeBack) {
        this.writeBack = writeBack;
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public void setDynamic(boolean dynamic) {
        this.dynamic = dynamic;
    }

    public String getRelBaseData() {
        return relBaseData;
    }

    public void setRelBaseData(String relBaseData) {
        this.relBaseData = relBaseData;
    }
}
