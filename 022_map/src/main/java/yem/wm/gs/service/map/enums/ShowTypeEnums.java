package yem.wm.gs.service.map.enums;

/**
 * 预览显示类型枚举
 */
public enum ShowTypeEnums {
    /**
     * 点击显示
     */
    CLICK,
    /**
     * 悬停显示
     */
    HOVER,
    /**
     * 永久显示
     */
    ALWAYS
}
