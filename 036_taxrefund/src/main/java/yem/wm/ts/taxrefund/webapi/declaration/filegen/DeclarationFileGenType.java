/*
 * Lists the fixed file-generation types, each pairing a camel-case code with a display name, and
 * maps a code back to its constant through getByCode.
 */
package yem.wm.ts.taxrefund.webapi.declaration.filegen;

/**
 * 申报文件生成类型枚举
 */
public enum DeclarationFileGenType {
    /** 免退税出口明细 */
    MTS_TSSB("mtsTssb", "免退税出口明细"),
    /** 免退税进货明细 */
    MTS_TSJH("mtsTsjh", "免退税进货明细"),
    /** 免退税商品代码调整明细 */
    MTS_SPDMTZ("mtsSpdmtz", "免退税商品代码调整明细"),
    /** 免退税出口收汇明细 */
    MTS_CKSH("mtsCksh", "免退税出口收汇明细"),
    /** 免退税外贸企业调整明细 */
    MTS_TZSB("mtsTzsb", "免退税外贸企业调整明细"),
    /** 免抵退退税申报 */
    MDT_TSSB("mdtTssb", "免抵退退税申报"),
    /** 免抵退出口收货 */
    MDT_CKSH("mdtCksh", "免抵退出口收货"),
    /** 免抵退商品代码调整 */
    MDT_SPDMTZ("mdtSpdmtz", "免抵退商品代码调整"),
    /** 免抵退退税汇总 */
    MDT_TSHZ("mdtTshz", "免抵退退税汇总"),
    /** 免抵退差异说明 */
    MDT_CYSM("mdtCysm", "免抵退差异说明"),
    /** 免抵退视同自产进货明细 */
    MDT_STZCQD("mdtStzcqd", "免抵退视同自产进货明细"),
    /** 企业撤回申报申请 */
    QT_CHSBSJ("qtChsbsj", "企业撤回退（免）税申报申请");

    /** 代码 */
    private final String code;

    /** 说明 */
    private final String typeName;

    DeclarationFileGenType(String code, String typeName) {
        this.code = code;
        this.typeName = typeName;
    }

    public String getCode() {
        return code;
    }

    public String getTypeName() {
        return typeName;
    }

    /**
     * 根据代码获取枚举
     */
    public static DeclarationFileGenType getByCode(String code) {
        // Linear, case-sensitive scan that returns the first constant with an equal code, or null
        // for unknown or null input; getByCode("mdtTshz") returns MDT_TSHZ, but the hyphenated
        // "mdt-tshz" used by DeclarationDataCheckType returns null, so codes are not
        // interchangeable between the two enums.
        for (DeclarationFileGenType type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
