/*
 * Pairs each change code with a display name loaded through ResManager by resource key; getValue
 * returns the code and getName returns the name.
 */
package yem.wm.base.com.change.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 变更标识：值与 ChangeTypeEnum 相同（A 新增，B 修改，C 删除），名称用于变更履历的显示。
 */
public enum BizChangeTypeEnum {

    /**
     * Each name is loaded once, when the enum class initialises, and stays fixed afterwards.
     */
    ADDNEW("A", ResManager.loadKDString("新增", "BizChangeTypeEnum_0", "yem-yc-changemodel", new Object[0])),
    UPDATE("B", ResManager.loadKDString("修改", "BizChangeTypeEnum_1", "yem-yc-changemodel", new Object[0])),
    CANCEL("C", ResManager.loadKDString("删除", "BizChangeTypeEnum_2", "yem-yc-changemodel", new Object[0]));

    private final String value;
    private final String name;

    BizChangeTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}
