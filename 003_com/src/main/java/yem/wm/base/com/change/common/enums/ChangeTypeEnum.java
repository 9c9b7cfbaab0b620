package yem.wm.base.com.change.common.enums;

/**
 * 分录变更类型：A 新增，B 修改，C 删除。
 */
public enum ChangeTypeEnum {

    /** 新增 */
    ADDNEW("A"),
    /** 修改 */
    UPDATE("B"),
    /** 删除 */
    CANCEL("C");

    private final String value;

    ChangeTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Same codes as BizChangeTypeEnum, so values of either enum compare directly.
     */
    public String getValue() {
        return value;
    }
}
