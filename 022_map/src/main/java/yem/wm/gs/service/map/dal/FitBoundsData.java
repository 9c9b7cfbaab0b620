/*
 * Holds the box a map is asked to fit its view to. Left and right are longitudes and bottom and
 * top are latitudes, all as nullable Doubles. Every value is set on its own, so an unset bound
 * stays null.
 */
package yem.wm.gs.service.map.dal;

/**
 * 地图调整视野数据类
 */
public class FitBoundsData {

    /**
     * 左边界（最小经度）
     */
    private Double left;

    /**
     * 下边界（最小纬度）
     */
    private Double bottom;

    /**
     * 右边界（最大经度）
     */
    private Double right;

    /**
     * 上边界（最大纬度）
     */
    private Double top;

    /**
     * 无参构造函数
     */
    public FitBoundsData() {
    }

    // Getters and Setters
    public Double getLeft() {
        return left;
    }

    public void setLeft(Double left) {
        this.left = left;
    }

    public Double getBottom() {
        return bottom;
    }

    public void setBottom(Double bottom) {
        this.bottom = bottom;
    }

    public Double getRight() {
        return right;
    }

    public void setRight(Double right) {
        this.right = right;
    }

    public Double getTop() {
        return top;
    }

    public void setTop(Double top) {
        this.top = top;
    }
}
