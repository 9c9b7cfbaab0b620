/*
 * Carries a declaration feedback query made of the declaration flow id and the file id, both fixed
 * at construction; jsonObject() hands the instance to ApiCallUtil.toJsonObject to build the
 * request JSON.
 */
package yem.wm.ts.taxrefund.webapi.declaration.feedback;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;

/**
 * 申报反馈数据查询请求
 */
public class FeedBackDataQueryReqVO {
    /** 申报流id */
    @JSONField
    private String flowId;

    /** 文件id */
    @JSONField
    private String fileId;

    public FeedBackDataQueryReqVO(String flowId, String fileId) {
        this.flowId = flowId;
        this.fileId = fileId;
    }

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
