/*
 * Lists the kinds of item a lot code rule line can hold: text, date, row number, constant and
 * serial number, keyed by the codes A to E. Names are localized strings from bd-sbd-common.
 * getLotCodeItemTypeEnumByValue turns a stored code into a constant and throws on anything else.
 * The static getName(String) only looks up a display name and returns null when nothing matches.
 */
package yem.wm.fw.common.module.bill.lotnum.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 描述:批号规则项目类型枚举
 */
public enum LotCodeItemTypeEnum {
    /**
     * 文本
     */
    TXT(getTxtName(), "A"),
    /**
     * 日期
     */
    DATE(getDateName(), "B"),
    /**
     * 行号
     */
    SEQ(getSeqName(), "C"),
    /**
     * 常量
     */
    CONST(getCountName(), "D"),
    /**
     * 流水号
     */
    SERIALNUM(getSerialNumName(), "E");

    /**
     * 1.字段名称
     */
    private String name;
    /**
     * 2.字段值
     */
    private String value;

    private static String getTxtName() {
        return ResManager.loadKDString("文本", "LotCodeItemTypeEnum_0", "bd-sbd-common");
    }

    private static String getDateName() {
        return ResManager.loadKDString("日期", "LotCodeItemTypeEnum_1", "bd-sbd-common");
    }

    private static String getSeqName() {
        return ResManager.loadKDString("行号", "LotCodeItemTypeEnum_2", "bd-sbd-common");
    }

    private static String getCountName() {
        return ResManager.loadKDString("常量", "LotCodeItemTypeEnum_3", "bd-sbd-common");
    }

    private static String getSerialNumName() {
        return ResManager.loadKDString("流水号", "LotCodeItemTypeEnum_4", "bd-sbd-common");
    }

    /**
     * 根据实际值返回名称
     *
     * @return 名称
     */
    private String getEnumName() {
        // Covers all five constants; the default branch cannot be reached with the current
        // constants and returns an empty string.
        switch (this) {
            case TXT:
                return getTxtName();
            case DATE:
                return getDateName();
            case SEQ:
                return getSeqName();
            case CONST:
                return getCountName();
            case SERIALNUM:
                return getSerialNumName();

            default:
                return "";
        }
    }

    /**
     * 私有构造
     *
     * @param name 项目名称
     * @param value 项目值
     */
    private LotCodeItemTypeEnum( String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Loaded fresh on each call, unlike the static getName(String), which returns the name stored
     * at construction.
     */
    public String getName() {
        return this.getEnumName();
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Returns null when no constant has the given code; for example, "C" gives the row-number name
     * and "F" gives null.
     */
    public static String getName(String value) {
        String name = null;
        for (LotCodeItemTypeEnum type : LotCodeItemTypeEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.name;
                break;
            }
        }
        return name;
    }

    /**
     * An unknown or null code raises KDBizException carrying the code, rather than returning null
     * as the format enum lookup does.
     */
    public static LotCodeItemTypeEnum getLotCodeItemTypeEnumByValue(String value) {
        for (LotCodeItemTypeEnum e : LotCodeItemTypeEnum.values()) {
            if (e.value.equals(value)) {
                return e;
            }
        }
        throw new KDBizException("error value data : " + value);
    }

}
