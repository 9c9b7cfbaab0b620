/*
 * Draws an exchange-rate trend line chart against RMB for a date range and a set of source
 * currencies. The chart is drawn when a new form is created and redrawn when the start date, end
 * date or currency selection changes. drawChart builds the category X axis from consDataOnX's list
 * of days and the value Y axis. It then adds one line series per selected currency, whose points
 * come from one historical-rate lookup per day. With no currency selected it selects USD on the
 * form and draws that line, and it may also write the default date range back to the form while
 * drawing.
 */
package yem.base.common.module.rate.dynamic;

import com.alibaba.nacos.shaded.com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class RateTendencyFormPlugin extends AbstractFormPlugin implements Plugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("yem_sourcecur");
	}
	
	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Changes to any other field leave the chart as it is.
		switch (name) {
			case "yem_daterange_startdate":
			case "yem_daterange_enddate":
			case "yem_sourcecur":
				PointLineChart pointLineChart = this.getControl("yem_map");
				drawChart(pointLineChart);
				break;
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		PointLineChart pointLineChart = this.getControl("yem_map");
		drawChart(pointLineChart);
	}
	
	public void drawChart(PointLineChart pointLineChart) {
		
		Axis axisX = consAxisX(pointLineChart);
		setStyleX(axisX);
		List<String> dataOnX = consDataOnX();
		axisX.setCategorys(dataOnX);
		
		Axis axisY = consAxisY(pointLineChart);
		setStyleY(axisY);
		// The multi-select currency field is a collection of rows, and each row's fbasedataid
		// holds the chosen currency record.
		DynamicObjectCollection multipleDc = (DynamicObjectCollection) this.getModel().getValue("yem_sourcecur");
		if (multipleDc.isEmpty()) {
			// With nothing selected, the USD currency record is loaded and written into the field,
			// so the form shows the currency whose line is drawn.
			DynamicObject USD = BusinessDataServiceHelper.loadSingle("bd_currency", "id,name", new QFilter[]{new QFilter("number,name", "=", "USD")});
			this.getModel().setValue("yem_sourcecur", new Object[]{USD.getPkValue()});
			setLineStyle(pointLineChart, USD.getString("name") + "转换人民币汇率", constructYData(dataOnX));
		} else {
			// Each selected currency gets its own series, labelled with its name, with points
			// looked up by its number.
			for (DynamicObject d : multipleDc) {
				setLineStyle(pointLineChart, d.getDynamicObject("fbasedataid").getString("name") + "转换人民币汇率",
						constructYData(dataOnX, d.getDynamicObject("fbasedataid")));
			}
		}
		
		pointLineChart.setMargin(Position.right, "80px");
		pointLineChart.setMargin(Position.top, "80px");
		pointLineChart.setMargin(Position.left, "80px");
		pointLineChart.setLegendPropValue("top", "8%");
		Map<String, Object> legendtextstyle = Maps.newHashMap();
		legendtextstyle.put("fontSize", 18);
		legendtextstyle.put("color", "#000000");
		pointLineChart.setLegendPropValue("textStyle", legendtextstyle);
		
		// Pushes the axes, series and legend set above to the page, so this call comes after all
		// of them.
		pointLineChart.refresh();
	}
	
	private static void setStyleY(Axis axisY) {
		Map<String, Object> yNameStyle = Maps.newHashMap();
		yNameStyle.put("color", "#000000");
		yNameStyle.put("fontSize", 18);
		axisY.setPropValue("nameTextStyle", yNameStyle);
	}
	
	private static void setStyleX(Axis axisX) {
		Map<String, Object> nameTextStyle = Maps.newHashMap();
		nameTextStyle.put("color", "#000000");
		nameTextStyle.put("fontStyle", "italic");
		nameTextStyle.put("fontSize", 25);
		axisX.setPropValue("nameTextStyle", nameTextStyle);
		axisX.setPropValue("nameLocation", "end");
		axisX.setPropValue("position", "bottom");
		
		Map<String, Object> axisLabel = Maps.newHashMap();
		Map<String, Object> textstyle = Maps.newHashMap();
		textstyle.put("color", "#000000");
		textstyle.put("fontSize", "16");
		axisLabel.put("textStyle", textstyle);
		axisX.setPropValue("axisLabel", axisLabel);
	}
	
	private Axis consAxisX(PointLineChart pointLineChart) {
		Axis axis = pointLineChart.createXAxis("日期", AxisType.category);
		Map<String, Object> axisTick = Maps.newHashMap();
		axisTick.put("interval", 1);
		axisTick.put("show", false);
		axisTick.put("grid", Position.left);
		axis.setPropValue("axisTick", axisTick);
		return axis;
	}
	
	private Axis consAxisY(PointLineChart pointLineChart) {
		Axis axis = pointLineChart.createYAxis("人名币(元)", AxisType.value);
		Map<String, Object> axisTick = Maps.newHashMap();
		axisTick.put("show", true);
		axis.setPropValue("axisTick", axisTick);
		Map<String, Object> splitLine = Maps.newHashMap();
		Map<String, Object> lineStyle = Maps.newHashMap();
		lineStyle.put("type", "dotted");
		lineStyle.put("color", "#E2E2E2");
		splitLine.put("lineStyle", lineStyle);
		axis.setPropValue("splitLine", splitLine);
		axis.setPropValue("interval", 0.5);
		pointLineChart.setShowTooltip(true);
		return axis;
	}
	
	private List<String> consDataOnX() {
		// 起止日期都有值时按所选区间计算；
		// 否则以今天为结束、向前推3天为起始，并把起止日期回写到页面上
		DateRangeEdit dateRange = this.getControl("yem_daterange");
		
		String startKey = dateRange.getStartDateFieldKey();
		String endKey = dateRange.getEndDateFieldKey();
		
		Date startDate = (Date) this.getModel().getValue(startKey);
		Date endDate = (Date) this.getModel().getValue(endKey);
		
		LocalDate endDay;
		LocalDate startDay;
		
		// Both ends must be filled. With only one filled, the range falls back to today and the
		// three days before it, which gives four categories, and the filled field is overwritten.
		if (null != startDate && null != endDate) {
			startDay = startDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			endDay = endDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
		} else {
			endDay = LocalDate.now();
			startDay = endDay.minus(Period.ofDays(3));
			this.getModel().setValue(startKey, startDay);
			this.getModel().setValue(endKey, endDay);
		}
		
		List<String> data = new ArrayList<>();
		// until counts whole days and the loop includes gap, so a range whose end is 3 days after
		// its start yields 4 dates. An end before the start gives a negative gap, which produces
		// no categories and so no points.
		long gap = startDay.until(endDay, ChronoUnit.DAYS);
		for (long i = 0; i <= gap; i++) {
			LocalDate xDay = startDay.plusDays(i);
			// LocalDate.toString gives ISO yyyy-MM-dd text, which constructYData parses back with
			// LocalDate.parse.
			data.add(xDay.toString());
		}
		return data;
	}
	
	/**
	 * Builds the default USD line with one query per day for the historical rate whose effective
	 * date is that day and whose yem_org.number is "USD".
	 */
	private List<BigDecimal> constructYData(List<String> dataOnX) {
		List<BigDecimal> dataY = new ArrayList<>();
		for (String datum : dataOnX) {
			DynamicObject data = BusinessDataServiceHelper
					.loadSingle("yem_com_hisrate", "yem_excval",
							new QFilter[] {
									new QFilter("yem_effectdate", "=", LocalDate.parse(datum)),
									new QFilter("yem_org.number", "=", "USD") });
			// A day with no rate record adds null instead of being skipped, so the list keeps one
			// entry per X category and each point stays under its own date.
			if (data != null) {
				dataY.add(data.getBigDecimal("yem_excval"));
			} else {
				dataY.add(null);
			}
		}
		return dataY;
	}
	
	/**
	 * Does the same lookup as the USD version but filters by the given currency's number, so a
	 * range of N days costs N queries per currency.
	 */
	private List<BigDecimal> constructYData(List<String> dataOnX, DynamicObject d) {
		List<BigDecimal> dataY = new ArrayList<>();
		for (String datum : dataOnX) {
			DynamicObject data = BusinessDataServiceHelper
					.loadSingle("yem_com_hisrate", "yem_excval",
							new QFilter[] {
									new QFilter("yem_effectdate", "=", LocalDate.parse(datum)),
									new QFilter("yem_org.number", "=", d.getString("number")) });
			if (data != null) {
				dataY.add(data.getBigDecimal("yem_excval"));
			} else {
				dataY.add(null);
			}
		}
		return dataY;
	}
	
	/**
	 * Each call adds one more series to the chart. Point labels show each value in black, the line
	 * is red, and it animates over 2000 ms.
	 */
	private void setLineStyle(PointLineChart pointLineChart, String name, List<BigDecimal> values) {
		LineSeries lineSeries = pointLineChart.createSeries(name);
		Label label = new Label();
		label.setShow(true);
		label.setColor("#000000");
		lineSeries.setLabel(label);
		lineSeries.setItemColor("red");
		lineSeries.setAnimationDuration(2000);
		// Null entries carry through into the Number array, which leaves gaps on days without a
		// rate.
		lineSeries.setData(values.toArray(new Number[0]));
	}
	
}
