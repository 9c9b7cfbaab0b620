/*
 * Sums the monthly export amounts of customs declarations with status 结关 for each year in a range,
 * for each of the trade terms CIF, FOB and EXW. It writes a total per term into entry rows 0 to 2
 * and the grand total into row 3, and draws one bar series per year. On create it loads last year
 * and this year; the query button reloads a chosen range of up to three years; a row click redraws
 * the chart for that term from the maps already loaded. The three map arrays, the year range and
 * legendName are shared by these paths.
 */
package yem.wm.service.common.chart;

import com.alibaba.nacos.api.utils.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AmountOfExports  extends AbstractFormPlugin implements RowClickEventListener {
	
	/**
	 * Both year fields are read as strings and parsed with Integer.valueOf in click, so text that
	 * is not a number throws NumberFormatException there.
	 */
	private static final String start_key = "yem_starttime";
	private static final String end_key = "yem_endtime";
	private static final String button_key = "yem_select";
	/**
	 * These arrays belong to one view, so a row click redraws the data of this form's own query.
	 */
	private Map<String, BigDecimal>[] cifMaps = null;
	private Map<String, BigDecimal>[] fobMaps = null;
	private Map<String, BigDecimal>[] exwMaps = null;
	//年份
	private int endYear = 0;
	/**
	 * These hold 1 and 0 until afterCreateNewData sets them to last year and this year; click
	 * compares a new query with them to skip loading the same range twice.
	 */
	private int startYear = 1;

	/**
	 * Groups thousands and keeps two decimals, so 1234567.8 is written as 1,234,567.80.
	 */
	private DecimalFormat df = new DecimalFormat("#,##0.00");
	/**
	 * singleDrawChar builds its map keys from these labels: "01月" gives "1" from the second
	 * character, "10月" gives "10" from the first two.
	 */
	private static final	String[] xStr = {"01月","02月","03月","04月","05月","06月","07月",
				 "08月","09月","10月","11月","12月"


	};
	/**
	 * Collects the year of every series ever drawn and is never cleared, so click can mark years
	 * outside a new range as unselected in the legend.
	 */
	private Set<String> legendName = new HashSet<String>();
	
	
	/**
	 * The query button and the entry grid both report to this plugin, so click and entryRowClick
	 * receive their events here.
	 */
	@Override
	public void registerListener(EventObject e) {
		Button button =  this.getControl(button_key);
		EntryGrid entryGrid =  this.getControl("yem_entryentity");
		if(button != null){
			button.addClickListener(this);
		}
		if(entryGrid != null){
			entryGrid.addRowClickListener(this);
		}
	}
	
	

	@Override
	public void afterCreateNewData(EventObject e) {
		// Everything below runs only when the control really is a histogram chart, so otherwise
		// the rows and maps stay unset.
		Control control = this.getControl("yem_histogramchartap");
		if(control instanceof HistogramChart){
			HistogramChart barChart = (HistogramChart)control;
			Calendar cal = Calendar.getInstance();
			Date nowDate = new Date();
			cal.setTime(nowDate);
			endYear = cal.get(Calendar.YEAR);
			// The difference is always 1 here, so for a current year Y each array holds Y-1 at
			// index 0 and Y at index 1.
			startYear = endYear - 1;
			int yearDiffer = endYear - startYear;
			
			cifMaps = new Map[ yearDiffer+1];
			fobMaps = new Map[ yearDiffer+1];
			exwMaps = new Map[ yearDiffer+1];
			
			// The row indexes 0, 1 and 2 fix which entry row holds CIF, FOB and EXW, which
			// entryRowClick relies on.
			BigDecimal cifSum = method(yearDiffer, startYear, "CIF", cifMaps, 0);

			BigDecimal fobSum = method(yearDiffer, startYear, "FOB", fobMaps, 1);

			BigDecimal exwSum = method(yearDiffer, startYear, "EXW", exwMaps, 2);
			
			// Row 3 holds the grand total of the three rounded term sums.
			this.getModel().setValue("yem_deal", "总额", 3);
			this.getModel().setValue("yem_outmoney", "$"+df.format(cifSum.add(fobSum).add(exwSum)).toString(), 3);
			drawChart(barChart, cifMaps, startYear);
		}
		
		
	}
	
	
	/**
	 * Row 0 redraws CIF, row 1 FOB and row 2 EXW from the arrays of the last load; any other row,
	 * such as the total row 3, redraws nothing.
	 */
	public void entryRowClick(RowClickEvent evt) {
		EntryGrid entryGrid = (EntryGrid) evt.getSource();
		 HistogramChart barChart = this.getControl("yem_histogramchartap");
		if(StringUtils.equals(entryGrid.getKey(),"yem_entryentity")){
			if(evt.getRow()==0){
				drawChart(barChart, cifMaps, startYear,"CIF");
			}
			if(evt.getRow() ==1){
				drawChart(barChart, fobMaps, startYear,"FOB");
			}
			if(evt.getRow() ==2){
				drawChart(barChart, exwMaps, startYear,"EXW");
			}
		}
	}



	@Override
	public void click(EventObject evt) {
		 Control control   = (Control)evt.getSource();
		 HistogramChart barChart = this.getControl("yem_histogramchartap");
		if(StringUtils.equals(control.getKey(),button_key)){
			barChart.clearData();
			String staOb =(String)this.getModel().getValue(start_key);
			String endOb =(String)this.getModel().getValue(end_key);
			if(StringUtils.isEmpty(staOb)||StringUtils.isEmpty(endOb)){
				this.getView().showMessage("开始或截止年份为空，无法查询!");
				return;
			}
			int startTemp = Integer.valueOf(staOb);
			int endTemp = Integer.valueOf(endOb);
			// A range equal to the one already shown is not loaded again.
			if(startTemp == startYear && endTemp == endYear){
				this.getView().showMessage("默认数据为"+startYear+"-"+endYear+" 无需重复查询");
				return;
			}
			// The years are stored only after the range checks, so an input rejected below keeps
			// the remembered range.
	       int yearDiffer = endTemp - startTemp;
	       // yearDiffer + 1 is the count of years, so a difference of 2 (three years) passes and a
	       // difference of 3 (four years) is rejected.
	       if(yearDiffer +1 > 3){
	    	   this.getView().showMessage("最多只允许同时查询3年数据");
	    	   return;
	       }
	       if(yearDiffer < 0){
	    	   this.getView().showMessage("起始年份无法大于截止年份");
	    	   return;
	       }
	       this.endYear = endTemp;
	       this.startYear = startTemp;
	     //处理图例
			Map<String, Object> map = new HashMap<String, Object>();
			// Each known year starts as false and becomes true if it lies in the new range; the 年
			// suffix matches the series names set in singleDrawChar. For example, known years Y-1
			// and Y with a range Y-2 to Y-1 give Y-1 true and Y false.
			for (String name: legendName) {
				map.put(name+"年", false);
				for(int i=0;i<=yearDiffer;i++){
					if((startYear+i+"").equals(name)){
						 map.put(name+"年", true);
					} 
				}
				
			}
			//只选中所查询年份的图例
			barChart.setLegendPropValue("selected", map);
			barChart.setTitlePropValue("text", "zz");
			barChart.setShowTitle(true);
	       // The arrays are sized to the new range before method fills them by index.
	       cifMaps = new Map[ yearDiffer+1];
	 		fobMaps = new Map[ yearDiffer+1];
	 		exwMaps = new Map[ yearDiffer+1];
	 		
	 		BigDecimal cifSum = method(yearDiffer, startYear, "CIF", cifMaps, 0);
	 			
	 		BigDecimal fobSum = method(yearDiffer, startYear, "FOB", fobMaps, 1);

	 		BigDecimal exwSum = method(yearDiffer, startYear, "EXW", exwMaps, 2);
	 		this.getModel().setValue("yem_deal", "总额", 3);
			this.getModel().setValue("yem_outmoney", "$"+df.format(cifSum.add(fobSum).add(exwSum)).toString(), 3);
	 		barChart.clearData();
	 		drawChart(barChart, cifMaps, startYear);
	 		
		}
	
		
	}

	
	
	/**
	 * Fills yearMaps[i] with the monthly map of year startYear + i, labels entry row rowIndex with
	 * the term, adds up all months of all years and writes the formatted sum into the same row.
	 * yearMaps must have exactly yearDiffer + 1 slots.
	 */
	public   BigDecimal method(int yearDiffer, int startYear, String type, Map<String, BigDecimal>[] yearMaps, int rowIndex) {
		for(int i =0;i<= yearDiffer;i++){
			Map<String, BigDecimal> map = dateMakes(startYear+i, type);
			yearMaps[i]=map;
		}
		 this.getModel().setValue("yem_deal", type, rowIndex);
		BigDecimal sum = BigDecimal.ZERO;
		// For two years of twelve monthly sums each, all 24 values are added into one total.
		for(Map<String, BigDecimal> temp :yearMaps){
			Collection<BigDecimal> col = temp.values();
			BigDecimal sumTemp = BigDecimal.ZERO;
			for(BigDecimal value: col){
				sumTemp = value.add(sumTemp);
			}
			sum  = sumTemp.add(sum);
		}
		// Divides by one only to force two decimal places, rounding half up, so 1234.565 becomes
		// 1234.57.
		sum= sum.divide(new BigDecimal(1.0), 2, RoundingMode.HALF_UP);
		this.getModel().setValue("yem_outmoney", "$"+df.format(sum).toString(), rowIndex);

		return sum;
	}
		
	//按月统计指定年份、成交方式的出口额
    public Map<String, BigDecimal> dateMakes(int years,String type) {
    	// The linked map keeps months in order; keys run "1" to "12" with no leading zero.
    	Map<String,BigDecimal> datas = new LinkedHashMap<String, BigDecimal>();
        int[] months = {0,1,2,3,4,5,6,7,8,9,10,11};
        Calendar startCal = Calendar.getInstance();//开始时刻
        Calendar endCal = Calendar.getInstance();//结束时刻
        
        for (int month : months) {
			// The start is the first day of the month at 00:00:00.000.
			startCal.set(years, month, 1, 0, 0, 0);
			startCal.set(Calendar.MILLISECOND, 0);
			
			// For December, MONTH becomes 12, which rolls over to January of the next year, and
			// day 0 then steps back to December 31, so the range stays inside the year.
			endCal.set(Calendar.YEAR, years);
			/** 设置月份，这里之所以要加1，是因为Month的值是从0~11，所以要定位到下一个月 */
			endCal.set(Calendar.MONTH, month + 1);
			/** 设置日期为0日，即上个月的最后一天 */
			endCal.set(Calendar.DAY_OF_MONTH, 0);
			endCal.set(Calendar.HOUR_OF_DAY, 23);
			endCal.set(Calendar.MINUTE, 59);
			endCal.set(Calendar.SECOND, 59);
           //计算
           List<QFilter> cifList = new  ArrayList<QFilter>();
           // The filters select one trade term, a declaration date within the month on both ends,
           // and the status 结关.
           cifList.add(QFilter.of("yem_transmodbase.name = ?",type));
           cifList.add(new QFilter(
        		   "yem_fiedatets", ">=", startCal.getTime()));
           cifList.add(new QFilter(
        		   "yem_fiedatets", "<=", endCal.getTime()));
           cifList.add(QFilter.of("yem_cusdecstatusname = ?","结关"));
           // Only the total field is loaded; each loaded object adds its total to the month, so a
           // month with no match sums to zero.
           Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_ca_cusdec",
        		   "yem_sumlocdecltotal", cifList.toArray(new QFilter[0]));
           BigDecimal sum = BigDecimal.ZERO;
           for(Object temp :map.keySet()){
        	   DynamicObject dy = map.get(temp);
        	   BigDecimal amount = dy
        	  .getBigDecimal("yem_sumlocdecltotal");
        	   sum = sum.add(amount);
           }
           // The key is the month number starting at 1, matching what singleDrawChar reads.
           datas.put(""+(month+1), sum);
       }
       return datas;
    }
    
    
  //创建图表
   	public   void drawChart(HistogramChart barChart,
   		Map<String, BigDecimal>[] cifMaps,int startYear) {	
   		// This overload serves loading and querying, always with cifMaps, so its title always
   		// names CIF.
   		String type = "CIF";
   		kd.bos.form.chart.Axis y = barChart.createYAxis("金额(万元)", kd.bos.form.chart.AxisType.value);//纵轴名称，纵坐标别名
   		Map<String, Object> nameTextStyle = new HashMap<>();
   		// A left padding of 100 moves the y-axis name to the right.
   		Number[] padding = {0,0,0,100};
   		nameTextStyle.put("padding", padding);
   		y.setPropValue("nameTextStyle", nameTextStyle);
   		kd.bos.form.chart.Axis x = barChart.createXAxis("", kd.bos.form.chart.AxisType.category);//横轴名称，横坐标别名
   		x.setPropValue("data", xStr);
   		
   		// One year gets a single color; otherwise colors[i] is used, and three colors cover the
   		// most years click allows.
   		if(cifMaps.length == 1){
   			//只有一年的数据
   			singleDrawChar(barChart, cifMaps[0], startYear,"#EC6114");
   		}else{
   			String[] colors = {"#6890FB","#A3FEB5","#F4DE6C"};
   			for(int i=0;i<cifMaps.length;i++){
   	   			singleDrawChar(barChart, cifMaps[i], startYear+i, colors[i]);
   	   		}
   		}
   		// The title text and style are set while the title itself stays hidden.
   		barChart.setShowTitle(false);
    	barChart.setTitlePropValue("text", "成交方式("+type+")月度出口额(美元)同比统计");
    	Map<String, Object> textStyle = new HashMap<>();
    	textStyle.put("fontSize", 27);
		barChart.setTitlePropValue("textStyle", textStyle);
		barChart.setTitlePropValue("left", 20);
		barChart.setShowTooltip(true);
		barChart.setShowLegend(true);
		barChart.setLegendVertical(false);
		barChart.setLegendPropValue("right", 20);
		barChart.setLegendPropValue("top", 40);
   		barChart.refresh();
   	}
   	
   	
   	//创建图表
   		public   void drawChart(HistogramChart barChart,
   			Map<String, BigDecimal>[] yearMaps,int startYear,String type) {			
   			// This overload serves row clicks and names the given term in the title.
   			kd.bos.form.chart.Axis y = barChart.createYAxis("金额/(万元)", kd.bos.form.chart.AxisType.value);//纵轴名称，纵坐标别名
   			Map<String, Object> nameTextStyle = new HashMap<>();
   			y.setPropValue("nameTextStyle", nameTextStyle);
   			kd.bos.form.chart.Axis x = barChart.createXAxis("月份", kd.bos.form.chart.AxisType.category);//横轴名称，横坐标别名
   			x.setPropValue("data", xStr);
   			if(yearMaps.length == 1){
   				//只有一年的数据
   				singleDrawChar(barChart, yearMaps[0], startYear,"#6890FB");
   			}else{
   				String[] colors = {"#6890FB","#A3FEB5","#F4DE6C"};
   				for(int i=0;i<yearMaps.length;i++){
   		   			singleDrawChar(barChart, yearMaps[i], startYear+i, colors[i]);
   		   		}
   			}
   			barChart.setShowTitle(false);
	    	barChart.setTitlePropValue("text", "成交方式("+type+")月度出口额(美元)同比统计");
	    	Map<String, Object> textStyle = new HashMap<>();
	    	textStyle.put("fontSize", 27);
			barChart.setTitlePropValue("textStyle", textStyle);
			barChart.setTitlePropValue("left", 20);
			barChart.setShowTooltip(true);
			barChart.setShowLegend(true);
			barChart.setLegendVertical(false);
			barChart.setLegendPropValue("right", 20);
			barChart.setLegendPropValue("top", 40);

   			barChart.refresh();
   		}
   	
   	/**
   	 * Adds one bar series named year + 年, records the year for the legend, and converts each month
   	 * into units of ten thousand with two decimals, rounding half up: 123456 becomes 12.35.
   	 */
   	public void  singleDrawChar(HistogramChart barChart,Map<String, BigDecimal> map,int startYear,String color){
   		Number[] values = new Number[xStr.length];
		for (int i = 0; i < xStr.length; i++) {
			if (i < 9) {
				values[i] = map.get(String.valueOf(xStr[i].charAt(1))).divide(BigDecimal.valueOf(10000.0), 2, RoundingMode.HALF_UP);
			} else {
				values[i] = map.get(xStr[i].substring(0, 2)).divide(BigDecimal.valueOf(10000.0), 2, RoundingMode.HALF_UP);
			}
		}
		kd.bos.form.chart.BarSeries barSeries = barChart.createBarSeries(startYear+"年");
		legendName.add(startYear+"");
		barSeries.setData(values);
		barSeries.setColor(color);
		Map<String, Object> label = new HashMap<>();
		label.put("show", false);
		barSeries.setPropValue("label", label);
   	}
	
}
