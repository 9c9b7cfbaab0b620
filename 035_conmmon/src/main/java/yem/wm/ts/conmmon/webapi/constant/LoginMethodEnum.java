/*
 * Names the steps of the tax-bureau login flow, each with a lowercase code and a Chinese label,
 * and finds labels by code through a map filled at class initialization.
 */
package yem.wm.ts.conmmon.webapi.constant;

import java.util.HashMap;
import java.util.Map;

public enum LoginMethodEnum {

    LOGIN("login", "登录"),
    SEND_SMS("send_sms", "发送验证码"),
    SELECT_ROLE("select_role", "选择责任人编号"),
    SMS_LOGIN("sms_login", "通过验证码登录");

    private final String code;
    private final String message;

    // Static map to quickly look up message by code
    private static final Map<String, String> CODE_TO_MESSAGE_MAP = new HashMap<>();

    static {
        for (LoginMethodEnum loginMethod : LoginMethodEnum.values()) {
            CODE_TO_MESSAGE_MAP.put(loginMethod.getCode(), loginMethod.getMessage());
        }
    }

    LoginMethodEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    // Utility method to get message by login method code
    public static String message(String code) {
        // Unknown or null codes return "未知错误码", the same default text ErrorCodeEnum uses; e.g.
        // "LOGIN" in capitals is unknown.
        return CODE_TO_MESSAGE_MAP.getOrDefault(code, "未知错误码");
    }
}
