/*
 * Holds one declaration process status record as a plain mutable bean, filled through the
 * all-fields constructor or the no-argument constructor plus setters, and read through matching
 * getters. Fourteen fields are String and two, flzlbzcnt and condz, are int; no field is
 * validated, converted or derived from another, so each getter returns exactly what was last
 * stored.
 */
package yem.wm.ts.taxrefund.webapi.declaration.status;

/**
 * 申报流程情况查询返回
 */
public class DeclarationStatusRespVO {
    /** 流程编号 */
    private String lcId;

    /** 流程事务代码 */
    private String lcswsxDm;

    /** 流程名称 */
    private String lcName;

    /** 匹配邮件地址 */
    private String cpemail;

    /** 邮件内容 */
    private String body;

    /** 邮件时间 */
    private String maildate;

    /** 匹配到的代码 */
    private String cpcode;

    /** 文件名 */
    private String filename;

    /** 返回文件数量 */
    private String fkcount;

    /** 申报月份 */
    private String sbYm;

    /** 申报批次 */
    private String sbPc;

    /** 是否审核 */
    private String shFlag;

    /** 流程ID */
    private String id;

    /** 打包文件数量 */
    private int flzlbzcnt;

    /** 流程实例ID */
    private String lcslid;

    /** 流程状态 */
    private int condz;

    // Default constructor
    public DeclarationStatusRespVO() {
    }

    // Constructor with fields
    public DeclarationStatusRespVO(String lcId, String lcswsxDm, String lcName, String cpemail,
                                   String body, String maildate, String cpcode, String filename,
                                   String fkcount, String sbYm, String sbPc, String shFlag,
                                   String id, int flzlbzcnt, String lcslid, int condz) {
        // Parameters map to fields by position; the thirteen leading String parameters can be
        // swapped without a compile error, and although swapping an int parameter with a String
        // one is rejected by the compiler, swapping flzlbzcnt and condz with each other is not.
        this.lcId = lcId;
        this.lcswsxDm = lcswsxDm;
        this.lcName = lcName;
        this.cpemail = cpemail;
        this.body = body;
        this.maildate = maildate;
        this.cpcode = cpcode;
        this.filename = filename;
        this.fkcount = fkcount;
        this.sbYm = sbYm;
        this.sbPc = sbPc;
        this.shFlag = shFlag;
        this.id = id;
        this.flzlbzcnt = flzlbzcnt;
        this.lcslid = lcslid;
        this.condz = condz;
    }

    // Getters and Setters
    public String getLcId() {
        return lcId;
    }

    public void setLcId(String lcId) {
        this.lcId = lcId;
    }

    public String getLcswsxDm() {
        return lcswsxDm;
    }

    public void setLcswsxDm(String lcswsxDm) {
        this.lcswsxDm = lcswsxDm;
    }

    public String getLcName() {
        return lcName;
    }

    public void setLcName(String lcName) {
        this.lcName = lcName;
    }

    public String getCpemail() {
        return cpemail;
    }

    public void setCpemail(String cpemail) {
        this.cpemail = cpemail;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getMaildate() {
        return maildate;
    }

    public void setMaildate(String maildate) {
        this.maildate = maildate;
    }

    public String getCpcode() {
        return cpcode;
    }

    public void setCpcode(String cpcode) {
        this.cpcode = cpcode;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    /**
     * fkcount is kept as String while the other count, flzlbzcnt, is an int, so code reading both
     * must parse fkcount itself and handle null or non-numeric text.
     */
    public String getFkcount() {
        return fkcount;
    }

    public void setFkcount(String fkcount) {
        this.fkcount = fkcount;
    }

    public String getSbYm() {
        return sbYm;
    }

    public void setSbYm(String sbYm) {
        this.sbYm = sbYm;
    }

    public String getSbPc() {
        return sbPc;
    }

    public void setSbPc(String sbPc) {
        this.sbPc = sbPc;
    }

    public String getShFlag() {
        return shFlag;
    }

    public void setShFlag(String shFlag) {
        this.shFlag = shFlag;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Unlike the String fields, which stay null until set, flzlbzcnt and condz start at 0 after
     * the no-argument constructor, so a stored 0 cannot be told apart from a value never supplied.
     */
    public int getFlzlbzcnt() {
        return flzlbzcnt;
    }

    public void setFlzlbzcnt(int flzlbzcnt) {
        this.flzlbzcnt = flzlbzcnt;
    }

    public String getLcslid() {
        return lcslid;
    }

    public void setLcslid(String lcslid) {
        this.lcslid = lcslid;
    }

    public int getCondz() {
        return condz;
    }

    /**
     * setCondz accepts any int, including negatives; the class defines no allowed set of status
     * values.
     */
    public void setCondz(int condz) {
        this.condz = condz;
    }
}
