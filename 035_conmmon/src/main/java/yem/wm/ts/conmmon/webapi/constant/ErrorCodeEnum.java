/*
 * Maps the gateway's response codes to Chinese messages, with "0000" labelled 成功, and fills a
 * code-to-message map once at class initialization so a message can be found from the raw code
 * string.
 */
package yem.wm.ts.conmmon.webapi.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 错误代码枚举
 */
public enum ErrorCodeEnum {
    /**
     * 成功
     */
    SUCCESS("0000", "成功"),
    /**
     * 系统异常
     */
    SYSTEM_ERROR("9000", "系统异常"),
    /**
     * 验签失败
     */
    SIGNATURE_VERIFICATION_FAILED("9001", "验签失败"),
    /**
     * 参数异常
     */
    PARAMETER_ERROR("9002", "参数异常"),
    /**
     * 套餐异常
     */
    PACKAGE_ERROR("9003", "套餐异常"),
    /**
     * 未备案或套餐已过期
     */
    NOT_REGISTERED_OR_PACKAGE_EXPIRED("2001", "未备案或套餐已过期"),
    /**
     * 服务可行，但套餐余量不足
     */
    INSUFFICIENT_PACKAGE_BALANCE("2010", "服务可行，但套餐余量不足"),
    /**
     * 电局登录失效
     */
    LOGIN_EXPIRES("3000", "电局登录失效"),
    /**
     * 服务处理异常
     */
    SERVICE_PROCESSING_ERROR("9999", "服务处理异常");

    private final String code;
    private final String message;

    // Static map to quickly look up message by code
    private static final Map<String, String> CODE_TO_MESSAGE_MAP = new HashMap<>();

    static {
        // Fills the map after every constant exists; the map field is declared earlier, so it is
        // already non-null here.
        for (ErrorCodeEnum errorCodeEnum : ErrorCodeEnum.values()) {
            CODE_TO_MESSAGE_MAP.put(errorCodeEnum.getCode(), errorCodeEnum.getMessage());
        }
    }

    ErrorCodeEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    // Utility method to get message by error code
    public static String message(String code) {
        // Looks up a raw code, e.g. "3000" gives 电局登录失效; any code absent from the table, or null,
        // gives "未知错误码".
        return CODE_TO_MESSAGE_MAP.getOrDefault(code, "未知错误码");
    }
}
