/*
 * Lists the three lot code formats by stored code: A converts to upper case, B leaves text as it
 * is, and C converts to lower case. Display names are localized strings loaded through ResManager
 * from bd-sbd-common. getLotCodeFormatEnumByValue maps a stored code back to a constant.
 */
package yem.wm.fw.common.module.bill.lotnum.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * 描述:批号格式枚举
 */
public  enum  LotCodeFormatEnum {
    /**
     * 全部转大写
     */
    UP(getUpName(), "A"),
    /**
     * 正常
     */
    NORMAL(getNormalName(), "B"),
    /**
     * 全部转小写
     */
    LOW(getLowName(), "C");
    //1.字段名
    private String name;
    //2.字段值
    private String value;

    private static String getUpName() {
        return ResManager.loadKDString("全部转大写", "LotCodeFormatEnum_0", "bd-sbd-common");
    }

    private static String getNormalName() {
        return ResManager.loadKDString("正常", "LotCodeFormatEnum_1", "bd-sbd-common");
    }

    private static String getLowName() {
        return ResManager.loadKDString("全部转小写", "LotCodeFormatEnum_2", "bd-sbd-common");
    }

    /**
     * Maps a code to its localized name; any code other than A, B or C gives an empty string.
     */
    private String getEnumName(String value) {
        String name = "";
        switch (value) {
            case "A":
                name = getUpName();
                break;
            case "B":
                name = getNormalName();
                break;
            case "C":
                name = getLowName();
                break;
            default:
                break;
        }
        return name;
    }

    private LotCodeFormatEnum(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Loads the localized name again on every call instead of returning the name stored when the
     * constant was built.
     */
    public String getName() {
        return getEnumName(this.value);
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns null for an unknown or null code, so callers must check the result before using it.
     */
    public static LotCodeFormatEnum getLotCodeFormatEnumByValue(String value) {
        for (LotCodeFormatEnum e : LotCodeFormatEnum.values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        return null;
    }

}
