/*
 * Describes one drawn track: its ID and name, line colour, weight and opacity, arrow colour, size,
 * width and style, the ordered list of TrajectoryPoint objects, and flags for auto-centring and
 * dashing. It is a mutable bean with no logic; each getter returns the field as stored, and
 * because every field is an object type, any value not set reads as null.
 */
package yem.wm.gs.service.map.dal;

import java.util.List;

/**
 * 轨迹数据类
 */
public class TrajectoryData {
    /**
     * 轨迹ID
     */
    private String trajectoryId;
    
    /**
     * 轨迹名称
     */
    private String name;
    
    /**
     * 轨迹颜色
     */
    private String color;

    /**
     * 箭头颜色
     */
    private String arrowColor;

    /**
     * 箭头大小
     */
    private Integer arrowSize;

    /**
     * 箭头宽度
     */
    private Integer arrowWidth;

    /**
     * 轨迹权重
     */
    private Integer weight;
    
    /**
     * 透明度
     */
    private Double opacity;

    /**
     * 箭头样式
     */
    private ArrowStyle arrowStyle;
    
    /**
     * 轨迹点列表
     */
    private List<TrajectoryPoint> data;

    /**
     * 是否自动居中
     */
    private Boolean autoAdjustCenter;

    /**
     * 是否虚线
     */
    private Boolean isDashed;

    /**
     * Leaves every field null, the point list included, until setters fill them.
     */
    public TrajectoryData() {
    }

    /**
     * Sets eleven of the twelve fields; isDashed is not a parameter, so it stays null unless
     * setDashed is called afterwards.
     */
    public TrajectoryData(String trajectoryId, String name, String color, String arrowColor, Integer arrowSize, Integer arrowWidth, Integer weight, Double opacity, ArrowStyle arrowStyle,  List<TrajectoryPoint> data, Boolean autoAdjustCenter) {
        this.trajectoryId = trajectoryId;
        this.name = name;
        this.color = color;
        this.arrowColor = arrowColor;
        this.arrowSize = arrowSize;
        this.arrowWidth = arrowWidth;
        this.weight = weight;
        this.opacity = opacity;
        this.arrowStyle = arrowStyle;
        // The point list is kept by reference, so points the caller later adds to it also appear
        // in this trajectory.
        this.data = data;
        this.autoAdjustCenter = autoAdjustCenter;
    }

    // Getters and Setters
    public String getTrajectoryId() {
        return trajectoryId;
    }

    public void setTrajectoryId(String trajectoryId) {
        this.trajectoryId = trajectoryId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getArrowColor() {
        return arrowColor;
    }

    public void setArrowColor(String arrowColor) {
        this.arrowColor = arrowColor;
    }

    public Integer getArrowSize() {
        return arrowSize;
    }

    public void setArrowSize(Integer arrowSize) {
        this.arrowSize = arrowSize;
    }

    public Integer getArrowWidth() {
        return arrowWidth;
    }

    public void setArrowWidth(Integer arrowWidth) {
        this.arrowWidth = arrowWidth;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Double getOpacity() {
        return opacity;
    }

    public void setOpacity(Double opacity) {
        this.opacity = opacity;
    }

    public ArrowStyle getArrowStyle() {
        return arrowStyle;
    }

    public void setArrowStyle(ArrowStyle arrowStyle) {
        this.arrowStyle = arrowStyle;
    }

    public List<TrajectoryPoint> getData() {
        return data;
    }

    public void setData(List<TrajectoryPoint> data) {
        this.data = data;
    }

    /**
     * Boxed Boolean that is null when unset, so testing it directly in a condition throws on
     * unboxing.
     */
    public Boolean getAutoAdjustCenter() {
        return autoAdjustCenter;
    }

    public void setAutoAdjustCenter(Boolean autoAdjustCenter) {
        this.autoAdjustCenter = autoAdjustCenter;
    }

    /**
     * Reads the isDashed field; because the accessor pair is named getDashed and setDashed,
     * JavaBeans naming gives the property the name dashed rather than isDashed.
     */
    public Boolean getDashed() {
        return isDashed;
    }

    public void setDashed(Boolean dashed) {
        isDashed = dashed;
    }
}
