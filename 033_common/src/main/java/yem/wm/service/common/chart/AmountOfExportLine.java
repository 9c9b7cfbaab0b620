/*
 * Draws a line chart of monthly export totals, in units of ten thousand, from declarations of bill
 * type 出口报关单 with status 结关. After new data is created, the current year is charted. The query
 * button redraws the chart for the year typed in yem_textfield. The add button charts the shown
 * year and the typed year side by side. Only year and the legend names are kept in the page cache,
 * so each click first restores them, while datas is rebuilt when it is missing.
 */
package yem.wm.service.common.chart;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class AmountOfExportLine extends AbstractFormPlugin {

    /**
     * Month labels for the x axis; singleDrawChar reads their digits back to form the "1".."12"
     * keys that dateMakes produces.
     */
    private static final String[] xStr = new String[]{"01月","02月","03月","04月","05月","06月","07月","08月","09月","10月","11月","12月"};

    /**
     * These fields belong to one view; the year and legend names are also kept in the page cache
     * between requests.
     */
    private Map<String,BigDecimal> datas = null;

    private Map<Integer,Map> map = null;

    /**
     * Years, without the 年 suffix, that have had a series drawn. It is a set, so redrawing a year
     * adds no duplicate, and it is stored in the cache as one comma-joined string.
     */
    private Set<String> legendName = new HashSet<>();

    /**
     * Year of the single-year chart; it stays 0 until afterCreateNewData runs or restoreState
     * reads it from the cache.
     */
    private int year;

    /**
     * Reloads state saved by earlier requests. An empty legend string is skipped because splitting
     * it would add a blank year.
     */
    private void restoreState() {
        String cachedYear = this.getPageCache().get("year");
        if (cachedYear != null) {
            year = Integer.parseInt(cachedYear);
        }
        String cachedLegend = this.getPageCache().get("legendName");
        if (cachedLegend != null && !cachedLegend.isEmpty()) {
            legendName.addAll(Arrays.asList(cachedLegend.split(",")));
        }
    }


    @Override
    public void registerListener(EventObject e) {
        // Both buttons route to click; the null checks let the form lack either control.
        Button button = this.getControl("yem_buttonap1");
        Button addButton = this.getControl("yem_addbu");
        if (button != null) {
            button.addClickListener(this);
        }
        if (addButton != null){
            addButton.addClickListener(this);
        }
    }

    public void click(EventObject evt) {
        // Must run first, because year and legendName drive the checks and legend handling below.
        restoreState();
        Control control = (Control)evt.getSource();
        Control chartControl = getControl("yem_pointlinechartap");
        PointLineChart lineChart = null;
        if(chartControl instanceof PointLineChart){
            lineChart = (PointLineChart) chartControl;
        }
        if("yem_buttonap1".equals(control.getKey())){
            String tempYear = (String) this.getModel().getValue("yem_textfield");
            if (tempYear.isEmpty()){
                this.getView().showMessage("年份不能为空");
                return;
            }
            // Typing the year already shown does nothing, so the chart is not reloaded for no
            // change.
            if (year == Integer.valueOf(tempYear)){
                this.getView().showMessage("当前年份已默认查询，无需再次查询");
                return;
            }
            // Hides every previously drawn year in the legend and shows only the typed one, e.g.
            // legendName {2023, 2024} and input "2024" give {"2023年": false, "2024年": true}.
            Map<String, Object> map  = new HashMap<>();
            for (String name : legendName) {
                map.put(name+"年",false);
                if (tempYear.equals(name)){
                    map.put(name+"年",true);
                }
            }
            lineChart.setLegendPropValue("selected",map);
            // The cached year and datas are updated before drawChart, because the single-year
            // drawChart reads the datas field, not its argument.
            year = Integer.valueOf(tempYear);
            this.getPageCache().put("year", String.valueOf(year));
            datas = dateMakes(year);
            drawChart(lineChart, year);
        }else if ("yem_addbu".equals(control.getKey())){
            String tempYear = (String) this.getModel().getValue("yem_textfield");
            if (tempYear.isEmpty()){
                this.getView().showMessage("年份不能为空");
                return;
            }
            if (year == Integer.valueOf(tempYear)){
                this.getView().showMessage("当前年份已默认查询，无需新增查询");
                return;
            }
            // Insertion order puts the shown year first, so it gets the first color and the added
            // year the second; the check above keeps the two keys distinct.
            Map<Integer, Map> map = new LinkedHashMap<>();
            // datas is not stored in the page cache, so after restoreState it can be null and is
            // recomputed for the shown year.
            map.put(year,datas != null ? datas : dateMakes(year));
            int addYear = Integer.valueOf(tempYear);
            Map<String, BigDecimal> addDatas = dateMakes(addYear);
            map.put(addYear,addDatas);

            // Only the added year is marked selected here; other legend entries keep their state.
            Map<String, Object> temp = new HashMap<>();
            temp.put(tempYear+"年",true);
            lineChart.setLegendPropValue("selected",temp);

            drawChart(lineChart, map);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Control control = getControl("yem_pointlinechartap");
        PointLineChart lineChart = null;
        if(control instanceof PointLineChart){
            lineChart = (PointLineChart) control;
        }
        // 默认获取当前年份
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // The default is the current calendar year on the server clock.
        year = calendar.get(Calendar.YEAR);
        this.getPageCache().put("year", String.valueOf(year));
        datas = dateMakes(year);
        drawChart(lineChart,year);
    }

    /**
     * @Description 单年出口金额折线图
     * @param lineChart
     * @param year
     * @return void
     */
    public void drawChart(PointLineChart lineChart,int year){
        Axis x = lineChart.createXAxis("月份", AxisType.category);
        x.setPropValue("nameLocation","end");
        Map<String,Object> nameTextStyle = new HashMap<>();
        nameTextStyle.put("color","black");
        Map<String,Object> axisLine = new HashMap<>();
        String[] symbolArr = new String[]{"none","arrow"};
        axisLine.put("symbol",symbolArr);
        x.setPropValue("axisLine",axisLine);
        x.setCategorys(xStr);
        x.setPropValue("nameTextStyle",nameTextStyle);
        lineChart.createYAxis("金额(万元)",AxisType.value);
        // Plots the datas field, so callers must fill it for this year before calling.
        singleDrawChar(lineChart,datas,year,"#6890FB");
        lineChart.setShowTooltip(true);
        lineChart.setShowLegend(true);
        Map<String,Object> grid = new HashMap<>();
        grid.put("right","50");
        grid.put("left","10");
        grid.put("containLabel",true);
        lineChart.addProperty("grid",grid);
        // Sends the axes, series and grid settings built above to the client.
        lineChart.refresh();
    }

    /**
     * @Description 多年出口金额折线图
     * @param lineChart
     * @param years           
     * @return void
     */
    public void drawChart(PointLineChart lineChart,Map<Integer,Map> years){
        Axis x = lineChart.createXAxis("月份", AxisType.category);
        x.setPropValue("nameLocation","end");
        Map<String,Object> nameTextStyle = new HashMap<>();
        nameTextStyle.put("color","black");
        Map<String,Object> axisLine = new HashMap<>();
        String[] symbolArr = new String[]{"none","arrow"};
        axisLine.put("symbol",symbolArr);
        x.setPropValue("axisLine",axisLine);
        x.setCategorys(xStr);
        x.setPropValue("nameTextStyle",nameTextStyle);
        lineChart.createYAxis(" 金额合计/万元",AxisType.value);

        lineChart.setShowTooltip(true);
        lineChart.setShowLegend(true);
        Map<String,Object> grid = new HashMap<>();
        grid.put("right","50");
        grid.put("left","10");
        grid.put("containLabel",true);
        lineChart.addProperty("grid",grid);
        String[] colors = new String[]{"#6890FB","#A3FEB5"};
        int i = 0;
        // Colors are taken in key order, so the map must hold no more than two years, one per
        // entry in colors.
        for (Integer integer : years.keySet()) {
            int temp = (int) integer;
            singleDrawChar(lineChart,years.get(temp),temp,colors[i++]);
        }
        lineChart.refresh();
    }

    /**
     * @Description 生成时间区间 =》 金额的排序map
     * @param years
     * @return java.util.LinkedHashMap<java.lang.String,java.math.BigDecimal>
     */
    public Map<String, BigDecimal> dateMakes(int years){
        // Returns one entry per month keyed "1".."12" with no zero padding, in month order thanks
        // to LinkedHashMap.
        Map<String,BigDecimal> datas = new LinkedHashMap<>();
        int[] months = new int[]{0,1,2,3,4,5,6,7,8,9,10,11};
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        for (int month : months) {
            // 设置开始时间
            startCal.set(years, month, 1, 0, 0, 0);
            startCal.set(Calendar.MILLISECOND, 0);
            // 设置结束时间，下月1号
            endCal.set(Calendar.YEAR, years);
            endCal.set(Calendar.MONTH, month + 1);
            // 得到的是下月初，实际结果需要减去1天
            endCal.set(Calendar.DATE, 0);
            endCal.set(Calendar.HOUR_OF_DAY, 23);
            endCal.set(Calendar.MINUTE, 59);
            endCal.set(Calendar.SECOND, 59);
            List<QFilter> cifList = new ArrayList<>();
            cifList.add(QFilter.of("yem_billtypefield.name = ?","出口报关单"));
            cifList.add(QFilter.of("yem_cusdecstatusname = ?","结关"));
            cifList.add(new QFilter("yem_fiedatets", ">=", startCal.getTime()));
            cifList.add(new QFilter("yem_fiedatets", "<=", endCal.getTime()));
            // Loads only yem_sumlocdecltotal for closed export declarations whose yem_fiedatets
            // falls inside the month window.
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("yem_ca_cusdec", "yem_sumlocdecltotal", cifList.toArray(new QFilter[0]));
            // A month with no declarations stays at zero, so every key is present for
            // singleDrawChar.
            BigDecimal sum = BigDecimal.ZERO;
            for (Object temp : map.keySet()) {
                DynamicObject dy = map.get(temp);
                BigDecimal amount = dy.getBigDecimal("yem_sumlocdecltotal");
                sum = sum.add(amount);
            }
            datas.put((month+1)+"",sum);
        }
        return datas;
    }

    // 根据x轴的时间段来生成y轴的数据，
    public void singleDrawChar(PointLineChart lineChart,Map<String,BigDecimal> map,int year,String color){
        Number[] values = new Number[AmountOfExportLine.xStr.length];
        for (int i = 0; i < AmountOfExportLine.xStr.length; i++) {
            // Labels "01月".."09月" give their second character ("1".."9"); "10月".."12月" give their
            // first two. Each total is divided by 10000 and rounded to 2 places HALF_UP, e.g.
            // 123456.78 becomes 12.35.
            if (i < 9){
                values[i] = map.get(String.valueOf(AmountOfExportLine.xStr[i].charAt(1))).divide(new BigDecimal(10000),2, RoundingMode.HALF_UP);
            }else{
                values[i] = map.get(AmountOfExportLine.xStr[i].substring(0,2)).divide(new BigDecimal(10000),2,RoundingMode.HALF_UP);
            }
        }
        // The series name year+"年" is the key that the legend "selected" maps in click refer to.
        LineSeries series = lineChart.createLineSeries(year+"年");
        legendName.add(year+"");
        // The whole set is written back on every draw, so the cache always holds every year drawn
        // so far.
        this.getPageCache().put("legendName", String.join(",", legendName));
        series.setData(values);
        // The same color is used for the line and its point markers so each year reads as one
        // series.
        Map<String,Object> lineStyle = new HashMap<>();
        lineStyle.put("color",color);
        Map<String,Object> itemStyle = new HashMap<>();
        itemStyle.put("color",color);

        series.setPropValue("lineStyle",lineStyle);
        series.setPropValue("itemStyle",itemStyle);
    }
}
