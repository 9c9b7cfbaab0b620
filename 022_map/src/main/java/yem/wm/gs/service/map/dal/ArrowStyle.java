package yem.wm.gs.service.map.dal;

/**
 * 轨迹箭头样式类
 */
public class ArrowStyle {

    /**
     * 箭头颜色
     */
    private String color;

    /**
     * 箭头大小
     */
    private Integer size;

    /**
     * 箭头宽度
     */
    private Integer width;

    /**
     * 构造函数
     * @param color 箭头颜色
     * @param size 箭头大小
     * @param width 箭头宽度
     */
    public ArrowStyle(String color, Integer size, Integer width) {
        // Values are kept as given, nulls included. There are no setters, so the style is fixed
        // once built.
        this.color = color;
        this.size = size;
        this.width = width;
    }

    // Getters
    public String getColor() {
        return color;
    }

    public Integer getSize() {
        return size;
    }

    public Integer getWidth() {
        return width;
    }
}
