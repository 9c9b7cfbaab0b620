/*
 * Draws a combined line and bar chart on a PointLineChart from maps keyed by x category, each
 * holding one value per series name. handleDrawChart clears the chart, builds the category x-axis
 * and the value y-axis, and adds the line series and then the bar series. It then styles the
 * legend and margins and calls refresh last, so the page shows the finished state. drawSeries
 * pivots each input with transformData into series name to category to value, and colors the
 * series through generateColorMap, which cycles a fixed palette. mockData produces sample input in
 * the same inner-map shape.
 */
package yem.wm.conmmon.common;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;

public class GraphUtils {
	
	
	/**
	 * Returns twelve maps, one per month, each with count entries; a count of zero or less gives
	 * twelve empty maps. The Random has no fixed seed, so repeated calls give different values.
	 */
	public static List<Map<String,BigDecimal>> mockData(int count) {
		List<Map<String,BigDecimal>> data = new ArrayList<>();
		Random random = new Random();
		for (int month = 1; month <= 12; month++) {
			// 每个月的 map，包含 count 个键值对
			Map<String, BigDecimal> monthData = new HashMap<>();
			for (int j = 0; j < count; j++) {
				// 键是 "物料1" 到 "物料count"，值是 0 到 999 的随机数
				monthData.put("物料" + (j + 1), BigDecimal.valueOf(random.nextInt(1000)));
			}
			data.add(monthData);
		}
		return data;
	}

	/**
	 * line and bar share one shape: the outer key is the x category and the inner map goes from
	 * series name to value. An empty map adds no series of that type, and xValue supplies the
	 * category labels in display order.
	 */
	public static void handleDrawChart(PointLineChart chart, LinkedHashMap<String, Map<String,BigDecimal>> line,
									   LinkedHashMap<String, Map<String,BigDecimal>> bar,
									   String xName, String yName, Collection<String> xValue){
		// Data is cleared before anything is added, so a redraw starts from an empty chart instead
		// of stacking onto earlier series.
		chart.clearData();
		drawXAxis(chart,xName,xValue);
		drawYAxis(chart,yName);
		drawSeries(chart,line, ChartType.line);
		drawSeries(chart,bar, ChartType.bar);
		//设置图例的位置
		chart.setLegendPropValue("right", "8%");
		chart.setLegendPropValue("top", "8%");
		//设置表格的边距
		chart.setMargin(Position.bottom, "50px");//底边距
		chart.setMargin(Position.top, "100px");//上边距
		chart.setMargin(Position.right, "100px");//右边距
		chart.setMargin(Position.left, "50px");//左边距

		Map<String, Object> textStyle = new HashMap<String, Object>();
		textStyle.put("fontSize", 16);
		textStyle.put("color", "#000000");
		chart.setLegendPropValue("textStyle", textStyle);

		chart.refresh();
	}

	public static void drawXAxis(PointLineChart chart, String name, Collection<String> xOrder){
		// Category labels are taken from xOrder in its iteration order and copied into a new list.
		Axis axis = chart.createXAxis(name, AxisType.category);
		// 设置x轴的标签的间隔和显示
		Map<String,Object> axisTick = new HashMap<String,Object>();
		// An interval of 0 asks for a tick at every category rather than letting the chart skip
		// some.
		axisTick.put("interval",0);//间隔
		axisTick.put("show",true);//是否显示
		axisTick.put("grid", Position.left);
		axis.setPropValue("axisTick", axisTick);

		// 设置坐标轴名称样式
		Map<String,Object> nametextstyle = new HashMap<String,Object>();
		nametextstyle.put("color", "#000000");
		nametextstyle.put("fontSize", 15);
		axis.setPropValue("nameTextStyle", nametextstyle);
		axis.setPropValue("nameLocation", "end");//坐标轴名称的位置

		axis.setPropValue("position", "bottom");//底

		//设置坐标轴标签样式
		Map<String,Object> textstyle = new HashMap<String,Object>();
		textstyle.put("color", "#000000");
		textstyle.put("fontSize", "16");
		Map<String,Object> axislabel = new HashMap<>();
		axislabel.put("textStyle", textstyle);
		axis.setPropValue("axisLabel", axislabel);
		axis.setCategorys(new ArrayList<String>(xOrder));
	}
	public static void  drawYAxis(PointLineChart chart,String name){
		// Besides building the y-axis, this turns on tooltips for the whole chart, so leaving out
		// drawYAxis also leaves tooltips off.
		Axis axis = chart.createYAxis(name, AxisType.value);

		Map<String,Object> axisTick = new HashMap<String,Object>();
		axisTick.put("show",true);
		axis.setPropValue("axisTick", axisTick);
		//通过虚线将y轴分割成若干块数
		Map<String,Object> splitLine = new HashMap<String,Object>();
		Map<String,Object> lineStyle = new HashMap<>();
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		axis.setPropValue("splitLine", splitLine);
		//设置点击或者悬浮在数据图列上的提示信息
		chart.setShowTooltip(true);

		// 设置坐标轴名称样式
		Map<String,Object> yAxisnametextstyle = new HashMap<String,Object>();
		yAxisnametextstyle.put("color", "#000000");
		yAxisnametextstyle.put("fontSize", 15);
		axis.setPropValue("nameTextStyle", yAxisnametextstyle);
	}

	private static void drawSeries(PointLineChart chart, LinkedHashMap<String,Map<String,BigDecimal>> data, ChartType type) {
		//获取每个数据的颜色
		Map<String, String> keyColorMap = generateColorMap(data.values());
		Map<String,LinkedHashMap<String,BigDecimal>>  transform = transformData(data);
		for (Map.Entry<String, LinkedHashMap<String, BigDecimal>> e : transform.entrySet()) {
			//系列数据名称
			String name = e.getKey();
			Map<String, BigDecimal> v = e.getValue();
			List<ItemValue> values = new ArrayList<>();
			for (String x : data.keySet()) {
				// The points follow every x category in data order, so each point stays on its
				// category, and a category where this series has no value is drawn as zero.
				values.add(new ItemValue(x, v.getOrDefault(x, BigDecimal.ZERO), keyColorMap.get(name)));
			}
			// Only the branch matching type runs; any ChartType other than bar or line adds no
			// series. Bars use a fixed width of 16.
			if(ChartType.bar.equals(type)){
				BarSeries barSeries = chart.createBarSeries(name);
				barSeries.setBarWidth("16");
				barSeries.setData(values.toArray(new ItemValue[values.size()]));
			}if(ChartType.line.equals(type)){
				LineSeries lineSeries = chart.createLineSeries(name);
				lineSeries.setData(values.toArray(new ItemValue[values.size()]));
			}
		}
	}

	/**
	 * Pivots category-to-series data into series-to-category data, e.g. {Jan: {A: 5, B: 7}, Feb:
	 * {A: 3}} becomes {A: {Jan: 5, Feb: 3}, B: {Jan: 7}}. Series keep their first-appearance order
	 * and categories keep their input order.
	 */
	private static Map<String,LinkedHashMap<String,BigDecimal>> transformData(LinkedHashMap<String, Map<String,BigDecimal>> data) {
		Map<String,LinkedHashMap<String,BigDecimal>>  transform = new LinkedHashMap<>();
		for (Map.Entry<String, Map<String, BigDecimal>> monthEntry : data.entrySet()) {
			// 获取当前月份
			String month = monthEntry.getKey();
			// 获取当前月份的物料名与数量的映射
			Map<String, BigDecimal> nameAmountMap = monthEntry.getValue();
			// 遍历当前月份的物料名与数量的映射
			for (Map.Entry<String, BigDecimal> nameEntry : nameAmountMap.entrySet()) {
				// 获取物料名
				String name = nameEntry.getKey();
				// 获取物料数量
				BigDecimal amount = nameEntry.getValue();
				// 根据物料名获取或创建对应的物料名与金额的映射
				LinkedHashMap<String, BigDecimal> monthAmountMap = transform.computeIfAbsent(name, k -> new LinkedHashMap<>());
				// 将月份和物料数量加入对应的物料名与金额的映射
				monthAmountMap.put(month, amount);
			}
		}

		return transform;
	}

	/**
	 * Collects each distinct series name across all categories into one set, so a name that
	 * appears under several categories still gets a single color.
	 */
	public static Map<String, String> generateColorMap(Collection<Map<String,BigDecimal>>  data) {
		// 提取所有子 map 的键
		Set<String> keys = data.stream()
				.flatMap(map -> map.keySet()
						.stream())
				.collect(Collectors.toSet());
		List<String> colors = getRandomColors(keys.size());
		// 将键和颜色映射成一个新的 map
		Map<String, String> keyColorMap = new HashMap<>();
		int colorIndex = 0;
		// Colors are assigned in the HashSet's iteration order, so which name gets which palette
		// entry is not tied to the input order.
		for (String key : keys) {
			keyColorMap.put(key, colors.get(colorIndex));
			colorIndex++;
		}

		return keyColorMap;
	}

	/**
	 * Returns size colors by cycling through the seven preset entries; for size 9, positions 7 and
	 * 8 wrap back to the first two colors.
	 */
	public static List<String> getRandomColors(int size) {
		// 预设的颜色数组
		List<String> PRESET_COLORS = Arrays.asList(
				"#60a5fa",
				"#ef4444",
				"#22c55e",
				"#f43f5e",
				"#f97316",
				"#22c55e",
				"#8b5cf6");
		// 如果 size 不大于 0，则返回空数组
		if (size <= 0) {
			return new ArrayList<>();
		}
		List<String> result = new ArrayList<>();
		// 填充颜色数组
		for (int i = 0; i < size; i++) {
			result.add(PRESET_COLORS.get(i % PRESET_COLORS.size())); // 使用循环填充
		}
		return result;
	}

}
