/*
 * Carries the body of a declaration data-check call, which is a check type code and a JSON array
 * of the rows to check. Both are set once by the constructor, and jsonObject() turns them into a
 * JSONObject through the shared ApiCallUtil.toJsonObject helper.
 */
package yem.wm.ts.taxrefund.webapi.declaration.datacheck;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;

/**
 * 申报数据检查请求
 */
public class DeclarationDataCheckReqVO {
    /** 检查类型代码 */
    @JSONField
    private String typeCode;

    /** 检查数据 */
    @JSONField
    private JSONArray data;

    public DeclarationDataCheckReqVO(String typeCode, JSONArray data) {
        this.typeCode = typeCode;
        this.data = data;
    }

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
