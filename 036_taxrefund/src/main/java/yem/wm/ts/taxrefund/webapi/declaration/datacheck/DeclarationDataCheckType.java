/*
 * Lists the fixed data-check types, each pairing a lower-case hyphenated code with a display name,
 * and resolves a code back to its constant.
 */
package yem.wm.ts.taxrefund.webapi.declaration.datacheck;

/**
 * 申报数据检查类型枚举
 */
public enum DeclarationDataCheckType {
    /** 免退税出口明细 */
    MDT_TSSB("mdt-tssb", "免退税-出口明细"),
    /** 免退税商品代码调整 */
    MDT_SPDMTZ("mdt-spdmtz", "免退税-商品代码调整"),
    /** 免退税出口收汇 */
    MDT_CKSH("mdt-cksh", "免退税-出口收汇"),
    /** 免退税差异说明 */
    MDT_CYSM("mdt-cysm", "免退税-差异说明"),
    /** 免退税视同自产清单 */
    MDT_STZCQD("mdt-stzcqd", "免退税-视同自产"),
    /** 免退税申报汇总 */
    MDT_TSHZ("mdt-tshz", "免退税-申报汇总"),

    /** 免退税出口明细 */
    MTS_TSSB("mts-tssb", "免退税-出口明细"),
    /** 免退税进货明细 */
    MTS_TSJH("mts-tsjh", "免退税-进货明细"),
    /** 免退税商品代码调整 */
    MTS_SPDMTZ("mts-spdmtz", "免退税-商品代码调整"),
    /** 免退税出口收汇 */
    MTS_CKSH("mts-cksh", "免退税-出口收汇"),
    /** 免退税外贸企业调整 */
    MTS_TZSB("mts-tzsb", "免退税-外贸企业调整"),
    /** 免退税跨境应税 */
    MTS_LSCK("mts-lsck", "免退税-跨境应税"),

    /** 其他-企业撤回申报 */
    QT_CHSBSJ("qt-chsbsj", "企业撤回申报");
    /** 代码 */
    private final String code;

    /** 说明 */
    private final String typeName;

    DeclarationDataCheckType(String code, String typeName) {
        this.code = code;
        this.typeName = typeName;
    }

    public String getCode() {
        return code;
    }

    /**
     * typeName repeats across constants, for example MDT_TSSB and MTS_TSSB share the same text, so
     * only code tells them apart.
     */
    public String getTypeName() {
        return typeName;
    }

    /**
     * 根据代码获取枚举
     */
    public static DeclarationDataCheckType getByCode(String code) {
        // Scans values() in declaration order with a case-sensitive equals and returns the first
        // match: getByCode("mts-cksh") gives MTS_CKSH, while "MTS-CKSH", an unknown code or null
        // all fall through to null, so callers must check the result.
        for (DeclarationDataCheckType type : values()) {
            if (type.getCode().equals(code)) {
                return type;
            }
        }
        return null;
    }
}
