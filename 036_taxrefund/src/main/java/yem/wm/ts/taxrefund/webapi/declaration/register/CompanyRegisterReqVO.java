/*
 * Declares a company registration request with no fields of its own; jsonObject() passes the
 * instance to ApiCallUtil.toJsonObject.
 */
package yem.wm.ts.taxrefund.webapi.declaration.register;

import com.alibaba.fastjson.JSONObject;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;

/**
 * 企业注册请求
 */
public class CompanyRegisterReqVO {

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
