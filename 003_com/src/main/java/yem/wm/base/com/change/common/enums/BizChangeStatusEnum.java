package yem.wm.base.com.change.common.enums;

/**
 * 变更状态 yem_changstate：A 未变更，B 变更中，C 已变更（零号X单另用 D）。
 */
public enum BizChangeStatusEnum {

    /** 未变更 */
    UNCHANGE("A"),
    /** 变更中 */
    CHANGING("B"),
    /** 已变更 */
    CHANGED("C");

    private final String value;

    BizChangeStatusEnum(String value) {
        this.value = value;
    }

    /**
     * Returns the one-letter code stored in yem_changstate, not the constant name.
     */
    public String getValue() {
        return value;
    }
}
