/*
 * Carries a tax refund rate query by commodity code, with several codes joined by commas, and by
 * commodity name; jsonObject() builds the request JSON through ApiCallUtil.toJsonObject.
 */
package yem.wm.ts.taxrefund.webapi.declaration.taxrefund;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;

/**
 * 退税率查询请求
 */
public class TaxRefundRateQueryReqVO {
    /** 商品编码，多个以逗号分隔 */
    @JSONField
    private String code;

    /** 商品名称 */
    @JSONField
    private String name;

    public TaxRefundRateQueryReqVO(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
