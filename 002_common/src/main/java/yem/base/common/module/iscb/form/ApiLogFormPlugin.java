/*
 * Shows the request and response payloads of an interface log record in two code editors once the
 * form's data is bound. afterBindData calls initData, which reads the two stored text fields and
 * passes each through getPrettyTag. Text that parses as a JSON object or array is re-serialised
 * with indentation, and other text is trimmed. subStringAndConcatTip then caps the result at
 * 102400 characters before it is set on the editor.
 */
package yem.base.common.module.iscb.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.LinkedHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;

public class ApiLogFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        initData();
    }

    private void initData(){
        IFormView view = getView();
        String yem_source_data = (String) getModel().getValue("yem_source_data_tag");
        String yem_target_data = (String) getModel().getValue("yem_target_data_tag");


        CodeEdit yem_sourceedit = view.getControl("yem_sourceedit");
        CodeEdit yem_targetedit = view.getControl("yem_targetedit");
        yem_sourceedit.setText(getPrettyTag(yem_source_data));
        yem_targetedit.setText(getPrettyTag(yem_target_data));
    }

    private String getPrettyTag(String tagData) {
        Object tagObj = null;
        try {
            // The check runs on the untrimmed text, so a payload with leading whitespace is not
            // parsed and is shown as plain trimmed text. Parsing into a LinkedHashMap with
            // OrderedField keeps the keys in their stored order when the object is printed again.
            if (tagData != null && tagData.startsWith("{")) {
                tagObj = JSONObject.parseObject(tagData, LinkedHashMap.class, Feature.OrderedField);
            } else {
                if (tagData != null && tagData.startsWith("[")) {
                    tagObj = JSONObject.parseArray(tagData);
                }
            }
        } catch (Exception e) {
            // 非 JSON 内容，按普通文本展示
        } finally {
            // This runs whether or not parsing failed, and a failed parse leaves tagObj null.
            // WriteMapNullValue keeps keys whose value is null in the printed object.
            if (tagObj != null) {
                tagData = JSON.toJSONString(tagObj, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue);
            } else {
                tagData = toTrimmedString(tagData);
            }
        }
        return subStringAndConcatTip(tagData);
    }

    /**
     * Returns null for null, empty or whitespace-only text, so a blank payload sets null text on
     * the editor.
     */
    private String toTrimmedString(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof BigDecimal) {
            return ((BigDecimal) o).toPlainString();
        } else {
            String text = o.toString();
            if (text == null) {
                return null;
            } else {
                text = text.trim();
                return text.length() == 0 ? null : text;
            }
        }
    }

    private String subStringAndConcatTip(String param) {
        // 超过此值才会被截断
        int threshold = 100 *1024;
        // 100 * 1024 = 102400 characters. A 102401-character payload keeps its first 102400 and
        // gets the notice appended, while one of exactly 102400 is returned unchanged.
        if (YEM.isNotEmpty(param) && param.length() > threshold) {
            // 仅保留前 threshold 个字符
            param = param.substring(0, threshold);

            StringBuilder sb = new StringBuilder();
            sb.append(param) .append("\n\n\n\n请注意：因内容太长，后续部分被自动截断，请联系管理员去后台查看...");
            return sb.toString();
        } else {
            return param;
        }
    }
}
