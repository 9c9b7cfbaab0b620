/*
 * Shows a stored API request log with its four request and response bodies laid out for reading.
 * After the data is bound, each stored text goes through getPrettyTag, which re-indents it as JSON
 * when it starts with a brace or bracket and otherwise trims it. The result then goes through
 * subStringAndConcatTip before it is put into its code editor control. The raw model values are
 * never changed; only the editor text is.
 */
package yem.wm.ts.taxrefund.bill.apilog.form;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.LinkedHashMap;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;

/**
 * @Description：API请求日志
 */

public class ApiLogBillPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        IDataModel model = this.getModel();

        CodeEdit originrequest = (CodeEdit) this.getControl("yem_originrequest");//原始请求数据
        CodeEdit request = (CodeEdit) this.getControl("yem_request");//加密请求数据
        CodeEdit originresponse = (CodeEdit) this.getControl("yem_originresponse");//原始响应数据
        CodeEdit response = (CodeEdit) this.getControl("yem_response");//解密响应数据

        // The four fields are handled the same way, so a null value gives a null editor text.
        originrequest.setText(getPrettyTag((String) model.getValue("yem_req_srt_tag")));
        request.setText(getPrettyTag((String) model.getValue("yem_reqenencode_str_tag")));
        originresponse.setText(getPrettyTag((String) model.getValue("yem_resp_srt_tag")));
        response.setText(getPrettyTag((String) model.getValue("yem_respdecode_str_tag")));

    }
    /**
     * @Description：json格式格式化
     */

    private String getPrettyTag(String encryptData) {
        Object parsed = null;
        try {
            if (encryptData != null) {
                if (encryptData.startsWith("{")) {
                    // Parsing into a LinkedHashMap with OrderedField keeps keys in their stored
                    // order, so the pretty output matches the logged payload order.
                    parsed = JSONObject.parseObject(encryptData, LinkedHashMap.class, Feature.OrderedField);
                } else if (encryptData.startsWith("[")) {
                    parsed = JSONObject.parseArray(encryptData);
                }
            }
        } catch (Exception e) {
            // A parse failure leaves parsed null, so the finally block falls back to the trimmed
            // raw text instead of stopping the form from opening.
            e.printStackTrace();
        } finally {
            if (parsed != null) {
                // WriteMapNullValue keeps keys whose value is null, which the default serializer
                // would drop from the shown log.
                encryptData = JSON.toJSONString(parsed, new SerializerFeature[]{SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue});
            } else if (encryptData != null) {
                // Text that is neither a brace nor a bracket, or is blank, ends up here; an
                // all-whitespace string becomes null.
                encryptData = this.toTrimmedString(encryptData);
            }
        }
        //处理较长内容
        return subStringAndConcatTip(encryptData);
    }

    private String subStringAndConcatTip(String param) {
        //摘要过长限制
        if (YEM.isNotEmpty(param) && param.length() > 2000 * 1000) {
            // A text of 2,500,000 characters keeps its first 1,999,900, then four line breaks and
            // the notice are appended.
            param = param.substring(0, 1999900);
            StringBuilder sb = new StringBuilder();
            sb.append(param).append("\n" + "\n" + "\n" + "\n" + "请注意：因内容太长，后续部分被自动截断，请联系管理员去后台查看...");
            return sb.toString();
        }
        return param;
    }

    private String toTrimmedString(Object o) {
        if (o == null) return null;
        if (o instanceof BigDecimal) {
            return ((BigDecimal)o).toPlainString();
        }
        String text =  o.toString();
        if(text == null) {
            return null;
        }
        text = text.trim();
        return (text.length() == 0) ? null : text;
    }
}
