/*
 * Ranks operators by the summed quantity of their finished yem_ca_homedate records with need type
 * B in the current year and shows the ten largest as a horizontal bar chart. On new data, queyData
 * groups and sorts the rows and keeps ten of them, and afterCreateNewData turns them into a map
 * from operator name to quantity. HistogramChart sorts that map's entries, lays out the
 * yem_barchartap axes and tooltip, and passes the values to createBarSeries. createBarSeries
 * colours the bars in the same order as the names.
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
public class UserexeTop extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The class name is given to queryDataSet as the key under which the query runs.
        String className = this.getClass().getName();
        this.getView();
        List<DynamicObject> data=queyData(className,"B");
        Map<String,Double> operatorQtyMap=new HashMap<>();
        for (DynamicObject object : data) {
            // Grouping by operator name in queyData means each name appears once, so no total is
            // overwritten by put.
            operatorQtyMap.put(object.getString("yem_operator"),object.getBigDecimal("yem_qty").doubleValue());
        }
        // An empty result, such as a year with no finished B records, skips the chart setup
        // entirely.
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
        // The sort is descending before the top ten are cut, so the largest ten totals are the
        // ones kept.
        data=data.groupBy(new String[] { "yem_operator" }).sum("yem_qty").finish().orderBy(new String[] { "yem_qty desc" });
        DynamicObjectCollection datas = ORM.create().toPlainDynamicObjectCollection(data.copy());
        // The bound min(10, size) keeps subList in range: 25 operators give 10 rows, 4 give 4, and
        // none give an empty list.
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
        // Ascending order puts the smallest total first, and both lists are filled from one entry
        // at a time, so {X=7, Y=2} yields names [Y, X] and values [2, 7].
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
     * Creates one ItemValue per quantity in list order, giving index 0 #496283, index 1 #1BC85E,
     * index 2 #496283 again, and so on.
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
