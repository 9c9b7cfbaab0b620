/*
 * Maps the saved and audited bill states to their stored codes "A" and "C", read through getValue.
 */
package yem.wm.base.com.change.common.enums;

/**
 * 单据状态（billstatus / status）：A 暂存，C 已审核。
 */
public enum StatusEnum {

    /** 暂存 */
    SAVE("A"),
    /** 已审核 */
    AUDIT("C");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
