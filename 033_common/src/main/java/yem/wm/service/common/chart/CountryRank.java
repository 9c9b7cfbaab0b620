/*
 * Ranks customs declaration totals by the name of the trade country and shows them ten per page as
 * a horizontal bar chart. On create it queries all declarations, groups and sums them by name,
 * orders them by descending total into datas, and draws the first ten. The previous and next
 * buttons move index by ten and redraw the slice of datas that starts there.
 */
package yem.wm.service.common.chart;

import com.kingdee.bos.util.backport.Collections;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;

public class CountryRank extends AbstractFormPlugin  {
	
	/**
	 * Filled once on create, in descending order of total, and read by every page change.
	 */
	private Map<String, BigDecimal> datas  = null;

	/**
	 * Offset in datas of the first entry on the current page, always a multiple of 10.
	 */
	private int index = 0;

	@Override
	public void registerListener(EventObject e) {
		Button topButton = this.getControl("yem_top");
		Button nextButton = this.getControl("yem_next");
		if(topButton != null){
			topButton.addClickListener(this);
		}if(nextButton != null){
			nextButton.addClickListener(this);
		}
		
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		index = 0;
		Control control = this.getControl("yem_histogramchartap");
		HistogramChart chart = null;
		if(control instanceof HistogramChart){
			chart = (HistogramChart)control;	
		}
		String select = "yem_sumlocdecltotal sumdecltotal,yem_custradecodbase.name temp";
		// The null filter means every declaration is queried.
		DataSet queried = ORM.create().queryDataSet(this.getClass().getName(), "yem_ca_cusdec", select,null);  
		
		// Groups rows by country name, sums their totals and orders the groups from largest total
		// to smallest.
		DataSet sorted = queried.select(new String[] {"sumdecltotal", "temp"})
		                           .groupBy(new String[] {"temp"}, new boolean[] {true}).sum("sumdecltotal")
		                           .finish().orderBy(new String[]{"sumdecltotal desc"});
		 datas = new LinkedHashMap<String, BigDecimal>();
		DynamicObjectCollection rows = ORM.create().toPlainDynamicObjectCollection(sorted);
		for(DynamicObject temp :rows){
			// Column 0 gives the key and column 1 the summed value; grouping leaves one row per
			// name.
			datas.put(temp.getString(0), temp.getBigDecimal(1));
		}
		 List<String> listNow = new ArrayList<String>();
		 listNow.addAll(datas.keySet());
		 // Math.min covers fewer than ten countries: with 7 the slice is 0 to 7.
		 listNow = listNow.subList(index, Math.min(10, listNow.size()));
		 // Reversing puts the first page from smallest to largest of the top ten.
		 Collections.reverse(listNow);
		 this.getModel().setValue("yem_textfield", "当前页数为:1 ");
		 // The page count is size/10 + 1, so 25 countries give 3 pages.
		 this.getModel().setValue("yem_textfield1", " /总页数:"+(datas.keySet().size()/10+1));
		 
		 drawChart(chart, listNow);
	}
	
	
	/**
	 * Country names become the categories of the y axis and totals the values on x, in units of
	 * ten thousand rounded up to two decimals: 12345 becomes 1.24.
	 */
	public void drawChart(HistogramChart chart, List<String> listNow) {
		
		kd.bos.form.chart.Axis y = chart.createYAxis("", kd.bos.form.chart.AxisType.category);//纵轴为国家类目
		kd.bos.form.chart.Axis x = chart.createXAxis("", kd.bos.form.chart.AxisType.value);//横轴为金额
		x.setPropValue("name", "金额(万元)");

		Map<String,Object> axisLine = new HashMap<String, Object>();
		axisLine.put("show", true);
		String[] symbolArr = {"none","arrow"};
		axisLine.put("symbol", symbolArr);
		x.setPropValue("axisLine",axisLine);
		
		Map<String ,Object> grid = new HashMap<String ,Object>();
		grid.put("right", "150");
		grid.put("left", "10");
		grid.put("top", "10");
		grid.put("containLabel", true);
		chart.addProperty("grid", grid);
		
		kd.bos.form.chart.BarSeries barSeries = chart.createSeries("国家排行");
		y.setCategorys(listNow);
		Number[] values = new Number[listNow.size()];
		int i = 0;
		for(String temp :listNow){
			values[i] = datas.get(temp).divide(new BigDecimal(10000),2,RoundingMode.UP);
			i++;
		}
		barSeries.setData(values);
		Map<String, Object> label = new HashMap<String, Object>();
		label.put("position", "right");
		label.put("show", true);
		barSeries.setPropValue("label", label);
		barSeries.setColor("#6890FB");
		
		chart.setShowTooltip(true);
		chart.refresh();
		
	}

	
	@Override
	public void click(EventObject evt) {
		 Control control = this.getControl("yem_histogramchartap");
		 HistogramChart chart = null;
		 if(control instanceof HistogramChart){
			 chart = (HistogramChart)control;	
			}
	   if("yem_top".equals(((Control)evt.getSource()).getKey())){
			 List<String> listNow = new ArrayList<String>();
			 listNow.addAll(datas.keySet());
			 // From index 10 the slice becomes 0 to 10; at index 0 the first page stays and a
			 // message is shown.
			 int end = index;
			 if (index-10 < 0) {
					this.getView().showMessage("已达到最小页数");
			    	return;
			}
			  index = index-10;
	    	  listNow = listNow.subList(index, end);
	    	  this.getModel().setValue("yem_textfield", "当前页数为: "+(index/10+1));
	    	  this.getModel().setValue("yem_textfield1", " /总页数:"+(datas.keySet().size()/10+1));
	    	  drawChart(chart,listNow);
	   }
	   
	   if("yem_next".equals(((Control)evt.getSource()).getKey())){
		   int end = 0;
		   List<String> listNow = new ArrayList<String>();
		   listNow.addAll(datas.keySet());
		   // A full next page needs at least twenty entries from index on. With 25 countries,
		   // index 0 moves to a slice of 10 to 20, index 10 moves to 20 to 25, and index 20 stops
		   // with a message.
		   if (index+20 <= datas.size()-1) {
				  index = index+10;
		          end = index+10;
		   }else {
				if(index+10 > datas.size()-1){
					this.getView().showMessage("已达到最大页数");
			    	return;
				}else{
					 index = index+10;
					 end = datas.size();
				}
		   }
	    	
	    	  listNow = listNow.subList(index, end);
	    	  this.getModel().setValue("yem_textfield", "当前页数为: "+(index/10+1));
	    	  this.getModel().setValue("yem_textfield1", " /总页数:"+(datas.keySet().size()/10+1));

	    	  drawChart(chart,listNow);
	    	  
	   }
	}

}
