/*
 * Carries a zoom level and a centre point for a map view change. All three values are boxed and
 * start as null, and nothing here checks their ranges or ties them together.
 */
package yem.wm.gs.service.map.dal;

/**
 * 设置地图视图数据类
 */
public class SetViewData {

    /**
     * 缩放级别
     */
    private Integer zoom;

    /**
     * 中心点纬度
     */
    private Double latitude;

    /**
     * 中心点经度
     */
    private Double longitude;

    /**
     * 无参构造函数
     */
    public SetViewData() {
    }

    // Getters and Setters
    public Integer getZoom() {
        return zoom;
    }

    public void setZoom(Integer zoom) {
        this.zoom = zoom;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }
}
