/*
 * Carries everything needed to place one map marker: position as latitude and longitude strings,
 * icon size, scale, offset and rotation numbers, three lists of string-keyed rows for popup, tab
 * and preview content, and flags for how the preview shows and whether the popup opens at once. It
 * is a plain mutable bean, filled either by the full constructor or by the no-arg constructor plus
 * setters. No method checks or converts any value, so every field keeps exactly what the caller
 * put in.
 */
package yem.wm.gs.service.map.dal;

import java.util.List;
import java.util.Map;

import yem.wm.gs.service.map.enums.ShowTypeEnums;

/**
 * Its icon fields carry the same names as those of MapIconEnums, but here they are boxed Doubles
 * that may stay null rather than primitive doubles.
 */
public class MarkData {

    /**
     * Identifier of the mark; this class does not check it for null or for uniqueness.
     */
    private String markId;

    /**
     * 标记点名称
     */
    private String markName;

    /**
     * 纬度
     */
    private String latitude;

    /**
     * 经度
     */
    private String longitude;

    /**
     * 图标路径
     */
    private String iconUrl;

    /**
     * 图标宽度
     */
    private Double iconWidth;

    /**
     * 图标高度
     */
    private Double iconHeight;

    /**
     * 图标缩放比例
     */
    private Double iconScale;

    /**
     * 图标X轴偏移量(基于图标尺寸)
     */
    private Double iconOffsetX;

    /**
     * 图标Y轴偏移量(基于图标尺寸)
     */
    private Double iconOffsetY;

    /**
     * 图标旋转角度(度)
     */
    private Double iconAngle;

    /**
     * 弹窗数据
     */
    private List<Map<String, String>> popupData;

    /**
     * 标签页数据
     */
    private List<Map<String, String>> tabData;

    /**
     * 预览数据
     */
    private List<Map<String, String>> previewData;

    /**
     * 预览显示类型(CLICK/HOVER/ALWAYS)
     */
    private ShowTypeEnums previewShowType;

    /**
     * 是否直接打开弹窗(默认false)
     */
    private boolean defaultOpenPopup;

    /**
     * Leaves every object field null and defaultOpenPopup false until the setters run.
     */
    public MarkData() {
    }

    /**
     * Assigns all sixteen arguments in order without validation; the three lists are kept as the
     * same references, so a caller that later changes them also changes this mark.
     */
    public MarkData(String markId, String markName, String latitude, String longitude, 
            String iconUrl, Double iconWidth, Double iconHeight, Double iconScale,
            Double iconOffsetX, Double iconOffsetY, Double iconAngle,
            List<Map<String, String>> popupData, List<Map<String, String>> tabData,
            List<Map<String, String>> previewData, ShowTypeEnums previewShowType, boolean defaultOpenPopup) {
        this.markId = markId;
        this.markName = markName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.iconUrl = iconUrl;
        this.iconWidth = iconWidth;
        this.iconHeight = iconHeight;
        this.iconScale = iconScale;
        this.iconOffsetX = iconOffsetX;
        this.iconOffsetY = iconOffsetY;
        this.iconAngle = iconAngle;
        this.popupData = popupData;
        this.tabData = tabData;
        this.previewData = previewData;
        this.previewShowType = previewShowType;
        this.defaultOpenPopup = defaultOpenPopup;
    }

    public String getMarkId() {
        return markId;
    }

    public void setMarkId(String markId) {
        this.markId = markId;
    }

    public String getMarkName() {
        return markName;
    }

    public void setMarkName(String markName) {
        this.markName = markName;
    }

    /**
     * Returns the latitude string as given; no parsing or range check happens here, so an empty or
     * malformed value passes through.
     */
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

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    /**
     * May return null when no width was set, because the field is a boxed Double; unboxing that
     * null to a double throws a NullPointerException.
     */
    public Double getIconWidth() {
        return iconWidth;
    }

    public void setIconWidth(Double iconWidth) {
        this.iconWidth = iconWidth;
    }

    public Double getIconHeight() {
        return iconHeight;
    }

    public void setIconHeight(Double iconHeight) {
        this.iconHeight = iconHeight;
    }

    public Double getIconScale() {
        return iconScale;
    }

    public void setIconScale(Double iconScale) {
        this.iconScale = iconScale;
    }

    public Double getIconOffsetX() {
        return iconOffsetX;
    }

    public void setIconOffsetX(Double iconOffsetX) {
        this.iconOffsetX = iconOffsetX;
    }

    public Double getIconOffsetY() {
        return iconOffsetY;
    }

    public void setIconOffsetY(Double iconOffsetY) {
        this.iconOffsetY = iconOffsetY;
    }

    public Double getIconAngle() {
        return iconAngle;
    }

    public void setIconAngle(Double iconAngle) {
        this.iconAngle = iconAngle;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made through it alter this mark.
     */
    public List<Map<String, String>> getPopupData() {
        return popupData;
    }

    public void setPopupData(List<Map<String, String>> popupData) {
        this.popupData = popupData;
    }

    public List<Map<String, String>> getTabData() {
        return tabData;
    }

    public void setTabData(List<Map<String, String>> tabData) {
        this.tabData = tabData;
    }

    public List<Map<String, String>> getPreviewData() {
        return previewData;
    }

    public void setPreviewData(List<Map<String, String>> previewData) {
        this.previewData = previewData;
    }

    /**
     * Null when not set; nothing here picks a default among CLICK, HOVER and ALWAYS.
     */
    public ShowTypeEnums getPreviewShowType() {
        return previewShowType;
    }

    public void setPreviewShowType(ShowTypeEnums previewShowType) {
        this.previewShowType = previewShowType;
    }

    /**
     * Backed by a primitive, so unlike the other fields it is never null and reads false unless
     * set.
     */
    public boolean isDefaultOpenPopup() {
        return defaultOpenPopup;
    }

    public void setDefaultOpenPopup(boolean defaultOpenPopup) {
        this.defaultOpenPopup = defaultOpenPopup;
    }
}
