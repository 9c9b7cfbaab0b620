/*
 * Maps the usable state of the enable field to its stored code "1", read through getValue.
 */
package yem.wm.base.com.change.common.enums;

/**
 * 使用状态 enable：1 可用。
 */
public enum EnableStatusEnum {

    /** 可用 */
    ENABLE("1");

    private final String value;

    EnableStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
