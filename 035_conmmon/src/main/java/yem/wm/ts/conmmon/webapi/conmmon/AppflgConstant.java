package yem.wm.ts.conmmon.webapi.conmmon;

/**
 * Holds key material, the credit code and the base URL that RequestEntity and ApiEndPointConstant
 * build on. RequestEntity signs and encrypts with the JVM properties yem.ts.gateway.privatekey and
 * yem.ts.gateway.password3des, whose defaults are the placeholders below; they must be set before requests can be sent.
 */
public class AppflgConstant {

    /**
     * 应用名称
     */
    public static final String KEY_APP_NAME = "wmc-ts";

    /**
     * 公钥字符串
     */
    public static final String PUBLIC_KEY_STRING =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADC" +
                    "BiQKBgQClhzAf1h3tuqjTBB8aAk+92h7mumd/cOwUUU" +
                    "TBv2bCgvkG+FIYFutq6/3BwbQJ4v/donOW6msqPaM73" +
                    "8Joe0MEd6EN243v9U3UO9SlXP8pOc20ClJvOY5Ny" +
                    "vuRDyYEIKSPcOc7Blmzti9GI6RhrTtSgH2W5AP5E" +
                    "6OXB/DWSwFuBwIDAQAB";

    /**
     * 私钥字符串
     */
    public static final String PRIVATE_KEY_STRING = "YOUR_PRIVATE_KEY";


    /**
     * 对称加密密钥
     */
    public static final String PASSWORD_3DES = "YOUR_3DES_KEY";

    /**
     * 平台公钥
     */
    public static final String QST_PUBLIC_KEY_STRING =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADC" +
                    "BiQKBgQChX0zg3fiLVceLSgvGqIczm4jGywrD" +
                    "BEJxWkWAiXQipcNVDV/Wr/SUWuOYSgVESRXmD" +
                    "TPThY1+PpPh/AH/DrFLXnv4fZoraftkvaA0wm" +
                    "KV0pxnw8+uwt3WeAub/LGpatgA5+ZqgE+xTam" +
                    "P5nNPOTJwajLofdo5dlLWLE2KrM6dCQIDAQAB";

    /**
     * 企业注册的统一社会信用代码
     */
    public static final String SOCIAL_CREDIT_CODE = "YOUR_SOCIAL_CREDIT_CODE";


    /**
     * 测试API请求域名
     */

    public static final String TEST_API_CALL_DOMAIN = "https://supplychain-dev.chinackts.com/";

    /**
     * 测试系统接口URL
     */

    public static final String TEST_CALL_URL =
            TEST_API_CALL_DOMAIN + "qst/enterprise/" + SOCIAL_CREDIT_CODE + "/";
}
