package yem.wm.gs.service.map.enums;

/**
 * 地图图标枚举类
 * 用于预定义地图上使用的各种图标
 */
public enum MapIconEnums {
    
    /**
     * 大船舶图标
     * 名称: 船舶
     * URL: /assets/image/ship.svg
     * 尺寸: 50x50px
     * 缩放: 1.8倍
     * 偏移: 中心点(25,25)
     * 角度: 行驶角度定位65度
     */
    LARGE_SHIP(
        "船舶",                           // 图标名称
        "/assets/image/ship.svg",        // 图标路径
        50,                              // 宽度
        50,                              // 高度
        1.8,                             // 缩放比例
        25,                              // X轴偏移
        25,                              // Y轴偏移
        65                               // 旋转角度
    ),

    /**
     * 船舶图标
     * 名称: 船舶ICON
     * URL: /assets/image/ship_icon.svg
     * 尺寸: 26x26px
     * 缩放: 1.0倍
     * 偏移: 中心点(13,13)
     * 角度: 行驶角度定位-45度
     */
    ICON_SHIP(
        "船舶ICON",                           // 图标名称
        "/assets/image/ship_icon.svg",        // 图标路径
        26,                              // 宽度
        26,                              // 高度
        1.0,                             // 缩放比例
        13,                              // X轴偏移
        13,                              // Y轴偏移
        -45                              // 旋转角度
    ),

    /**
     * 船舶图标
     * 名称: 船舶ICON_KD
     * URL: /assets/image/IconParkSolidShip.svg
     * 尺寸: 40x40px
     * 缩放: 1.0倍
     * 偏移: 中心点(20,20)
     * 角度: 行驶角度定位0度
     */
    ICON_SHIP_KD(
        "船舶ICON_KD",                             // 图标名称
        "/assets/image/IconParkSolidShip.svg",          // 图标路径
        40,                              // 宽度
        40,                              // 高度
        1.0,                             // 缩放比例
        20,                              // X轴偏移
        20,                              // Y轴偏移
        0                              // 旋转角度
    ),

    /**
     * 蓝色点图标
     */
    BLUE_POINT(
        "蓝色点",                               // 图标名称
        "/assets/image/light.png",          // 图标路径
        50,                              // 宽度
        50,                              // 高度
        1.8,                             // 缩放比例
        25,                              // X轴偏移
        25,                              // Y轴偏移
        155                              // 旋转角度
    ),

    /**
     * 卡车图标
     */
    LARGE_TRUCK(
        "卡车",                               // 图标名称
        "/assets/image/truck.png",          // 图标路径
        50,                              // 宽度
        50,                              // 高度
        1.8,                             // 缩放比例
        25,                              // X轴偏移
        25,                              // Y轴偏移
        155                              // 旋转角度
    ),

    /**
     * 卡车位置图标
     */
    TRUCK_LOCATE(
            "卡车位置",                               // 图标名称
            "/assets/image/icons8-car-64.png", // 图标路径
            50,                              // 宽度
            50,                              // 高度
            0.8,                             // 缩放比例
            25,                              // X轴偏移
            25,                              // Y轴偏移
            0                              // 旋转角度
    ),

    /**
     * 船定位图标
     */
    SHIP_LOCATE(
            "船定位",                          // 图标名称
            "/assets/image/ship_locate.png",    // 图标路径
            50,                              // 宽度
            50,                              // 高度
            1.0,                             // 缩放比例
            25,                              // X轴偏移
            25,                              // Y轴偏移
            0                              // 旋转角度
    );
    
    /**
     * 图标名称
     */
    private final String name;
    
    /**
     * 图标路径
     */
    private final String url;
    
    /**
     * 图标宽度(px)
     */
    private final double iconWidth;
    
    /**
     * 图标高度(px)
     */
    private final double iconHeight;
    
    /**
     * 图标缩放比例
     */
    private final double iconScale;
    
    /**
     * 图标X轴偏移量(基于图标尺寸)
     */
    private final double iconOffsetX;
    
    /**
     * 图标Y轴偏移量(基于图标尺寸)
     */
    private final double iconOffsetY;
    
    /**
     * 图标旋转角度(度)
     */
    private final double iconAngle;
    
    /**
     * 构造函数
     */
    MapIconEnums(String name, String url, double iconWidth, double iconHeight, 
                 double iconScale, double iconOffsetX, double iconOffsetY, double iconAngle) {
        // The offsets in each entry are half the width and height, for example 25,25 for 50x50 or
        // 13,13 for 26x26, so the icon is anchored at its centre. Keep them matched if a size
        // changes.
        this.name = name;
        this.url = url;
        // Sizes are given in px before scaling; LARGE_SHIP at 50 px with scale 1.8 covers 90 px on
        // screen.
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.iconScale = iconScale;
        this.iconOffsetX = iconOffsetX;
        this.iconOffsetY = iconOffsetY;
        // The angle in degrees is a fixed rotation applied to the image artwork. Entries use 65,
        // -45, 0 or 155, so negative values and values above 90 are both allowed.
        this.iconAngle = iconAngle;
    }
    
    /**
     * 获取图标名称
     * @return 图标名称
     */
    public String getName() {
        // name is a display label and is not the enum constant's name(); for ICON_SHIP it returns
        // "船舶ICON".
        return name;
    }
    
    /**
     * 获取图标路径
     * @return 图标路径URL
     */
    public String getUrl() {
        return url;
    }
    
    /**
     * 获取图标宽度
     * @return 图标宽度(px)
     */
    public double getIconWidth() {
        return iconWidth;
    }
    
    /**
     * 获取图标高度
     * @return 图标高度(px)
     */
    public double getIconHeight() {
        return iconHeight;
    }
    
    /**
     * 获取图标缩放比例
     * @return 缩放比例
     */
    public double getIconScale() {
        return iconScale;
    }
    
    /**
     * 获取图标X轴偏移量
     * @return X轴偏移量
     */
    public double getIconOffsetX() {
        return iconOffsetX;
    }
    
    /**
     * 获取图标Y轴偏移量
     * @return Y轴偏移量
     */
    public double getIconOffsetY() {
        return iconOffsetY;
    }
    
    /**
     * 获取图标旋转角度
     * @return 旋转角度(度)
     */
    public double getIconAngle() {
        return iconAngle;
    }
}
