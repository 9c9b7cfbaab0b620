/*
 * Draws this year's yem_ca_homedate quantities with need type B as a monthly line chart in the
 * yem_needline control, one line for finished and one for unfinished totals. afterBindData calls
 * getData to build month name → (status → summed quantity) and passes the result to drawChart.
 * drawChart clears the chart, builds a category x-axis from the month keys sorted into calendar
 * order, a value y-axis, and a series for each status name present. Series values follow the data
 * map's iteration order while the axis labels are sorted, so the two agree only when the map
 * already holds months in calendar order.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DateUtil;
import yem.base.common.utils.DynamicObjectUtil;

public class CenterPurchaseLineDynamic extends AbstractFormPlugin
{
    @Override
    public void afterBindData(EventObject e)
    {
        // The query runs again on every bind; no result is stored on the plugin.
        Map<String,Map<String,BigDecimal>> data = getData(this.getView(),this.getModel());

        drawChart(data);
    }

    public void drawChart(Map<String,Map<String,BigDecimal>> data)
    {
        // The control key is fixed, so the form must contain a point-line chart with key
        // yem_needline.
        PointLineChart chart = this.getControl("yem_needline");
        drawChart(chart, data, "", "");
    }

    /**
     * clearData comes first so a repeated draw does not add to earlier series; refresh comes last
     * so all settings made in between take effect together.
     */
    public void drawChart(PointLineChart pointLineChart, Map<String,Map<String,BigDecimal>> data, String x_name, String y_name)
    {
        //清空画布
        pointLineChart.clearData();
        // 创建X轴
        Axis categoryAxis = createCategoryAxis(pointLineChart, x_name, true);
        // 设置字体格式
        Map<String, Object> nametextstyle = new HashMap<>();
        nametextstyle.put("color", "#000000");
        nametextstyle.put("fontSize", 15);
        categoryAxis.setPropValue("nameTextStyle", nametextstyle);
        //轴名称显示在末端
        categoryAxis.setPropValue("nameLocation", new String("end"));
        //x轴放在下方
        categoryAxis.setPropValue("position", "bottom");
        //x轴文字格式
        Map<String, Object> axislabel = new HashMap<>();
        Map<String, Object> textstyle = new HashMap<>();
        textstyle.put("color", "#000000");
        textstyle.put("fontSize", "16");
        axislabel.put("textStyle", textstyle);
        categoryAxis.setPropValue("axisLabel", axislabel);
        // 设置x轴Label数据
        categoryAxis.setCategorys(contructCatetoryData(data));
        // 创建Y轴
        Axis ValueAxis = createValueAxis(pointLineChart, y_name, false);
        // 设置字体格式
        Map<String, Object> yAxisnametextstyle = new HashMap<>();
        yAxisnametextstyle.put("color", "#000000");
        yAxisnametextstyle.put("fontSize", 15);
        ValueAxis.setPropValue("nameTextStyle", yAxisnametextstyle);
        // 获取折线条数
        List<String> titles = getTitles(data);
        // 设置系列数据
        for (int i = 0; i < titles.size(); i++)
        {
            // Only 未完成 is amber; every other status, here only 已完成, is green.
            String color = "未完成".equals(titles.get(i)) ? "#FFC107" : "#1BC85E";
            // A month lacking this status contributes a zero point rather than being left out,
            // which keeps each series as long as the category list.
            createLineSeries(pointLineChart, titles.get(i), contructValueData(titles.get(i),data), color);
        }
        //设置图例位置
        pointLineChart.setLegendPropValue("right","8%");
        pointLineChart.setLegendPropValue("top","8%");
        //设置图例字体样式
        Map<String, Object> legendtextstyle = new HashMap<>();
        legendtextstyle.put("fontSize", 18);
        legendtextstyle.put("color", "#000000");
        pointLineChart.setLegendPropValue("textStyle", legendtextstyle);
        // 刷新一下
        pointLineChart.refresh();
    }
    /**
     * 创建数值轴
     *
     * @param pointLineChart
     * @param name
     */
    public static Axis createValueAxis(PointLineChart pointLineChart, String name, boolean isx)
    {
        Axis axis = null;
        // Which axis gets the value scale depends on isx; drawChart passes false, so this is the
        // y-axis.
        if (isx)
        {
            axis = pointLineChart.createXAxis(name, AxisType.value);
        }
        else
        {
            axis = pointLineChart.createYAxis(name, AxisType.value);
        }
        // 设置刻度样式
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", true);
        axis.setPropValue("axisTick", axisTick);
        // 设置网格
        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");//虚线颜色
        splitLine.put("lineStyle", lineStyle);
        axis.setPropValue("splitLine", splitLine);
        //开启鼠标浮层
        pointLineChart.setShowTooltip(true);
        // The tooltip flag set above belongs to the whole chart, so calling this method turns
        // tooltips on for every series.
        return axis;
    }
    /**
     * 根据各事件 制作Series
     *
     * @param title
     * @return
     */
    public static Collection<BigDecimal> contructValueData(String title,Map<String,Map<String,BigDecimal>> data)
    {
        // Walks data.values() in map order and adds the status's quantity, or zero when absent,
        // once per month. Example: {四月:{已完成:7}, 五月:{未完成:1}} gives 已完成 → [7, 0] and 未完成 → [0, 1].
        List<BigDecimal> valueDatas = new ArrayList<BigDecimal>();
        Collection<Map<String, BigDecimal>> values = data.values();
        for (Map<String, BigDecimal> map : values)
        {
            BigDecimal qty = map.get(title);
            if (qty != null)
            {
                valueDatas.add(qty);
            }
            else
            {
                valueDatas.add(BigDecimal.ZERO);
            }
        }
        return valueDatas;
    }

    /**
     * 制作x轴Label数据
     *
     * @return
     */
    public List<String> contructCatetoryData(Map<String,Map<String,BigDecimal>> data)
    {
        // The key list is a copy, so sorting changes only the axis labels and not the map.
        List<String> categoryData = new ArrayList<>(data.keySet());
        Correctorder(categoryData);
        return categoryData;
    }

    public void Correctorder(List<String> keysList)
    {
        List<String> orderedMonths = Arrays.asList("一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月");
        // Each name ranks by its position in orderedMonths; names not in the list rank
        // Integer.MAX_VALUE, and the stable sort keeps them last in their original order. Example:
        // [十二月, 二月] becomes [二月, 十二月].
        keysList.sort(Comparator.comparingInt(month -> orderedMonths.indexOf(month) == -1 ? Integer.MAX_VALUE : orderedMonths.indexOf(month)));
    }



    /**
     * 创建类目轴
     *
     * @param pointLineChart
     * @param name
     */
    public static Axis createCategoryAxis(PointLineChart pointLineChart, String name, boolean isx)
    {
        // drawChart calls this with isx true, so the category axis is the x-axis.
        Axis axis = null;
        if (isx)
        {
            axis = pointLineChart.createXAxis(name, AxisType.category);
        }
        else
        {
            axis = pointLineChart.createYAxis(name, AxisType.category);
        }
        // 设置刻度样式
        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("interval", 0);
        axisTick.put("show", true);
        axisTick.put("grid", Position.left);
        axis.setPropValue("axisTick", axisTick);
        return axis;
    }
    /**
     * 创建一条线
     *
     * @param chart
     * @param name
     */
    public static void createLineSeries(PointLineChart chart, String name, Collection<BigDecimal> collection,String color)
    {
        LineSeries expireSeries = chart.createSeries(name);
        Label label = new Label();
        label.setShow(false);
        label.setColor("#000000");
        expireSeries.setLabel(label);
        expireSeries.setItemColor(color);
        expireSeries.setAnimationDuration(2000);// 动画效果
        // setData takes numbers, so the BigDecimal list is turned into a Number array with the
        // values unchanged.
        expireSeries.setData(collection.toArray(new Number[0]));
    }

    /**
     * 获取事件名称
     *
     * @param data
     * @return
     */
    public static List<String> getTitles(Map<String,Map<String,BigDecimal>> data)
    {
        // Gathers every distinct status key across all months in first-seen order; getData only
        // produces 已完成 and 未完成, so at most two series. The inner maps are HashMaps, so the order
        // of two statuses within one month is not insertion order.
        ArrayList<String> titles = new ArrayList<String>();
        Collection<Map<String, BigDecimal>> values = data.values();
        for (Map<String, BigDecimal> map : values)
        {
            Set<String> keySet = map.keySet();
            for (String string : keySet)
            {
                if (!titles.contains(string))
                {
                    titles.add(string);
                }
            }
        }
        return titles;
    }

    public Map<String,Map<String,BigDecimal>> getData(IFormView view, IDataModel model)
    {
        //获取本年第一天
        Date yearFirst = DateUtil.getCurrYearFirst();
        //获取本年最后一天
        Date yearLast = DateUtil.getCurrYearLast();
        //yem_date 加上筛选
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("yem_date", ">=", yearFirst));
        qFilters.add(new QFilter("yem_date", "<=", yearLast));
        //采购需求
        qFilters.add(new QFilter("yem_needtype", "=", "B"));
        //月份名称
        String[] monthNames = {"一月", "二月", "三月", "四月", "五月", "六月", "七月",
                "八月", "九月", "十月", "十一月", "十二月"};
//        获取单据
        String selectFields = DynamicObjectUtil.getSelectfields("yem_ca_homedate",false);
        // Rows come back ordered by yem_date, which gives the LinkedHashMap below its calendar
        // order of months.
        DynamicObject[] ca_homedate = BusinessDataServiceHelper.load("yem_ca_homedate",
                selectFields, qFilters.toArray(new QFilter[0])
                ,"yem_date");
        // 按日期顺序保存月份，使系列数据与x轴月份顺序一致
        Map<String, Map<String, BigDecimal>> datas = new LinkedHashMap<>();
        for (DynamicObject homedate:ca_homedate)
        {
            //获取当前天
            Date yem_date = homedate.getDate("yem_date");
            //获取当前月份
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(yem_date);
            // Calendar.MONTH runs 0 to 11, matching the indexes of monthNames; the month is taken
            // in Calendar.getInstance()'s default time zone.
            int month = calendar.get(Calendar.MONTH);
            String monthName = monthNames[month];
            //获取是否执行状态
            String type = homedate.getBoolean("yem_isfinish") ? "已完成" : "未完成";
            //获取数量
            BigDecimal yem_qty = homedate.getBigDecimal("yem_qty");
            //获取map格式内容
            Map<String, BigDecimal> diggingsMap = datas.computeIfAbsent(monthName, k -> new HashMap<>());
            // Sums per month and status; rows in 六月 with yem_isfinish true and quantities 2 and 5
            // give 六月:{已完成:7}.
            diggingsMap.put(type, diggingsMap.getOrDefault(type, BigDecimal.ZERO).add(yem_qty));
        }
        // Only months that have at least one row appear in the result.
        return datas;
    }
}
