/*
 * Draws a month-by-month line chart of one operator's need quantities for the current year, with
 * one series for finished and one for unfinished quantities. On new data, the operator field is
 * set to the current user, and changing that field redraws the chart for the selected operator.
 * getData loads the operator's yem_ca_homedate records into a month-ordered map of
 * status-to-quantity maps. drawChart turns the map keys into x-axis categories and each status
 * into a series whose values follow the same month order.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DateUtil;
import yem.base.common.utils.DynamicObjectUtil;

public class PersonnelLineDynamic extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        //先获取当前的用户
        Long currUserId = RequestContext.get().getCurrUserId();
        this.getModel().setValue("yem_operator", currUserId);
        Map<String, Map<String, BigDecimal>> data = getData(currUserId);
        drawChart(data);
    }
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "yem_operator":
                DynamicObject yem_operator = (DynamicObject) this.getModel().getValue("yem_operator");
                // When the operator field is cleared, the chart falls back to the current user
                // rather than querying with no operator.
                Long currUserId = (yem_operator != null) ? yem_operator.getLong("id") : RequestContext.get().getCurrUserId();
                Map<String, Map<String, BigDecimal>> data = getData(currUserId);
                drawChart(data);
                break;
            default:
                break;
        }
    }

    /**
     * Draws into the yem_personnelneedline control with empty axis names.
     */
    private void drawChart(Map<String, Map<String, BigDecimal>> data) {
        PointLineChart chart = this.getControl("yem_personnelneedline");
        drawChart(chart, data, "", "");
    }

    /**
     * Clears the chart first so a redraw does not add to the previous series. The x-axis
     * categories and every series' values are both read from data in month order, so point n of
     * each series belongs to the nth category. Series named 未完成 get one colour and all others the
     * other.
     */
    public void  drawChart(PointLineChart pointLineChart, Map<String, Map<String, BigDecimal>> data, String x_name, String y_name){
        pointLineChart.clearData();
        //1、设置x轴
        Axis categoryAxis = createCategoryAxis(pointLineChart, x_name, true);
        Map<String, Object> nametextstyle=new HashMap<String, Object>();
        nametextstyle.put("color", "#000000");
        nametextstyle.put("fontSize", 15);
        categoryAxis.setPropValue("nameTextStyle", nametextstyle);
        categoryAxis.setPropValue("nameLocation",new String("end"));
        categoryAxis.setPropValue("position","bottom");
        Map<String, Object> axislabel=new HashMap<String, Object>();
        Map<String, Object> textstyle=new HashMap<String, Object>();
        textstyle.put("color", "#000000");
        textstyle.put("fontSize", "16");
        axislabel.put("textStyle", textstyle);
        categoryAxis.setPropValue("axisLabel", axislabel);
        //2、设置x轴上的value
        categoryAxis.setCategorys(contructCatetoryData(data));
        //3、设置y轴
        Axis ValueAxis = createValueAxis(pointLineChart, y_name, false);
        Map<String, Object> yAxisnametextstyle=new HashMap<String, Object>();
        yAxisnametextstyle.put("color", "#000000");
        yAxisnametextstyle.put("fontSize", 15);
        ValueAxis.setPropValue("nameTextStyle", yAxisnametextstyle);
        //4、获取系列
        List<String> titles=getTitles(data);
        for (int i = 0; i < titles.size(); i++) {
        	String color="未完成".equals(titles.get(i)) ? "#FFC107":"#1BC85E";
            createLineSeries(pointLineChart, titles.get(i), contructValueData(titles.get(i), data),color);
        }
        //5、构建图例
        pointLineChart.setLegendPropValue("right", "8%");
        pointLineChart.setLegendPropValue("top", "8%");
        Map<String, Object> legendtextstyle=new HashMap<String, Object>();
        legendtextstyle.put("fontSize", 18);
        legendtextstyle.put("color", "#000000");
        pointLineChart.setLegendPropValue("textStyle", legendtextstyle);
        pointLineChart.refresh();
    }

    /**
     * Creates an x or y value axis depending on isx, shows ticks and draws dotted grey split
     * lines; as a side effect, it also turns on the chart's tooltip.
     */
    public static Axis createValueAxis(PointLineChart pointLineChart, String name, boolean isx) {
        Axis axis = null;
        if (isx) {
            axis = pointLineChart.createXAxis(name, AxisType.value);
        } else {
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", true);  //显示坐标和文字
        axis.setPropValue("axisTick", axisTick);

        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle= new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle",lineStyle);
        axis.setPropValue("splitLine", splitLine);
        pointLineChart.setShowTooltip(true);
        return axis;
    }

    /**
     * 设置y轴值
     * @param title
     * @param data
     * @return
     */
    public static Collection<BigDecimal> contructValueData(String title,Map<String, Map<String, BigDecimal>> data){
        // Walks data.values() in the map's own iteration order and emits one value per month,
        // using zero when the month has no entry for title, so every series is as long as the
        // category list; for a month map {已完成: 8} and the title 未完成, the value is 0.
        List<BigDecimal> valueDatas=new ArrayList<>();
        Collection<Map<String, BigDecimal>> values = data.values();
        for (Map<String, BigDecimal> map : values) {
            BigDecimal qty = map.get(title);
            if(qty!=null) {
            	valueDatas.add(qty);
            }else {
            	 valueDatas.add(BigDecimal.ZERO);
            }
        }
        return valueDatas;
    }

    /**
     * 设置x轴值
     * @param data
     * @return
     */
    public List<String> contructCatetoryData(Map<String, Map<String, BigDecimal>> data){
        // Copies the month keys so sorting does not touch the map, then puts them in calendar
        // order.
        List<String> categoryData = new ArrayList<>(data.keySet());
        Correctorder(categoryData);
        return categoryData;
    }

    /**
     * Sorts the list in place by each name's position in the month list; a name not in the list
     * gets Integer.MAX_VALUE and goes after all months, and because List.sort is stable, such
     * names keep their relative order.
     */
    public void Correctorder(List<String> keysList) {
        // 自定义顺序
        List<String> orderedMonths = Arrays.asList("一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月");
        // 使用比较器进行排序
        keysList.sort(Comparator.comparingInt(month ->
                orderedMonths.indexOf(month) == -1 ? Integer.MAX_VALUE : orderedMonths.indexOf(month)));
    }

    /**
     * Creates an x or y category axis depending on isx; an axisTick interval of 0 asks for a tick
     * at every category, so each of the twelve months is marked.
     */
    public static Axis createCategoryAxis(PointLineChart pointLineChart, String name, boolean isx){
        Axis axis=null;
        if(isx){
            axis=pointLineChart.createXAxis(name, AxisType.category);
        }else{
            axis=pointLineChart.createYAxis(name,AxisType.category);
        }
        Map<String, Object> axisTick=new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", true);
        axisTick.put("grid", Position.left);
        axis.setPropValue("axisTick", axisTick);
        return axis;
    }

    /**
     * Adds one series named name with hidden point labels, the given item colour and an animation
     * duration of 2000; its values are copied into a Number array in the collection's order.
     */
    public static void createLineSeries(PointLineChart chart,String name,Collection<BigDecimal> collection,String color){
        LineSeries expireSeries = chart.createSeries(name);
        Label label = new Label();
        label.setShow(false);
        label.setColor("#000000");
        expireSeries.setLabel(label);
        expireSeries.setItemColor(color);
        expireSeries.setAnimationDuration(2000);
        expireSeries.setData(collection.toArray(new Number[0]));
    }
    /**
     * Collects the distinct status names across all months in first-seen order; because getData
     * gives every month without records both 未完成 and 已完成, both titles appear unless all twelve
     * months have records and one status never occurs.
     */
    public static  List<String> getTitles(Map<String, Map<String, BigDecimal>> data){
    	ArrayList<String> titles=new ArrayList<String>();
    	Collection<Map<String, BigDecimal>> values = data.values();
    	for (Map<String, BigDecimal> map : values) {
			Set<String> keySet = map.keySet();
			for (String string : keySet) {
				if(!titles.contains(string)) {
					titles.add(string);
				}
			}
		}
    	return titles;
    }
    
    /**
     * Loads the operator's yem_ca_homedate records dated within the current year, sorted by
     * yem_date, and sums yem_qty per month and per finished flag.
     */
    public Map<String, Map<String, BigDecimal>> getData(Long currUserId){
        Date yearFirst = DateUtil.getCurrYearFirst();
        Date yearLast = DateUtil.getCurrYearLast();
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_date", ">=", yearFirst));
        qFilters.add(new QFilter("yem_date", "<=", yearLast));
        qFilters.add(new QFilter("yem_operator", "=", currUserId));
        String[] monthNames = {"一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月"};
        String selectFields = DynamicObjectUtil.getSelectfields("yem_ca_homedate", false);
        DynamicObject[] ca_homedate = BusinessDataServiceHelper.load("yem_ca_homedate", selectFields, qFilters.toArray(new QFilter[0]), "yem_date");
        // 按月份顺序存放，系列的值与排好序的x轴月份一一对应
        Map<String, Map<String, BigDecimal>> datas = new java.util.TreeMap<>(Comparator.comparingInt(m -> Arrays.asList(monthNames).indexOf(m)));
        for (DynamicObject homedate : ca_homedate) {
            Date yem_date = homedate.getDate("yem_date");
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(yem_date);
            // Calendar.MONTH is zero-based, so it indexes monthNames directly: a date in March
            // gives 2 and 三月.
            int month = calendar.get(Calendar.MONTH);
            String monthName = monthNames[month];
            String type= (homedate.getBoolean("yem_isfinish"))?"已完成":"未完成";
            BigDecimal yem_qty = homedate.getBigDecimal("yem_qty");
            Map<String, BigDecimal> diggingsMap = datas.computeIfAbsent(monthName, k -> new HashMap<>());
            // Quantities accumulate per status: two finished March records of 5 and 3 give 三月 →
            // {已完成: 8}.
            diggingsMap.put(type, diggingsMap.getOrDefault(type, BigDecimal.ZERO).add(yem_qty));
        }
        // Months without records get zero for both statuses, so the map always holds all twelve
        // months and the chart has a point for each.
        for (String key : monthNames) {
            if (!datas.keySet().contains(key)) {
                Map<String, BigDecimal> map = new HashMap<>();
                map.put("未完成", BigDecimal.ZERO);
                map.put("已完成", BigDecimal.ZERO);
                datas.put(key, map);
            }
        }
        return datas;
    }
}
