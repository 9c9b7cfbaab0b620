/*
 * Draws three ring charts of yem_ca_cusdec amounts, each grouped by a different base-data name and
 * none filtered by bill type. The yem_tabpageap key groups by yem_custradecodbase, yem_tabpageapis
 * by yem_trademodecodebase, and yem_tabpageapes by yem_transmodbase. afterCreateNewData reads
 * yem_checkboxfield before calling drawChart for each chart. drawChart sums yem_sumdecltotal per
 * name, sorts the groups with MyComparator, keeps at most ten and shows them in units of ten
 * thousand. It colours them in a six-colour cycle.
 */
package yem.wm.service.common.chart;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class piechartap extends AbstractFormPlugin implements RateListener {
	private String[] mapPlaces = new String[0];
	/**
	 * Read from the model when the form opens; drawChart uses it to show the legend and make it
	 * vertical.
	 */
	boolean yem_checkboxfield =false;
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Assigned before any drawChart call, because all three read this flag for the legend
		// setup.
		yem_checkboxfield =  (boolean) this.getModel().getValue("yem_checkboxfield");
	
		PieChart pieChart = this.getControl("yem_piechartap");
		
		drawChart(pieChart,"yem_tabpageap");
		pieChart.refresh();
		
		PieChart pieChartis = this.getControl("yem_piechartapis");	
		drawChart(pieChartis,"yem_tabpageapis");
		pieChartis.refresh();
		
		PieChart pieChartes = this.getControl("yem_piechartapes");
		drawChart(pieChartes,"yem_tabpageapes");
		// Refreshing after drawChart renders the newly built series.
		pieChartes.refresh();
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
	}
	
	public void click(EventObject evt) {
	
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}
	
	/**
	 * 更新饼图数据刷新
	 */
	public void update(RateEvent evt) {
		// Re-renders only the yem_piechartap control, keeping its current data.
		PieChart pieChart = this.getControl("yem_piechartap");
		pieChart.refresh();
	}
	
	public void drawChart(final PieChart pieChart,String button) {
		Map<String, BigDecimal> amountMap = new HashMap<String, BigDecimal>();
		DynamicObjectCollection dy = null;
		pieChart.clearData();

		pieChart.setShowTitle(true);
		pieChart.setShowLegend(yem_checkboxfield);
		pieChart.setLegendVertical(yem_checkboxfield);
		pieChart.setShowTooltip(true);
		pieChart.setDraggable(true);
		pieChart.setName(new LocaleString(""));
		pieChart.setTitlePropValue("x", 10);
		pieChart.setTitlePropValue("y", 0);
		pieChart.setLegendPropValue("right", 10);
		pieChart.setLegendPropValue("top", "30"); // 图例顶部距离
		pieChart.setLegendPropValue("itemWidth", 10);
		pieChart.setLegendPropValue("itemHeight", 10);
		// All four margins are set here, and no centre is set on the series, so the ring is placed
		// inside these margins.
		pieChart.setMargin(Position.right, "30px"); // 内部布局，布局的位置:右，上，下，左 
		pieChart.setMargin(Position.top, "30px");
		pieChart.setMargin(Position.bottom, "10px");
		pieChart.setMargin(Position.left, "20px");
		PieSeries series = pieChart.createPieSeries("国家排名");
		// A 60% inner and 80% outer radius draw a ring.
		series.setRadius(new Object[] { "60%", "80%" });
		Label label = new Label();
		label.setShow(true);
		// The label shows the group name ({b}) on one line and the scaled amount ({c}) on the
		// next.
		label.setFormatter("{b}\n{c}");
		series.setLabel(label);
		// Each tab key selects a different grouping field, all over the same entity; an unmatched
		// key leaves dy null and the chart empty.
		if (StringUtils.equals("yem_tabpageap",button)) {
			dy =	QueryServiceHelper.query("yem_ca_cusdec", "yem_custradecodbase.name Subleasestrategy ,yem_sumdecltotal,yem_sumlocdecltotal", null,"yem_custradecodbase");
		}
		if (StringUtils.equals("yem_tabpageapis",button)) {
			dy =	QueryServiceHelper.query("yem_ca_cusdec", "yem_trademodecodebase.name Subleasestrategy ,yem_sumdecltotal,yem_sumlocdecltotal", null,"yem_trademodecodebase");
		}
		if (StringUtils.equals("yem_tabpageapes",button)) {
			dy =	QueryServiceHelper.query("yem_ca_cusdec", "yem_transmodbase.name Subleasestrategy ,yem_sumdecltotal,yem_sumlocdecltotal", null,"yem_transmodbase");
		}
		
		if( dy != null) {
			
			for (DynamicObject temp : dy) {
				// The Subleasestrategy alias holds whichever base-data name the chosen query
				// selected.
				String groupName = temp.getString("Subleasestrategy");
				
				BigDecimal amount = temp.getBigDecimal("yem_sumdecltotal").stripTrailingZeros();
				// Sums accumulate per name; for example, 300 and 700 under one name give 1000. A
				// missing name collects under the null key.
				if (amountMap.containsKey(groupName)) {
					BigDecimal currentAmount = amountMap.get(groupName);
					amountMap.put(groupName, currentAmount.add(amount));
				} else {
					amountMap.put(groupName, amount);
				}
			}
			
		}
	
		// 将Map的Entry转换为List<Entry>，以便进行排序
		List<Map.Entry<String, BigDecimal>> entrys = new ArrayList<>(amountMap.entrySet());
        
		// 使用Collections.sort()方法进行排序，传入一个Comparator指定排序规则
		Collections.sort(entrys, new MyComparator());
		ItemValue[] data ;
		// At most ten slots are allocated: 15 groups give length 10, and 6 give length 6.
		if (entrys.size() > 10) {
			data = new ItemValue[10];
		} else {
			data = new ItemValue[entrys.size()];
		}
        int i = 0;
		for(Map.Entry<String, BigDecimal> entry : entrys) {
			String randomColor = generateRandomColor(i);
			ItemValue itemValue = new ItemValue(
					ResManager.loadKDString(entry.getKey(), "PieChartCardDemoPlugin_2", "bos-portal-plugin", new Object[0]),
					entry.getValue().divide(BigDecimal.valueOf(10000)).setScale(2,BigDecimal.ROUND_HALF_UP), randomColor);
				
			data[i] = itemValue;
			// Breaking after writing slot 9 stops before a length-10 array could overflow.
			if(i==9) {
				break;
			}
			i++;
		}


		series.setData(data);
	}

	/**
	 * 按序号循环取固定颜色
	 *
	 * @param i
	 * @return
	 */
	public static String generateRandomColor(int i) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("0", "#6890FB");

		map.put("1", "#A3FEB5");

		map.put("2", "#F4DE6C");

		map.put("3", "#E87278");

		map.put("4", "#87D8F7");

		map.put("5", "#5FBF92");
		// i % 6 selects from six fixed colours: i = 9 maps to key "3", the fourth colour.
		return map.get(i % 6 + "");
	}


}
