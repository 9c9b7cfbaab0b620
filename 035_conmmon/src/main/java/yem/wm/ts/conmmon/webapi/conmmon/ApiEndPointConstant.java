/*
 * Builds the URL of each gateway operation by appending a fixed path segment to
 * AppflgConstant.TEST_CALL_URL, which already holds the domain, an enterprise path and the credit
 * code, so every endpoint here targets the same host and enterprise. Both sides are compile-time
 * constant strings, so the full URLs are inlined wherever they are used, and a change to
 * AppflgConstant takes effect only after this class and its callers are recompiled.
 */
package yem.wm.ts.conmmon.webapi.conmmon;

public class ApiEndPointConstant {

    /** API路径：税收数据校验 */
    public static final String TAX_REBATE_DATA_CHECK =
            AppflgConstant.TEST_CALL_URL + "ckts-jcsbsj";

    /** API路径：生成报文 */
    public static final String GENERATE_REPORT_FILE =
            AppflgConstant.TEST_CALL_URL + "ckts-scsbwj";

    /** API路径：税收数据推送 */
    public static final String TAX_REBATE_DATA_PUSH =
            AppflgConstant.TEST_CALL_URL + "ckts-bssbwj";

    /** API路径：账号密码登录 */
    public static final String CHINA_TAX_LOGIN =
            AppflgConstant.TEST_CALL_URL + "dzswj-kjdl";

    /** API路径：二维码登录 */
    public static final String CHINA_TAX_LOGIN_QR_CODE =
            AppflgConstant.TEST_CALL_URL + "dzswj-smdl";

    /**
     * API路径：状态查询
     */
    public static final String STATUS_QUERY =
            AppflgConstant.TEST_CALL_URL + "ckts-cxsbzt";

    /** API路径：审核状态查询 */
    public static final String AUDIT_STATUS =
            AppflgConstant.TEST_CALL_URL + "ckts-cxshjd";

    /** API路径：退税率查询 */
    public static final String TAX_REFUND_RATE =
            AppflgConstant.TEST_CALL_URL + "tslwk";

    /** API路径：反馈数据查询 */
    public static final String FEEDBACK_DATA =
            AppflgConstant.TEST_CALL_URL + "ckts-cxfksj";

    /** API路径：电局登录状态查询 */
    public static final String LOGIN_STATUS =
            AppflgConstant.TEST_CALL_URL + "dzswj-cxzt";

     /** API路径：申请企业 */
    public static final String REGISTER_COMPANY =
         AppflgConstant.TEST_CALL_URL + "sqqy";
}
