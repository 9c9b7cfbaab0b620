/*
 * Maps the audited bill-type status to its stored code "C", read through getValue.
 */
package yem.wm.base.com.change.common.enums;

/**
 * 单据类型（bos_billtype）的单据状态 status：C 已审核。
 */
public enum BillStatusEnum {

    /** 已审核 */
    AUDIT("C");

    private final String value;

    BillStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
