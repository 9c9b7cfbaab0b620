/*
 * Request for the declaration audit-progress query, carrying the date and number that
 * ApiCallUtil.toJsonObject turns into its JSON body.
 */
package yem.wm.ts.taxrefund.webapi.declaration.auditprohress;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;

/**
 * 申报审核节点进展查询请求
 */
public class DeclarationAuditProgressReqVO {
    /** 申报日期 */
    @JSONField
    private String date;

    /** 申报批号 */
    @JSONField
    private String no;

    public DeclarationAuditProgressReqVO(String date, String no) {
        this.date = date;
        this.no = no;
    }

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
