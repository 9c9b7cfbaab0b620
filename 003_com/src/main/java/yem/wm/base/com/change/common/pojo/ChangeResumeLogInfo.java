/*
 * Collects one change-log record: four header values (id, name, flag, line) plus any number of
 * serialized field entries, and renders them as one JSON object. Each setLogFieldInfo call
 * serializes its field right away and stores the string under its flag in an insertion-ordered
 * map. formatJson then writes the header keys followed by those stored entries. The one-argument
 * formatJson wraps an already rendered list under the caption when one is set.
 */
package yem.wm.base.com.change.common.pojo;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import yem.wm.base.com.change.utils.ChangsUtils;

public class ChangeResumeLogInfo {
    public static final String key_Id = "k";                     //id
    public static final String key_Name = "n";                 //名称
    public static final String key_Flag = "f";                     //标记
    public static final String key_Line = "l";                    //行号

    public String keyId;
    public String keyName;
    public String keyFlag;
    public String keyLine;



    public ChangeResumeLogFieldInfo logFieldInfo;

    public ChangeResumeLogFieldInfo getLogFieldInfo() {
        return logFieldInfo;
    }

    /**
     * logFieldInfo must not be null because it is serialized at once. The map keeps only that
     * string, so later edits to the same field object never reach formatJson. A repeated flag
     * replaces the earlier entry.
     */
    public void setLogFieldInfo(String flag, ChangeResumeLogFieldInfo logFieldInfo) {
        this.logFieldInfo = logFieldInfo;
        linkedHashMap.put(flag,logFieldInfo.fieldFormatJson());
    }

    public String key_caption;

    public String getKey_caption() {
        return key_caption;
    }

    public void setKey_caption(String key_caption) {
        this.key_caption = key_caption;
    }

    /**
     * Maps each flag to its field JSON. LinkedHashMap keeps first-insertion order, so entries are
     * written in the order their flags were first added.
     */
    LinkedHashMap<String,Object> linkedHashMap = new LinkedHashMap<>();

	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyFlag() {
		return keyFlag;
	}

	public void setKeyFlag(String keyFlag) {
		this.keyFlag = keyFlag;
	}

	public String getKeyLine() {
		return keyLine;
	}

	public void setKeyLine(String keyLine) {
		this.keyLine = keyLine;
	}

	/**
	 * format: {"k":"...","n":"...","f":"...","l":"...","flag":{...}...}
	 * @return
	 */
    public String formatJson (){
        // Header values are placed verbatim between quotes, unlike field values. Every piece ends
        // with a comma, which is trimmed below.
        StringBuilder json = new StringBuilder();
        if(ChangsUtils.isNull(this.keyId))
            json.append("\"").append(key_Id).append("\":\"").append("\",");
        else
            json.append("\"").append(key_Id).append("\":\"").append(this.keyId).append("\",");

        if(ChangsUtils.isNull(this.keyName))
            json.append("\"").append(key_Name).append("\":\"").append("\",");
        else
            json.append("\"").append(key_Name).append("\":\"").append(this.keyName).append("\",");

        if(ChangsUtils.isNull(this.keyFlag))
            json.append("\"").append(key_Flag).append("\":\"").append("\",");
        else
            json.append("\"").append(key_Flag).append("\":\"").append(this.keyFlag).append("\",");

        if(ChangsUtils.isNull(this.keyLine))
            json.append("\"").append(key_Line).append("\":\"").append("\",");
        else
            json.append("\"").append(key_Line).append("\":\"").append(this.keyLine).append("\",");

        if (linkedHashMap.size() > 0) {
            Iterator<Map.Entry<String,Object>> iterator = linkedHashMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String,Object> entry = iterator.next();
                if (entry.getValue() != null)
                    json.append("\"").append(entry.getKey()).append("\":").append(entry.getValue()).append(",");
                else
                    json.append("\"").append(entry.getKey()).append("\":").append(",");
            }
        }
        // The four header keys are always written, so the buffer is never empty here, and dropping
        // the last character removes the trailing comma. Example: keyId "7", keyLine "1" and one
        // field under "qty" give {"k":"7","n":"","f":"","l":"1","qty":{...}}.
        if (json.length() > 0)
            json = new StringBuilder(json.substring(0, json.length() - 1));
        return "{" + json + "}";
    }
    /**
     * 有标题时包装为 "caption":[field]，否则原样返回
     * @param field
     * @return
     */
    public String formatJson(String field){
        // With caption "entry" and field "{..},{..}" the result is "entry":[{..},{..}]. This is a
        // property fragment, so the caller has to place it inside an object.
        if(key_caption!=null)
            return "\""+key_caption+"\":["+field +"]";
        else
            return field;
    }

}
