/*
 * Carries a declaration flow status query, made of the declaration type code and the flow id,
 * fixed at construction and turned into a JSONObject by ApiCallUtil.toJsonObject.
 */
package yem.wm.ts.taxrefund.webapi.declaration.status;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;

/**
 * 申报流程情况查询请求
 */
public class DeclarationStatusReqVO {
    /** 申报类型代码 */
    @JSONField
    private String typeCode;

    /** 申报流id */
    @JSONField
    private String flowId;

    public DeclarationStatusReqVO(String typeCode, String flowId) {
        this.typeCode = typeCode;
        this.flowId = flowId;
    }

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
