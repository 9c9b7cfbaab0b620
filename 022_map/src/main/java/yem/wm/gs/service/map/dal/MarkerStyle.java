package yem.wm.gs.service.map.dal;

/**
 * 轨迹点标记样式类
 */
public class MarkerStyle {

    /**
     * 标记颜色
     */
    private String color;

    /**
     * 标记大小
     */
    private Integer size;

    /**
     * 无参构造函数
     */
    public MarkerStyle() {
    }

    /**
     * 构造函数
     * @param color 标记颜色
     * @param size 标记大小
     */
    public MarkerStyle(String color, Integer size) {
        // Values are kept as given, nulls included. The no-arg constructor leaves both null for
        // the setters.
        this.color = color;
        this.size = size;
    }

    // Getters and Setters
    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Integer getSize() {
        return size;
    }

    public void setSize(Integer size) {
        this.size = size;
    }
}
