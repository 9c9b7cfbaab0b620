/*
 * Holds one audit progress record for a declaration as a plain mutable bean: sixteen String fields
 * that callers fill either through the all-fields constructor or through the no-argument
 * constructor followed by setters, and read back through matching getters. Every amount, like
 * every identifier and the time, is kept as text, so the class does no parsing, range checks or
 * null checks; whatever string is set comes back unchanged from the getter.
 */
package yem.wm.ts.taxrefund.webapi.declaration.auditprohress;

/**
 * 申报审核节点进展查询返回
 */
public class DeclarationAuditProgressRespVO {
    /** 流程ID */
    private String lcslid;

    /** 流程环节代码 */
    private String lchjDm;

    /** 流程环节名称 */
    private String lchjmc;

    /** 流程状态名称 */
    private String lcztMc;

    /** 处理意见 */
    private String clyj;

    /** 退税时间 */
    private String tssj;

    /** 受理增值税额 */
    private String slzzstse;

    /** 受理消费税额 */
    private String slxfstse;

    /** 复审增值税额 */
    private String fszzstse;

    /** 复审消费税额 */
    private String fsxfstse;

    /** 复审边贸边角增值税额 */
    private String fsbyblzzstse;

    /** 复审边贸边角消费税额 */
    private String fsbyblxfstse;

    /** 审核核增增值税额 */
    private String sehzzzstse;

    /** 审核核增消费税额 */
    private String sehzxfstse;

    /** 审核核减增值税额 */
    private String zkzzstse;

    /** 审核核减消费税额 */
    private String zkxfstse;

    // Default constructor
    public DeclarationAuditProgressRespVO() {
    }

    // Constructor with fields
    public DeclarationAuditProgressRespVO(String lcslid, String lchjDm, String lchjmc, String lcztMc,
                                          String clyj, String tssj, String slzzstse, String slxfstse,
                                          String fszzstse, String fsxfstse, String fsbyblzzstse,
                                          String fsbyblxfstse, String sehzzzstse, String sehzxfstse,
                                          String zkzzstse, String zkxfstse) {
        // Assigns each parameter to the field of the same name in declaration order; because all
        // sixteen parameters are String, passing two of them in swapped positions still compiles
        // and simply stores the values under the wrong fields, so callers must follow this exact
        // order.
        this.lcslid = lcslid;
        this.lchjDm = lchjDm;
        this.lchjmc = lchjmc;
        this.lcztMc = lcztMc;
        this.clyj = clyj;
        this.tssj = tssj;
        // From here on the fields hold amounts, still as String, so a caller that compares or sums
        // them must parse them itself; an empty or non-numeric string is stored as given.
        this.slzzstse = slzzstse;
        this.slxfstse = slxfstse;
        this.fszzstse = fszzstse;
        this.fsxfstse = fsxfstse;
        this.fsbyblzzstse = fsbyblzzstse;
        this.fsbyblxfstse = fsbyblxfstse;
        this.sehzzzstse = sehzzzstse;
        this.sehzxfstse = sehzxfstse;
        this.zkzzstse = zkzzstse;
        this.zkxfstse = zkxfstse;
    }

    // Getters and Setters
    public String getLcslid() {
        // Getters return the field as stored; a field never set, for example after the no-argument
        // constructor, comes back as null.
        return lcslid;
    }

    public void setLcslid(String lcslid) {
        this.lcslid = lcslid;
    }

    public String getLchjDm() {
        return lchjDm;
    }

    public void setLchjDm(String lchjDm) {
        this.lchjDm = lchjDm;
    }

    public String getLchjmc() {
        return lchjmc;
    }

    public void setLchjmc(String lchjmc) {
        this.lchjmc = lchjmc;
    }

    public String getLcztMc() {
        return lcztMc;
    }

    public void setLcztMc(String lcztMc) {
        this.lcztMc = lcztMc;
    }

    public String getClyj() {
        return clyj;
    }

    public void setClyj(String clyj) {
        this.clyj = clyj;
    }

    public String getTssj() {
        return tssj;
    }

    public void setTssj(String tssj) {
        this.tssj = tssj;
    }

    public String getSlzzstse() {
        return slzzstse;
    }

    /**
     * Setters accept any value, including null, and overwrite the previous one without validation,
     * so the last write wins.
     */
    public void setSlzzstse(String slzzstse) {
        this.slzzstse = slzzstse;
    }

    public String getSlxfstse() {
        return slxfstse;
    }

    public void setSlxfstse(String slxfstse) {
        this.slxfstse = slxfstse;
    }

    public String getFszzstse() {
        return fszzstse;
    }

    public void setFszzstse(String fszzstse) {
        this.fszzstse = fszzstse;
    }

    public String getFsxfstse() {
        return fsxfstse;
    }

    public void setFsxfstse(String fsxfstse) {
        this.fsxfstse = fsxfstse;
    }

    public String getFsbyblzzstse() {
        return fsbyblzzstse;
    }

    public void setFsbyblzzstse(String fsbyblzzstse) {
        this.fsbyblzzstse = fsbyblzzstse;
    }

    public String getFsbyblxfstse() {
        return fsbyblxfstse;
    }

    public void setFsbyblxfstse(String fsbyblxfstse) {
        this.fsbyblxfstse = fsbyblxfstse;
    }

    public String getSehzzzstse() {
        return sehzzzstse;
    }

    public void setSehzzzstse(String sehzzzstse) {
        this.sehzzzstse = sehzzzstse;
    }

    public String getSehzxfstse() {
        return sehzxfstse;
    }

    public void setSehzxfstse(String sehzxfstse) {
        this.sehzxfstse = sehzxfstse;
    }

    public String getZkzzstse() {
        return zkzzstse;
    }

    public void setZkzzstse(String zkzzstse) {
        this.zkzzstse = zkzzstse;
    }

    public String getZkxfstse() {
        return zkxfstse;
    }

    /**
     * Setting zkxfstse changes no other field; the class keeps no totals, so no derived amount
     * needs updating when one amount changes.
     */
    public void setZkxfstse(String zkxfstse) {
        this.zkxfstse = zkxfstse;
    }
}
