/*
 * Ranks operators by their summed quantity of finished yem_ca_homedate records with need type A in
 * the current year and draws the top ten as a horizontal bar chart. afterCreateNewData calls
 * queyData for the grouped, sorted rows, copies them into a map from operator name to quantity,
 * and hands the map to HistogramChart. HistogramChart re-sorts the entries and sets up the axes
 * and tooltip of yem_barchartap. createBarSeries then turns the values into coloured bars in the
 * same order as the names.
 */
package yem.wm.gs.trsnport.unknow.dynamic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarChart;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.DateUtil;

/**
 * 用户执行情况排行
 */
public class UserExecuteTop extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The plugin's class name is passed to queryDataSet as the key under which the query runs.
        String className = this.getClass().getName();
        this.getView();
        List<DynamicObject> data=queyData(className,"A");
        Map<String,Double> operatorQtyMap=new HashMap<>();
        for (DynamicObject object : data) {
            // Rows are already grouped by operator name, so each key arrives once and put never
            // overwrites an earlier total.
            operatorQtyMap.put(object.getString("yem_operator"),object.getBigDecimal("yem_qty").doubleValue());
        }
        // With no finished records this year, the chart is never set up and keeps its design
        // state.
        if (operatorQtyMap.size() > 0) {
            HistogramChart(operatorQtyMap);
        }
    }

    /**
     * 获取数据
     *
     * @param className 业务插件的全路径名称
     * @param yem_needtype  需求类型
     * @return
     */
    private List<DynamicObject> queyData(String className,String yem_needtype) {
        Date yearFirst = DateUtil.getYearFirst(new Date());//默认为当年的第一天
        Date yearLast = DateUtil.getYearLast(new Date());//默认为当年的最后一天
        //查询字段
        String selectFiles = "yem_operator.name yem_operator,yem_qty" ;
        DataSet data= ORM.create().queryDataSet(className,"yem_ca_homedate",selectFiles,new QFilter[]{
                new QFilter("yem_needtype","=", yem_needtype),
                new QFilter("yem_isfinish","=",true),//已完成
                new QFilter("yem_date",">=",yearFirst),
                new QFilter("yem_date","<=",yearLast)});
        // Quantities are summed per operator and sorted descending. The list is cut afterwards, so
        // the ten kept are the highest totals.
        data=data.groupBy(new String[] { "yem_operator" }).sum("yem_qty").finish().orderBy(new String[] { "yem_qty desc" });
        DynamicObjectCollection datas = ORM.create().toPlainDynamicObjectCollection(data.copy());
        // subList is bounded by the size, so 14 operators leave 10 rows and 3 operators leave all
        // 3 instead of throwing.
        return datas.subList(0,Math.min(10, datas.size()));//只取前十条
    }

    /**
     * 创建柱状图
     *
     * @param operatorQtyMap
     */
    private void HistogramChart(Map<String,Double> operatorQtyMap) {
        List<String> keysList = new ArrayList<>();
        List<Number> valuesList = new ArrayList<>();
        //按数量排序，人员与数量保持对应
        List<Map.Entry<String, Double>> entries = new ArrayList<>(operatorQtyMap.entrySet());
        // Sorting ascending puts the smallest total first, and names and values are appended from
        // the same entry, so index i of both lists belongs to one operator: {A=5, B=12, C=8} gives
        // [A, C, B] and [5, 8, 12].
        Collections.sort(entries, (a, b) -> Double.compare(a.getValue(), b.getValue()));
        for (Map.Entry<String, Double> entry : entries) {
            keysList.add(entry.getKey());
            valuesList.add(entry.getValue());
        }
        BarChart barchart = this.getControl("yem_barchartap");
        barchart.setShowLegend(true);
        barchart.setLegendVertical(true);

        barchart.setLegendVertical(true);
        //标题
        Map<String, Object> titlePropValue = new HashMap<>();
        titlePropValue.put("text", "区域信息");

        barchart.addTooltip("trigger", "axis");

        List<Object> toolTipFuncPath = new ArrayList<>();
        String formatter = "{b0}: {c0}";
        barchart.addTooltip("formatter", formatter);
        toolTipFuncPath.add("tooltip");
        toolTipFuncPath.add("formatter");
        barchart.addFuncPath(toolTipFuncPath);
        barchart.setShowTooltip(true);

        barchart.setLegendAlign(XAlign.center, YAlign.top);

        //纵轴：人员
        Axis yAxis = barchart.createYAxis("人员", AxisType.category);
        //横轴：数量
        Axis xAxis = barchart.createXAxis("数量", AxisType.value);
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);  //文字全部显示
        xAxis.setPropValue("minInterval", 1); //坐标不出现小数

        //设置人员轴
        yAxis.setPropValue("data", keysList);
        yAxis.setPropValue("axisTick", axisTick);

        //创建数据序列
        BarSeries barseries = barchart.createSeries("");
        createBarSeries(barseries, valuesList);
        barchart.refresh();
    }


        /**
         * Builds one ItemValue per value in list order, colouring even positions #496283 and odd
         * ones #1BC85E; with three values the colours run first, second, first.
         */
        private void createBarSeries(BarSeries barSeries, List<Number> values) {
            //设置加载动画时长
            barSeries.setAnimationDuration(2000);

            List<ItemValue> itemValuesList = new ArrayList<ItemValue>();

            //遍历取值
            for (int i = 0; i < values.size(); i++) {
                // 当前柱的值
                Number num = values.get(i);
                // 相邻柱交替使用两种颜色
                String color = i % 2 == 0 ? "#496283" : "#1BC85E";
                // 创建带有值和颜色的ItemValue对象，并添加到数据点列表中
                ItemValue data = new ItemValue(num, color);
                itemValuesList.add(data);
            }

            // 将列表转换为数组，以便颜色、高度、值对应一致
            ItemValue[] itemValuesArray = itemValuesList.toArray(new ItemValue[0]);

            // 设置柱状图的数据点， 颜色、高度、值对应一致
            barSeries.setData(itemValuesArray);
        }

}
