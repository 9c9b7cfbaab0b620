/*
 * Charts a per-agent error rate for the current year as horizontal bars. createNewData counts
 * repair notes per agent name, then for each agent counts that agent's declaration records in the
 * same year and divides the first count by the second. drawChart turns the resulting
 * name-to-percentage map into a bar series sorted by rate. The chart is drawn only when the
 * control found under the chart key is a HistogramChart; the counting and queries run either way.
 */
package yem.wm.service.common.chart;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 报关员差错率
 */
public class CustomsBrokerTolerate extends AbstractFormPlugin {

    /**
     * Builds the agent-to-rate map in two passes: repair notes filtered by update time give the
     * numerator per agent, and one declaration query per agent filtered by filing time gives the
     * denominator.
     */
    public void createNewData(BizDataEventArgs e) {
        Control control = this.getControl("yem_histogramchartap");
        HistogramChart chart = null;
        if (control instanceof HistogramChart) {
            chart = (HistogramChart) control;
        }

        Date date = new Date();
        Calendar nowCal = Calendar.getInstance();
        //设定时间
        nowCal.setTime(date);

        List<QFilter> qlist = new ArrayList<>();
        //同一年
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();

        // Start of the window is 1 January of the current year at 00:00:00.000; milliseconds are
        // cleared so records stamped exactly at midnight still match the >= filter.
        startCal.set(nowCal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        // The end calendar starts from the current moment, so only the fields set below change it.
        endCal.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
        // Month 12 rolls past December into January of next year, and day 0 then rolls back one
        // day from its first, landing on 31 December; lenient Calendar does this arithmetic.
        endCal.set(Calendar.MONTH, 12);
        endCal.set(Calendar.DATE, 0);
        // HOUR_OF_DAY is the 24-hour field, so the final hour does not depend on the AM/PM value
        // already held by the Calendar.
        endCal.set(Calendar.HOUR_OF_DAY, 23);
        endCal.set(Calendar.MINUTE, 59);
        endCal.set(Calendar.SECOND, 59);

        qlist.add(new QFilter("yem_updatetime", ">=", startCal.getTime()));
        qlist.add(new QFilter("yem_updatetime", "<=", endCal.getTime()));

        //获取数据
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_ca_repairnote", "yem_agentname", qlist.toArray(new QFilter[0]));


        // LinkedHashMap keeps agents in the order their first repair note is met, which later
        // decides the order of bars with equal rates.
        Map<String, Integer> datas = new LinkedHashMap<>();
        for (Object temp : map.keySet()) {
            DynamicObject dy = map.get(temp);
            String agentName = dy.getString("yem_agentname");
            if (!datas.containsKey(agentName)) {
                datas.put(agentName, 1);
            } else {
                datas.put(agentName, datas.get(agentName) + 1);
            }
        }

        // Second window repeats the same year bounds as the first, but is applied to the
        // declaration filing date rather than the repair update time.
        List<QFilter> totallist = new ArrayList<>();
        //同一年
        Calendar startCal1 = Calendar.getInstance();
        Calendar endCal1 = Calendar.getInstance();
        startCal1.set(nowCal.get(Calendar.YEAR), 0, 1, 0, 0, 0);
        startCal1.set(Calendar.MILLISECOND, 0);
        endCal1.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));
        endCal1.set(Calendar.MONTH, 12);
        endCal1.set(Calendar.DATE, 0);
        endCal1.set(Calendar.HOUR_OF_DAY, 23);
        endCal1.set(Calendar.MINUTE, 59);
        endCal1.set(Calendar.SECOND, 59);


        totallist.add(new QFilter("yem_fiedatets", ">=", startCal1.getTime()));
        totallist.add(new QFilter("yem_fiedatets", "<=", endCal1.getTime()));


        Map<String, BigDecimal> totalDatas = new LinkedHashMap<>();

        // Runs one cache query per distinct agent, so the number of declaration lookups grows with
        // the number of agents that have repair notes.
        for (String key : datas.keySet()) {
            List<QFilter> temp = new ArrayList<>();
            temp.addAll(totallist);
            temp.add(new QFilter("yem_agentname", "=", key));

            // Only the number of matching declarations is used; the loaded objects themselves are
            // discarded.
            int count = BusinessDataServiceHelper.loadFromCache("yem_ca_cusdec", "yem_entryid", temp.toArray(new QFilter[0])).size();

            // Agents with no declarations in the year get a rate of 0 instead of a division by
            // zero.
            double yValue = count == 0 ? 0 : (double) datas.get(key) / count;
            // The ratio is rounded half-up to four decimals and then scaled to a percentage: 3
            // repairs over 8 declarations gives 0.375, then 0.3750, then 37.5000.
            BigDecimal tempDe = new BigDecimal(yValue).divide(new BigDecimal(1), 4, BigDecimal.ROUND_HALF_UP).multiply(new BigDecimal(100));

            totalDatas.put(key, tempDe);
        }

        if (chart != null) {
            drawChart(chart, totalDatas);
        }
    }


    /**
     * The Y axis is the category axis and the X axis the value axis, so each agent becomes one
     * horizontal bar whose length is its rate.
     */
    public void drawChart(HistogramChart chart, Map<String, BigDecimal> map) {
        Axis y = chart.createYAxis("", AxisType.category);
        Axis x = chart.createXAxis("", AxisType.value);

        x.setPropValue("name", "差错率(%)");

        //设定x轴轴线
        Map<String, Object> axisLine = new HashMap<>();
        axisLine.put("show", true);
        String[] symbolArr = {"none", "arrow"};
        axisLine.put("symbol", symbolArr);

        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("color", "#333");
        axisLine.put("lineStyle", lineStyle);

        x.setPropValue("axisLine", axisLine);


        Map<String, Object> grid = new HashMap<>();
        // Grid margins are given as strings; containLabel keeps the agent names on the category
        // axis inside the grid.
        grid.put("right", "110");
        grid.put("left", "10");
        grid.put("top", "10");
        grid.put("containLabel", true);

        chart.addProperty("grid", grid);

        BarSeries barSeries = chart.createSeries("差错率");

        //按差错率升序排列
        List<Map.Entry<String, BigDecimal>> tempList = new ArrayList<>(map.entrySet());
        // BigDecimal.compareTo ignores scale, and Collections.sort is stable, so equal rates keep
        // their map insertion order.
        Collections.sort(tempList, new Comparator<Map.Entry<String, BigDecimal>>() {
            @Override
            public int compare(Map.Entry<String, BigDecimal> o1, Map.Entry<String, BigDecimal> o2) {
                return o1.getValue().compareTo(o2.getValue());
            }
        });

        // Values and category names are filled from the same sorted list, so index i of the series
        // always belongs to index i of the Y categories.
        Number[] values = new Number[map.size()];
        List<String> yList = new ArrayList<>();

        int i = 0;
        for (Map.Entry<String, BigDecimal> entry : tempList) {
            values[i] = entry.getValue();
            yList.add(entry.getKey());
            i++;
        }


        barSeries.setData(values);

        y.setCategorys(yList);

        // Labels sit at the right end of each bar and show the percentage value.
        Map<String, Object> label = new HashMap<>();
        label.put("position", "right");
        //显示
        label.put("show", true);

        barSeries.setPropValue("label", label);

        barSeries.setColor("#6890FB");


        chart.setShowTooltip(true);

        chart.refresh();
    }
}
