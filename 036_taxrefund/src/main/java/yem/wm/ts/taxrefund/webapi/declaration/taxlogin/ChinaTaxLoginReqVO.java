/*
 * Carries one step of an electronic tax bureau login: the step name plus account, password, SMS
 * code, role and scope. The constructor sets all six, and afterwards only the step name can
 * change, so one instance can carry successive steps with the same credentials. Each step is
 * turned into JSON by ApiCallUtil.toJsonObject.
 */
package yem.wm.ts.taxrefund.webapi.declaration.taxlogin;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.annotation.JSONField;

import yem.wm.ts.conmmon.utils.api.ApiCallUtil;

/**
 * 电子税务局账号登录请求
 */
public class ChinaTaxLoginReqVO {
    /** 登录步骤，见 LoginMethodEnum */
    @JSONField
    private String stepName;

    /** 纳税人识别号、手机号 */
    @JSONField
    private String account;

    /** 密码 */
    @JSONField
    private String password;

    /** 短信验证码 */
    @JSONField
    private String smsCode;

    /** 身份类型，见 ChinaTaxLoginRoleEnum */
    @JSONField
    private String role;

    /** 登录范围 */
    @JSONField
    private String scope;

    public ChinaTaxLoginReqVO(String stepName, String account, String password, String smsCode, String role, String scope) {
        this.stepName = stepName;
        this.account = account;
        this.password = password;
        this.smsCode = smsCode;
        this.role = role;
        this.scope = scope;
    }

    public void setStepName(String stepName) {
        this.stepName = stepName;
    }

    public JSONObject jsonObject() {
        return ApiCallUtil.toJsonObject(this);
    }
}
