package yem.wm.gs.service.map.dal;

import java.util.UUID;

/**
 * 统计信息数据类
 */
public class StatisticsData {
    
    /**
     * 统计项ID
     */
    private String id;
    
    /**
     * 标签文本
     */
    private String label;
    
    /**
     * 值
     */
    private String value;
    
    /**
     * 单位
     */
    private String unit;
    
    /**
     * 值的颜色
     */
    private String color;
    
    /**
     * 小点颜色
     */
    private String dotColor;
    
    /**
     * 标签文字颜色
     */
    private String labelColor;

    /**
     * 构造函数
     * @param label 标签文本
     * @param value 值
     * @param unit 单位
     */
    public StatisticsData(String label, String value, String unit) {
        // Each call gets a new random UUID, so two objects with the same label and value still
        // have different ids.
        this.id = UUID.randomUUID().toString(); // 默认生成一个随机ID
        this.label = label;
        this.value = value;
        this.unit = unit;
        // Both value and dot default to orange while the label stays black; callers who need other
        // colours use the four-argument or full constructor.
        this.color = "orange"; // 默认橙色
        this.dotColor = "orange"; // 默认橙色
        this.labelColor = "black"; // 默认黑色
    }

    /**
     * 构造函数（带颜色）
     * @param label 标签文本
     * @param value 值
     * @param unit 单位
     * @param color 值的颜色
     */
    public StatisticsData(String label, String value, String unit, String color) {
        // Here too a fresh random id is generated on every construction.
        this.id = UUID.randomUUID().toString(); // 默认生成一个随机ID
        this.label = label;
        this.value = value;
        this.unit = unit;
        this.color = color;
        // The dot copies the value colour, so a null color leaves both colour fields null.
        this.dotColor = color; // 默认使用与值相同的颜色
        this.labelColor = "black"; // 默认黑色
    }

    /**
     * 无参构造函数
     */
    public StatisticsData() {
    }

    /**
     * 完整构造函数
     * @param id 统计项ID
     * @param label 标签文本
     * @param value 值
     * @param unit 单位
     * @param color 值的颜色
     * @param dotColor 小点颜色
     * @param labelColor 标签文字颜色
     */
    public StatisticsData(String id, String label, String value, String unit, String color, String dotColor, String labelColor) {
        // Unlike the shorter constructors, this one takes the id as given, so a null or repeated
        // id is kept as it is.
        this.id = id;
        this.label = label;
        this.value = value;
        this.unit = unit;
        this.color = color;
        this.dotColor = dotColor;
        this.labelColor = labelColor;
    }

    // Getters and Setters
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getDotColor() {
        return dotColor;
    }

    public void setDotColor(String dotColor) {
        this.dotColor = dotColor;
    }

    public String getLabelColor() {
        return labelColor;
    }

    public void setLabelColor(String labelColor) {
        this.labelColor = labelColor;
    }
}
