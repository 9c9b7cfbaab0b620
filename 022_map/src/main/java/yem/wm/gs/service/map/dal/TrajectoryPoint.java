/*
 * Holds one point of a trajectory: latitude and longitude as strings, a point type, a popup title
 * with key-value popup data, a MarkerStyle, a ShowTypeEnums value for when the point shows, and a
 * timestamp string. Values are stored exactly as given, with no parsing or checks.
 */
package yem.wm.gs.service.map.dal;

import java.util.Map;

import yem.wm.gs.service.map.enums.ShowTypeEnums;

/**
 * 轨迹点数据类
 */
public class TrajectoryPoint {

    /**
     * 纬度
     */
    private String latitude;
    
    /**
     * 经度
     */
    private String longitude;
    
    /**
     * 点类型
     */
    private String pointType;
    
    /**
     * 弹窗标题
     */
    private String popupTitle;
    
    /**
     * 弹窗数据
     */
    private Map<String, String> popupData;
    
    /**
     * 样式
     */
    private MarkerStyle markerStyle;

    /**
     * 点显示类型 (CLICK, HOVER, ALWAYS)
     */
    private ShowTypeEnums showType;

    /**
     * 时间戳
     */
    private String timestamp;
    
    /**
     * All fields start null.
     */
    public TrajectoryPoint() {
    }
    
    /**
     * Position-only point; type, popup, style, showType and timestamp stay null.
     */
    public TrajectoryPoint(String latitude, String longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
    
    /**
     * Sets six fields; showType and timestamp have no constructor parameter and are filled only
     * through their setters.
     */
    public TrajectoryPoint(String latitude, String longitude, String pointType, 
                          String popupTitle, Map<String, String> popupData, MarkerStyle markerStyle) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.pointType = pointType;
        this.popupTitle = popupTitle;
        // The popup map is stored by reference, not copied, so later changes by the caller show
        // through.
        this.popupData = popupData;
        this.markerStyle = markerStyle;
    }

    // Getters and Setters
    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getPointType() {
        return pointType;
    }

    public void setPointType(String pointType) {
        this.pointType = pointType;
    }

    public String getPopupTitle() {
        return popupTitle;
    }

    public void setPopupTitle(String popupTitle) {
        this.popupTitle = popupTitle;
    }

    public Map<String, String> getPopupData() {
        return popupData;
    }

    public void setPopupData(Map<String, String> popupData) {
        this.popupData = popupData;
    }

    public MarkerStyle getMarkerStyle() {
        return markerStyle;
    }

    public void setMarkerStyle(MarkerStyle markerStyle) {
        this.markerStyle = markerStyle;
    }

    public ShowTypeEnums getShowType() {
        return showType;
    }

    public void setShowType(ShowTypeEnums showType) {
        this.showType = showType;
    }

    /**
     * Returned exactly as set; this class neither parses the timestamp nor compares points by it.
     */
    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
