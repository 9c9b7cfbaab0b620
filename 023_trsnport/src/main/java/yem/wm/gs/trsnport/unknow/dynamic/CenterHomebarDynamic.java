/*
 * Renders a monthly bar chart of this year's yem_ca_homedate quantities with two series, TFM and
 * KFM values of yem_diggings. On a new form, inia loads every record and sums yem_qty per month
 * name and per yem_diggings value. HistogramChart sorts the month keys into calendar order and
 * builds the series through getData02 and createBarSeries. It then sets up the category x axis and
 * value y axis on the yem_histogramchartap control and refreshes it.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import com.alibaba.nacos.shaded.com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

public class CenterHomebarDynamic extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        archivesCommon();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }
    private void archivesCommon(){
        // Aggregation comes first because the chart is built entirely from the map that inia
        // returns.
        HistogramChart(inia());
    }
    /**
     * Produces month name → (yem_diggings value → summed yem_qty), counting only records dated in
     * the current calendar year. Months with no records get no key.
     */
    public static Map<String, Map<String, BigDecimal>> inia(){

        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        Map<String, Map<String, BigDecimal>> resultMap = new LinkedHashMap<>();

        String[] monthNames = {"一月", "二月", "三月", "四月", "五月", "六月",
                "七月", "八月", "九月", "十月", "十一月", "十二月"};

        String selectfields = DynamicObjectUtil.getSelectfields("yem_ca_homedate", false);
        // A null filter loads every record, so the year check below is done in memory.
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_ca_homedate", selectfields, null);
        for (DynamicObject dynamicObject : load) {
            Date yemDate = dynamicObject.getDate("yem_date");

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(yemDate);

            int year = calendar.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so it indexes monthNames directly; for example March
            // gives 2 and maps to "三月".
            int month = calendar.get(Calendar.MONTH);

            if (year == currentYear) {
                BigDecimal yemQty = dynamicObject.getBigDecimal("yem_qty");

                String diggings = dynamicObject.getString("yem_diggings");
                String monthName = monthNames[month];

                // The LinkedHashMap keeps months in the order their first record was met, which
                // need not be calendar order; Correctorder fixes that later.
                Map<String, BigDecimal> diggingsMap = resultMap.computeIfAbsent(monthName, k -> new HashMap<>());

                // Quantities add up per yem_diggings value within a month; for example TFM records
                // of 3 and 4 in January give "一月" → {TFM=7}.
                diggingsMap.put(diggings, diggingsMap.getOrDefault(diggings, BigDecimal.ZERO).add(yemQty));

            }
        }
        return resultMap;
    }

    /**
     * Builds the whole chart from the month map. Month keys are sorted before use, and the same
     * sorted list feeds both the bar data and the x-axis categories, so each value lines up with
     * its month.
     */
    private void HistogramChart(Map<String, Map<String, BigDecimal>> monthQtyMap) {
        List<String> keysList = new ArrayList<>();
        for (Map.Entry<String, Map<String, BigDecimal>> entry : monthQtyMap.entrySet()) {
            keysList.add(entry.getKey());
        }
        Correctorder(keysList);
        HistogramChart customchart = this.getControl("yem_histogramchartap");
        customchart.clearData();
        customchart.clearGraphic();
        customchart.setMerge(false);
        customchart.setMargin(Position.left, "15px");
        customchart.setMargin(Position.right, "15px");
        customchart.setMargin(Position.top, "55px");
        customchart.setMargin(Position.bottom, "55px");
        customchart.setShowLegend(true);
        // The legend runs horizontally so both series names appear in one row.
        customchart.setLegendVertical(false);

        // Series are created in the map's insertion order, which puts the TFM values first and the
        // KFM values second.
        Map<Group, List<Number>> sortedData = getData02(keysList, monthQtyMap);
        sortedData.forEach((group, data) -> createBarSeries(group, data, customchart));

        Axis xAxis = createCategoryAxis("", true, customchart);
        xAxis.setCategorys(keysList);
        // Hovering over the x axis shades the whole month band and shows its label on a black
        // background.
        Map<String, Object> xAxisPointer = Maps.newHashMap();
        xAxisPointer.put("show", true);
        xAxisPointer.put("type", "shadow");
        Label xAxisLabel = new Label();
        xAxisLabel.setShow(true);
        xAxisLabel.setBackgroundColor("black");
        xAxisPointer.put("label", xAxisLabel);
        xAxis.setName("月份");
        xAxis.setPropValue("axisPointer", xAxisPointer);

        Axis yAxis = createValueAxis("", false, customchart);
        Map<String, Object> axisLabel1 = Maps.newHashMap();
        axisLabel1.put("formatter", "{value} ");
        yAxis.setPropValue("axisLabel", axisLabel1);

        //自定义坐标（设置坐标刻度）
        yAxis.setPropValue("minInterval", 1);//最小刻度为1

        // The y pointer draws a dotted line and does not trigger the tooltip by itself.
        Map<String, Object> yAxisPointer = Maps.newHashMap();
        yAxisPointer.put("show", true);
        yAxisPointer.put("type", "line");
        Label yAxisLabel = new Label();
        yAxisLabel.setShow(true);

        yAxisLabel.setBackgroundColor("black");
        yAxisPointer.put("label", xAxisLabel);
        Map<String, Object> lineStyle = Maps.newHashMap();
        lineStyle.put("type", "dotted");
        yAxisPointer.put("lineStyle", lineStyle);

        yAxisPointer.put("triggerTooltip", false);
        yAxis.setPropValue("axisPointer", yAxisPointer);

        // refresh is called after every series and axis has been configured.
        customchart.refresh();

    }

    /**
     * Creates a value axis with dotted light-grey split lines, a black axis line and an empty
     * axisTick setting. It also turns on the chart tooltip, so calling it is what enables tooltips
     * for this chart.
     */
    private Axis createValueAxis(String name, boolean isX , HistogramChart customchart) {
        Axis axis = null;
        if(isX) {
            axis = customchart.createXAxis(name, AxisType.value);
       }else {
            axis = customchart.createYAxis(name, AxisType.value);
        }

        Map<String, Object> axisTick = new HashMap<>();
        axis.setPropValue("axisTick", axisTick);
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle" , lineStyle);
        axis.setPropValue("splitLine", splitLine);
        setLineColor(axis, "black");

        customchart.setShowTooltip(true);
        return axis;
    }

    /**
     * Builds two lists of equal length, one value per month in monthKeys order: TFM quantities,
     * then KFM quantities.
     */
    private Map<Group, List<Number>> getData02(List<String> monthKeys, Map<String, Map<String, BigDecimal>> monthQtyMap) {

        // The LinkedHashMap keeps the TFM list first, which fixes the order of the bar series and
        // their legend entries.
        Map<Group, List<Number>> summaryResult = new LinkedHashMap<>();
        List<Number> list01 = new ArrayList<>();
        List<Number> list02 = new ArrayList<>();

        List<Group> groups = getDefaultGroups();
        Correctorder(monthKeys);
        // 按排好序的月份取值，缺少的类型补 0，保证与 X 轴对齐
        for (String outerKey : monthKeys) {
            // Never null here, since every key came from monthQtyMap itself.
            Map<String, BigDecimal> innerMap = monthQtyMap.get(outerKey);
            list01.add(innerMap.getOrDefault("TFM", BigDecimal.ZERO));
            list02.add(innerMap.getOrDefault("KFM", BigDecimal.ZERO));
        }

        // The first group, named "项目", receives the TFM values and the second, "运营", the KFM
        // values. A month missing either key contributes 0.
        summaryResult.put(groups.get(0), list01);
        summaryResult.put(groups.get(1), list02);
        return summaryResult;
    }
    /**
     * Returns the two series definitions in fixed order: "项目" in #22a2c3 and "运营" in #57c3c2, both
     * of bar type.
     */
    private List<CenterHomebarDynamic.Group> getDefaultGroups() {
        List<CenterHomebarDynamic.Group> defaultGroupList = new ArrayList(2);
        defaultGroupList.add(new CenterHomebarDynamic.Group("项目", "length", "#22a2c3", true, ChartType.bar, 0));
        defaultGroupList.add(new CenterHomebarDynamic.Group("运营", "width", "#57c3c2", true, ChartType.bar, 0));
        return defaultGroupList;
    }

    /**
     * Holds the display settings for one bar series. createBarSeries reads groupName, color and
     * chartType directly from it.
     */
    public class Group {
        private String groupName;
        private String width;
        private String color;
        private boolean isActive;
        private ChartType chartType;
        private int someValue;

        public Group(String name, String width, String color, boolean isActive, ChartType chartType, int someValue) {
            this.groupName = name;
            this.width = width;
            this.color = color;
            this.isActive = isActive;
            this.chartType = chartType;
            this.someValue = someValue;
        }

        public String getName() {
            return groupName;
        }

        public void setName(String name) {
            this.groupName = name;
        }
    }
    /**
     * Creates a category axis on the x or y side. An axisTick interval of 0 puts a tick on every
     * category, so no month label is skipped, and setLineColor draws the axis line black.
     */
    private Axis createCategoryAxis(String name, boolean isX , HistogramChart customchart) {

        Map<String, Object> splitLine;

        splitLine = new HashMap<>();
        splitLine.put("show", false);


        Axis axis = null;
        if(isX) {
            axis = customchart.createXAxis(name, AxisType.category);
        }else {
            axis = customchart.createYAxis(name, AxisType.category);
        }

        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axis.setPropValue("axisTick" , axisTick);
        setLineColor(axis , "black");
        return axis;
    }
    /**
     * Nests the colour as axisLine → lineStyle → color on the given axis.
     */
    private void setLineColor(Axis axix, String color) {
        Map<String, Object> axisLineMap;
            axisLineMap = new HashMap<>();
            Map<String, Object> lineStyleMap = new HashMap<>();
            lineStyleMap.put("color", color);
            axisLineMap.put("lineStyle", lineStyleMap);
            axix.setPropValue("axisLine", axisLineMap);
    }
    /**
     * Sorts the list in place by calendar position; for example ["三月", "一月"] becomes ["一月", "三月"].
     * Names not in the month list get Integer.MAX_VALUE and move to the end.
     */
    private void Correctorder(List<String> keysList){
        List<String> orderedMonths = Arrays.asList("一月", "二月", "三月", "四月", "五月", "六月",
                "七月", "八月", "九月", "十月", "十一月", "十二月");
        keysList.sort(Comparator.comparingInt(month -> orderedMonths.indexOf(month) == -1 ? Integer.MAX_VALUE : orderedMonths.indexOf(month)));
    }
    /**
     * Each series is 25px wide, uses the group's name, colour and chart type, and animates over
     * 2000 ms. Its values are in the order of the sorted month list.
     */
    private void createBarSeries(Group group, List<Number> data, HistogramChart customchart ) {
        BarSeries barSeries = customchart.createBarSeries(group.groupName);
        barSeries.setBarWidth("25px");
        barSeries.setColor(group.color);
        barSeries.setType(group.chartType);
        barSeries.setAnimationDuration(2000);
        barSeries.setData(data.toArray(new Number[0]));
    }
}
