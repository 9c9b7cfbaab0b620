/*
 * Draws a demo bar chart in the control keyed "柱状图标识" when the form creates new data.
 * afterCreateNewData clears the chart, sets margins and a horizontal legend, and builds one bar
 * series per entry of getData02's map. It then adds a category x-axis labelled with ten fixed city
 * names and a value y-axis, sets both up through property maps, and ends with refresh().
 * getDefaultGroups supplies the four series definitions as Group objects, getData02 pairs them
 * with hard-coded numbers, and both axis helpers share setLineColor for the axis line style.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.nacos.shaded.com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;

public class test extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The cast throws ClassCastException if that control is not a HistogramChart.
        HistogramChart customchart = (HistogramChart) this.getControl("柱状图标识");

        // 清空数据和图表
        customchart.clearData();
        customchart.clearGraphic();
        customchart.setMerge(false);
        // 表格位置
        customchart.setMargin(Position.left, "15px");
        customchart.setMargin(Position.right, "15px");
        customchart.setMargin(Position.top, "55px");
        customchart.setMargin(Position.bottom, "15px");
        customchart.setShowLegend(true);
        customchart.setLegendVertical(false);


        List<String> cityNames = getCityNames();
        //创建数据
        Map<Group, List<Number>> sortedData = getData02(cityNames);

        // The map is a LinkedHashMap, so series are created in getDefaultGroups order.
        sortedData.forEach((group, data) -> createBarSeries(group, data, customchart)); // 设置系列


        // x轴名称、刻度
        Axis xAxis = createCategoryAxis("", true, customchart);
        // The category labels come from the same list passed to getData02, and bars line up with
        // them by position in each value list.
        xAxis.setCategorys(cityNames); //设置x轴的刻度

        //设置x轴指示线
        Map<String, Object> xAxisPointer = Maps.newHashMap();
        xAxisPointer.put("show", true);
        xAxisPointer.put("type", "shadow");
        Label xAxisLabel = new Label();
        xAxisLabel.setShow(true);
        xAxisLabel.setBackgroundColor("black");
        xAxisPointer.put("label", xAxisLabel);
        xAxis.setPropValue("axisPointer", xAxisPointer);

        // y轴属性
        Axis yAxis = createValueAxis("", false, customchart);

        Map<String, Object> axisLabel1 = Maps.newHashMap();
        // The "{value}" placeholder is filled with each y-axis value, so 120 is labelled "120 元".
        axisLabel1.put("formatter", "{value} 元");

        yAxis.setPropValue("axisLabel", axisLabel1);

        // 设置y轴刻度最小间隔
        yAxis.setPropValue("minInterval", 1);
        // 设置y轴指示线
        Map<String, Object> yAxisPointer = Maps.newHashMap();
        yAxisPointer.put("show",true);
        yAxisPointer.put("type", "line");
        Label yAxisLabel = new Label();
        yAxisLabel.setShow(true);
        yAxisLabel.setBackgroundColor("black");
        // The y pointer's label entry is the same Label object used for the x pointer, so changing
        // xAxisLabel affects both pointers.
        yAxisPointer.put("label", xAxisLabel);
        Map<String, Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type", "dotted");
        yAxisPointer.put("lineStyle", lineStyle);
        yAxisPointer.put("triggerTooltip", false);
        yAxis.setPropValue("axisPointer", yAxisPointer);



        //设置x轴刻度角度
        Map<String, Object> axisLabelMap = new HashMap<>();
        axisLabelMap.put("interval", 0);
        axisLabelMap.put("rotate", 35);
        xAxis.setPropValue("axisLabel", axisLabelMap);

        // Called last, after every series and axis has been configured.
        customchart.refresh();

    }

    /**
     * 创建柱状图系列
     * @param group
     * @param data
     * @param customchart
     */
    private void createBarSeries(Group group, List<Number> data, HistogramChart customchart) {

        // yAxisIndex is never set by the constructor, so it is still null here.
        BarSeries barSeries = customchart.createBarSeries(group.name);

        //设置柱状图颜色
        barSeries.setColor(group.color);

        // 设置其他属性，如柱状图的类型、颜色等
        barSeries.setType(group.chartType);
        barSeries.setAnimationDuration(2000); //柱状图更新时，动画过渡时间长度是两秒

        barSeries.setPropValue("yAxisIndex", group.yAxisIndex);

        // 设置数据x,y
        barSeries.setData(data.toArray(new Number[0]));
    }

    /**
     * Ten fixed category names, in the order the x axis shows them.
     */
    private List<String> getCityNames() {
        List<String> cityNames = new ArrayList<>();
        cityNames.add("大连市");
        cityNames.add("北京市");
        cityNames.add("昆明市");
        cityNames.add("沈阳市");
        cityNames.add("九江市");
        cityNames.add("天津市");
        cityNames.add("上海市");
        cityNames.add("无锡市");
        cityNames.add("石家庄市");
        cityNames.add("新疆维吾尔自治区");

        return cityNames;
    }

    /**
     * Pairs the four default groups, by position, with their value lists; cityNames is not read.
     * Fewer than four groups makes get() throw.
     */
    private Map<Group, List<Number>> getData02(List<String> cityNames) {
        // LinkedHashMap keeps insertion order, and since Group overrides neither equals nor
        // hashCode, each Group instance is its own key.
        Map<Group, List<Number>> summaryResult = new LinkedHashMap<>();
        // 默认颜色
        List<Group> groups = getDefaultGroups();

        List<Number> list01 = new ArrayList<>();
        list01.add(10);
        list01.add(100);
        list01.add(70);
        list01.add(120);
        list01.add(15);
        list01.add(80);
        list01.add(130);
        list01.add(50);
        list01.add(120);
        list01.add(15);
        list01.add(80);

        // list01 holds eleven values, and each of the other three lists also holds eleven.
        summaryResult.put(groups.get(0), list01);


        List<Number> list02 = new ArrayList<>();
        list02.add(15);
        list02.add(80);
        list02.add(130);
        list02.add(50);
        list02.add(30);
        list02.add(170);
        list02.add(60);
        list02.add(70);
        list02.add(30);
        list02.add(170);
        list02.add(60);

        summaryResult.put(groups.get(1), list02);

        List<Number> list03 = new ArrayList<>();
        list03.add(30);
        list03.add(170);
        list03.add(60);
        list03.add(70);
        list03.add(120);
        list03.add(140);
        list03.add(160);
        list03.add(60);
        list03.add(70);
        list03.add(120);
        list03.add(70);

        summaryResult.put(groups.get(2), list03);

        List<Number> list04 = new ArrayList<>();
        list04.add(120);
        list04.add(140);
        list04.add(70);
        list04.add(60);
        list04.add(70);
        list04.add(160);
        list04.add(70);
        list04.add(60);
        list04.add(70);
        list04.add(120);
        list04.add(140);

        summaryResult.put(groups.get(3), list04);

        return summaryResult;
    }

    /**
     * Returns the first group whose public groupKey equals ren, or null when none does; the Group
     * constructor never sets groupKey, so groups from getDefaultGroups keep it null.
     */
    private Group matchGroup(List<Group> groups, String ren) {
        for (Group group : groups) {
            if (StringUtils.equals(group.groupKey, ren)) {
                return group;
            }
        }
        return null;
    }

    /**
     * 分类轴
     *
     * @param name
     * @param isX
     * @param customchart
     * @return
     */
    private Axis createCategoryAxis(String name, boolean isX, HistogramChart customchart) {
        // isX chooses createXAxis or createYAxis with a category type; either way the axis gets an
        // axisTick interval of 0 and the #5F9EA0 line color.
        Axis axis = null;
        if (isX) {
            axis = customchart.createXAxis(name, AxisType.category);
        } else {
            axis = customchart.createYAxis(name, AxisType.category);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);  //表示每个刻数下面都有一个短竖线
        axis.setPropValue("axisTick", axisTick);
        setLineColor(axis, "#5F9EA0");
        return axis;
    }

    /**
     * 数值轴
     *
     * @param name
     * @param isX
     * @param customchart
     * @return
     */
    private Axis createValueAxis(String name, boolean isX, HistogramChart customchart) {
        // Value-type counterpart of createCategoryAxis, setting an empty axisTick map, dotted
        // #E2E2E2 split lines and the shared line color.
        Axis axis = null;
        if (isX) {
            axis = customchart.createXAxis(name, AxisType.value);
        } else {
            axis = customchart.createYAxis(name, AxisType.value);
        }
        // 刻度
        Map<String, Object> axisTick = new HashMap<>();

        axis.setPropValue("axisTick", axisTick);
        // 分割线
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        // 线颜色
        setLineColor(axis, "#5F9EA0");
        // Switches on the tooltip for the whole chart, not just this axis.
        customchart.setShowTooltip(true);
        return axis;
    }

    /**
     * 设置x轴 y轴颜色
     *
     * @param axix
     * @param color
     */
    private void setLineColor(Axis axix, String color) {
        // Builds {"lineStyle": {"color": color}} and stores it as the axis's axisLine property,
        // replacing any axisLine set earlier.
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        // 设置颜色轴
        axix.setPropValue("axisLine", axisLineMap);
    }

    /**
     * Four active bar groups with value 0 that differ in name, type string and color; getData02
     * takes them by index 0 to 3, so it depends on this order and count.
     */
    private List<Group> getDefaultGroups() {

        List<Group> defaultGroupList = new ArrayList<>(4);
        defaultGroupList.add(new Group("2023年上半年", "length", "#F1C589", true, ChartType.bar, 0));
        defaultGroupList.add(new Group("2024年上半年", "width", "#63E354", true, ChartType.bar, 0));
        defaultGroupList.add(new Group("2023年下半年", "height", "#FFCC00", true, ChartType.bar, 0));
        defaultGroupList.add(new Group("2024年下半年", "sss", "#0AE9FD", true, ChartType.bar, 0));

        return defaultGroupList;
    }

    /**
     * Series definition: createBarSeries reads name, color, chartType and yAxisIndex directly,
     * while type, isActive and value are reachable through the getters and toString. groupKey,
     * groupName and yAxisIndex are public and left null by the constructor.
     */
    public class Group {

        private String name;

        private String type;

        private String color;

        private boolean isActive;

        private ChartType chartType;

        private int value;

        public String groupKey;
        public String groupName;
        public Object yAxisIndex;

        public Group(String name, String type, String color, boolean isActive, ChartType chartType, int value) {
            this.name = name;
            this.type = type;
            this.color = color;
            this.isActive = isActive;
            this.chartType = chartType;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public boolean isActive() {
            return isActive;
        }

        public void setActive(boolean active) {
            isActive = active;
        }

        public ChartType getChartType() {
            return chartType;
        }

        public void setChartType(ChartType chartType) {
            this.chartType = chartType;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }

        @Override
        public String toString() {
            // Lists the six constructor fields; the public groupKey, groupName and yAxisIndex are
            // not included.
            return "Group{" +
                    "name='" + name + '\'' +
                    ", type='" + type + '\'' +
                    ", color='" + color + '\'' +
                    ", isActive=" + isActive +
                    ", chartType=" + chartType +
                    ", value=" + value +
                    '}';
        }
    }

}
