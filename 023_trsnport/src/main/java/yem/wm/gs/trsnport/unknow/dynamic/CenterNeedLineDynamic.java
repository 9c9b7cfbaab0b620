/*
 * Builds a monthly line chart of this year's yem_ca_homedate quantities with need type A, split
 * into finished and unfinished totals, and draws it into the yem_needline chart control after the
 * form binds its data. afterBindData calls getData, which returns month name → (status → summed
 * quantity), and then drawChart. drawChart clears the chart, adds a category x-axis from the month
 * keys put into calendar order, adds a value y-axis, and adds one line series per status name
 * found in the data. Each series has one value per month in the map's own iteration order, so
 * points match the x-axis labels only while the map's months are already in calendar order.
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

public class CenterNeedLineDynamic extends AbstractFormPlugin
{
    /**
     * Queries and redraws on every bind; nothing is kept between calls.
     */
    @Override
    public void afterBindData(EventObject e)
    {
        // 获取数据

        Map<String,Map<String,BigDecimal>> data = getData(this.getView(),this.getModel());

        drawChart(data);
    }

    public void drawChart(Map<String,Map<String,BigDecimal>> data)
    {
        // The control key is fixed, so this overload needs a point-line chart named yem_needline
        // on the form.
        PointLineChart chart = this.getControl("yem_needline");
        drawChart(chart, data, "", "");
    }

    /**
     * Clearing first keeps a redraw from adding to the series of an earlier draw; refresh is
     * called last so every axis, series and legend setting made above is applied together.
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
            // Only the exact text 未完成 gets amber; any other status name, which from getData can
            // only be 已完成, is drawn green.
            String color = "未完成".equals(titles.get(i)) ? "#FFC107" : "#1BC85E";
            // Each title gets its own value list built from the whole data map, so a month without
            // that status plots as zero instead of being skipped.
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
        // isx picks the axis that gets the value scale; drawChart passes false, so quantities run
        // up the y-axis.
        Axis axis = null;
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
        // The tooltip switch above applies to the whole chart, not this axis, so callers get it as
        // a side effect.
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
        // Gives one value per month for the given status, walking data.values() in map order and
        // putting zero where the status is missing. Example: {一月:{未完成:5}, 二月:{已完成:3, 未完成:2}} gives
        // 未完成 → [5, 2] and 已完成 → [0, 3]. The list length always equals the number of months, so it
        // matches the category count.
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
        // Sorts a copy of the keys; only the axis labels are reordered, the data map keeps its own
        // order.
        List<String> categoryData = new ArrayList<>(data.keySet());
        Correctorder(categoryData);
        return categoryData;
    }

    public void Correctorder(List<String> keysList)
    {
        List<String> orderedMonths = Arrays.asList("一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月");
        // Months rank by their index in orderedMonths; an unknown name ranks Integer.MAX_VALUE,
        // and since List.sort is stable, unknown names stay at the end in their original order.
        // Example: [三月, 其他, 一月] becomes [一月, 三月, 其他].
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
        // isx works as in createValueAxis; drawChart passes true, so the months run along the
        // x-axis.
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
        // The values go in as a Number array because setData takes numbers; the BigDecimal objects
        // are passed as they are, without rounding.
        LineSeries expireSeries = chart.createSeries(name);
        // 数据标签不显示
        Label label = new Label();
        label.setShow(false);
        label.setColor("#000000");
        expireSeries.setLabel(label);
        expireSeries.setItemColor(color);
        expireSeries.setAnimationDuration(2000);// 动画效果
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
        // Collects each distinct status key across all months in first-seen order, so getData's
        // output yields at most two series. Inner maps are HashMaps, so when one month holds both
        // statuses their relative order is the HashMap's, not insertion order.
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
        // Both bounds are inclusive, covering the current year from DateUtil's first day to its
        // last.
        qFilters.add(new QFilter("yem_date", ">=", yearFirst));
        qFilters.add(new QFilter("yem_date", "<=", yearLast));
        qFilters.add(new QFilter("yem_needtype", "=", "A"));
        String[] monthNames = {"一月", "二月", "三月", "四月", "五月", "六月", "七月",
                "八月", "九月", "十月", "十一月", "十二月"};
//        获取单据
        String selectFields = DynamicObjectUtil.getSelectfields("yem_ca_homedate",false);
        // The last argument orders the loaded rows by yem_date, which is what feeds the
        // LinkedHashMap below with months in calendar order.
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
            // Calendar.MONTH is zero-based, so a January date gives 0 and picks monthNames[0], 一月;
            // the month is read in the default time zone of Calendar.getInstance().
            int month = calendar.get(Calendar.MONTH);
            String monthName = monthNames[month];
            //获取是否执行状态
            String type = homedate.getBoolean("yem_isfinish") ? "已完成" : "未完成";
            //获取数量
            BigDecimal yem_qty = homedate.getBigDecimal("yem_qty");
            //获取map格式内容
            Map<String, BigDecimal> diggingsMap = datas.computeIfAbsent(monthName, k -> new HashMap<>());
            // Quantities are added per month and status. For example, two rows in 三月 with
            // yem_isfinish false and quantities 4 and 6 give 三月:{未完成:10}.
            diggingsMap.put(type, diggingsMap.getOrDefault(type, BigDecimal.ZERO).add(yem_qty));
        }
        // Months with no matching row are absent, so the chart shows only months that have data,
        // not all twelve.
        return datas;
    }
}
