/*
 * Lists the two ways a value can be taken for a lot code by stored code: A takes the value in
 * full, and B cuts it. Display names are localized strings from bd-sbd-common, and
 * getUseModeEnumEnumByValue maps a stored code back to a constant.
 */
package yem.wm.fw.common.module.bill.lotnum.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 描述:取值方式枚举
 */
public enum UseModeEnum {
    /**
     * 完全取值
     */
    TOTAL("A", getTotalName()),
    /**
     * 属性截断
     */
    CUT("B", getCutName());

    /**
     * 字段值
     */
    private String value;
    /**
     * 字段名称
     */
    private String name;

    /**
     * Takes the code first and the name second, the reverse of the constructors in the other lot
     * code enums.
     */
    UseModeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    private static String getTotalName() {
        return ResManager.loadKDString("完全取值", "UseModeEnum_0", "bd-sbd-common");
    }

    private static String getCutName() {
        return ResManager.loadKDString("属性截断", "UseModeEnum_1", "bd-sbd-common");
    }

    private String getEnumName() {
        switch (this) {
            case TOTAL:
                return getTotalName();
            case CUT:
                return getCutName();
            default:
                return "";
        }
    }

    public String getValue() {
        return this.value;
    }

    public String getName() {
        return this.getEnumName();
    }

    /**
     * An unknown or null code raises KDBizException naming the value; this method never returns
     * null.
     */
    public static UseModeEnum getUseModeEnumEnumByValue(String value) {
        for (UseModeEnum e : UseModeEnum.values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new KDBizException("error UseModevalue data : " + value);
    }
}
