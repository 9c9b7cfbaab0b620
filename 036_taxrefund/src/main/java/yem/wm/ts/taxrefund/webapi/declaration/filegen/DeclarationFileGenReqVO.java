/*
 * Carries a declaration file generation request: declaration type, date and batch as strings, plus
 * the row data grouped by generation type code. All four are fixed at construction and converted
 * by ApiCallUtil.toJsonObject.
 */
package yem.wm.ts.taxrefund.webapi.declaration.filegen;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import java.util.Map;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;

/**
 * 申报文件生成请求
 */
public class DeclarationFileGenReqVO {
    /** 申报类型 */
    @JSONField
    private String declarationType;

    /** 申报日期 */
    @JSONField
    private String date;

    /** 申报批次 */
    @JSONField
    private String batch;

    /** 申报文件生成数据，键为 DeclarationFileGenType 的代码 */
    @JSONField
    private Map<String, JSONArray> data;

    /**
     * The map is stored by reference, so entries the caller adds before jsonObject() runs still
     * reach the body.
     */
    public DeclarationFileGenReqVO(String declarationType, String date, String batch, Map<String, JSONArray> data) {
        this.declarationType = declarationType;
        this.date = date;
        this.batch = batch;
        this.data = data;
    }

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
