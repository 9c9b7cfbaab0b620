/*
 * Holds the split setting for a multi-valued basedata mark and uses it to join a list of strings
 * into one text. dataEntity reads yem_splittype after the parent's fields are loaded.
 * prepareConfigFields writes it back under the same key, so the edit form can refill it.
 * getValueByStrList applies it.
 */
package yem.wm.cn.weboffice.weboffice2.common.wo;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.util.StringUtils;

/**
 * description: 多值基础资料
 **/

public class MulBasedataWO extends BasedataWO {

    private String splitType;

    @Override
    public void dataEntity(DynamicObject dataEntity) {
        super.dataEntity(dataEntity);
        this.splitType = dataEntity.getString("yem_splittype");
    }

    @Override
    public Map<String, Object> prepareConfigFields() {
        Map<String, Object> configFields = super.prepareConfigFields();
        configFields.put("yem_splittype", this.splitType);
        return configFields;
    }

    @Override
    public String formatValue(Object value) {
        return super.formatValue(value);
    }

    /**
     * An empty split type is replaced by "A" and stored on the object. "A" joins the items with
     * CRLF and "B" joins them with the Chinese enumeration comma. "C" numbers each item, so
     * ["x","y"] gives "（1）x\r\n（2）y". Any other code leaves value as "".
     */
    public String getValueByStrList(List<String> strList) {
        String value = "";
        if (StringUtils.isEmpty(this.splitType)) {
            this.splitType = "A";
        }
        switch (this.splitType) {
            case "A":
                value = String.join("\r\n", strList);
                break;
            case "B":
                value = String.join("、", strList);
                break;
            case "C":
                StringBuilder strBuilder = new StringBuilder();
                for (int i = 0; i < strList.size(); i++) {
                    String str = strList.get(i);

                    // The separator goes only before the second and later items, so the text never
                    // starts with a line break.
                    if (strBuilder.length() != 0) {
                        strBuilder.append("\r\n");
                    }

                    strBuilder.append(String.format("（%s）", i + 1)).append(str);
                }
                value = strBuilder.toString();
                break;
            default:
                break;
        }

        return value;
    }


    public String getSplitType() {
        return splitType;
    }

    public void setSplitType(String splitType) {
        this.splitType = splitType;
    }
}
