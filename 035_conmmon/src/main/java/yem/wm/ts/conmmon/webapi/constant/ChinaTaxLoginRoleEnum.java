/*
 * Maps each tax-bureau login role code to its Chinese label through a lookup map built once when
 * the enum class initializes; message gives the label for one code and map exposes the whole
 * table.
 */
package yem.wm.ts.conmmon.webapi.constant;

import java.util.HashMap;
import java.util.Map;

/**
 * 电局登录角色代码枚举
 */
public enum ChinaTaxLoginRoleEnum {

    LEGAL_REPRESENTATIVE("01", "法定代表人"),
    FINANCIAL_OFFICER("02", "财务负责人"),
    TAX_HANDLER("03", "办税员"),
    ADMINISTRATOR("05", "管理"),
    INVOICE_RECEIVER("07", "领票员"),
    SOCIAL_SECURITY_AGENT("08", "社保经办人"),
    INVOICE_ISSUER("09", "开票员"),
    SALES_PERSON("10", "销售人");

    private final String code;
    private final String message;

    // Static map to quickly look up message by code
    private static final Map<String, String> CODE_TO_MESSAGE_MAP = new HashMap<>();

    static {
        // Runs after every constant is created and after CODE_TO_MESSAGE_MAP is assigned, since
        // both are declared above; e.g. "03" maps to 办税员.
        for (ChinaTaxLoginRoleEnum role : ChinaTaxLoginRoleEnum.values()) {
            CODE_TO_MESSAGE_MAP.put(role.getCode(), role.getMessage());
        }
    }

    ChinaTaxLoginRoleEnum(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    // Utility method to get message by role code
    public static String message(String code) {
        // Unknown or null codes give "未知", e.g. "04", which no role uses.
        return CODE_TO_MESSAGE_MAP.getOrDefault(code, "未知");
    }

    public static Map<String,String> map(){
        // Returns the same map that message reads, not a copy.
        return CODE_TO_MESSAGE_MAP;
    }
}
