package yem.wm.base.com.change.common.enums;

/**
 * 生效状态 yem_activestatus / xvalidstatus：A 未生效，B 已生效（C 为已作废）。
 */
public enum BizValidStatusEnum {

    /** 未生效 */
    UNVALID("A"),
    /** 已生效 */
    VALID("B");

    private final String value;

    BizValidStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the code string, "B" for VALID, not the constant name.
     */
    public String getValue() {
        return value;
    }
}
