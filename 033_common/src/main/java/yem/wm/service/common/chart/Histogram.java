/*
 * Draws a monthly or daily count of declaration records in a single histogram control, switched by
 * two tab pages. Every instance loads the filing date of all declaration records once, at
 * construction, into the field dy, and both drawing methods count from that collection without
 * querying again. drawChart buckets the last 30 days by local date; drawChartByMonth buckets the
 * last 12 calendar months by a year-month string. Both first call setHistogram, which clears the
 * chart, so each draw replaces the previous series. Tab clicks and tab selection choose which
 * drawing method runs, and afterCreateNewData draws the monthly view when the form opens.
 */
package yem.wm.service.common.chart;

import com.alibaba.druid.util.StringUtils;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 月度报关量表
 */
public class Histogram extends AbstractFormPlugin implements TabSelectListener {
    /**
     * These static dates are fixed when the class loads and are not recomputed per call, unlike
     * the local today variables in the drawing methods.
     */
    private static LocalDate today = LocalDate.now();
    private static LocalDate MonthAgo = today.minusDays(30);
    // 标签页的key
    private static final String SELECTBYDAY = "yem_tabpageap";
    private static final String SELECTBYMONTH = "yem_tabpageap1";
    private Map<Date, Integer> dataCountMap = new HashMap<>();
    private Map<String, Integer> monthCountMap = new HashMap<>();
    /**
     * The query has no filter, so all declaration records are loaded for every new plugin
     * instance.
     */
    private DynamicObjectCollection dy = QueryServiceHelper.query("yem_ca_cusdec", "yem_fiedatets", null);

    @Override
    public void registerListener(EventObject e) {
        // Both tab pages get click listeners and the tab container gets a select listener, so
        // click and tabSelected can each react to tab changes.
        TabPage searchByDate = this.getView().getControl(SELECTBYDAY);
        TabPage searchByMonth = this.getView().getControl(SELECTBYMONTH);
        Tab search = this.getView().getControl("yem_tabap");
        searchByDate.addClickListener(this);
        searchByMonth.addClickListener(this);
        search.addTabSelectListener(this);
    }

    @Override
    public void click(EventObject evt)  {
        HistogramChart barchart = this.getControl("yem_histogramchartap");
        // The event source is cast to TabPage, so this handler expects clicks only from the two
        // registered tab pages.
        if (StringUtils.equals(SELECTBYDAY, ((TabPage) evt.getSource()).getKey())){
            this.afterCreateNewData(evt);
        } else if (StringUtils.equals(SELECTBYMONTH, ((TabPage) evt.getSource()).getKey())){
            drawChartByMonth(barchart);
        }
        barchart.refresh();
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        HistogramChart barchart = this.getControl("yem_histogramchartap");
        String subTabKey = tabSelectEvent.getTabKey();
        if (StringUtils.equals(SELECTBYDAY, subTabKey)) {
            drawChartByMonth(barchart);
        } else if (StringUtils.equals(SELECTBYMONTH, subTabKey)) {
            drawChart(barchart);
        }
        barchart.refresh();
    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        HistogramChart barchart = this.getControl("yem_histogramchartap");
        drawChartByMonth(barchart);

    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 最近一个月的柱状图
     */
    public void drawChart(HistogramChart barchart) {
        // Clearing the chart first and resetting the day map means no counts carry over from an
        // earlier draw on the same instance.
        setHistogram(barchart);
        dataCountMap.clear();
        barchart.setShowTooltip(true);
        barchart.setLegendVertical(true);
        Axis x = barchart.createXAxis("日期", AxisType.category);
        Axis y = barchart.createYAxis("数量", AxisType.value);
        String[] date = new String[30];
        //获取当前日期
        LocalDate today = LocalDate.now();
        // Labels run from today backwards: index 0 is today and index 29 is 29 days ago.
        for (int i = 0; i < 30; i++) {
            LocalDate localdate = today.minusDays(i);
            String formattedDate = localdate.format(DateTimeFormatter.ofPattern("M月d日"));
            date[i] = formattedDate;
        }
        BarSeries barSeries = barchart.createBarSeries("报关数量");
        for (DynamicObject temp : dy) {
            Date d = temp.getDate("yem_fiedatets");
            // Lower bound uses the class-load window; dates up to the end of today pass.
            if (d != null && d.compareTo(Date.from(MonthAgo.atStartOfDay(ZoneId.systemDefault()).toInstant())) >= 0 &&
                    d.compareTo(Date.from(today.plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant())) < 0) {
                // Each record counts on its local day, keyed by that day's midnight.
                LocalDate day = d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                Date dayKey = Timestamp.valueOf(day.atStartOfDay());
                dataCountMap.put(dayKey, dataCountMap.getOrDefault(dayKey, 0) + 1);
            }
        }
        // The date list uses the same order as the labels, so each value lines up with its label.
        LocalDate[] dates = new LocalDate[30];
        for (int i = 0; i < 30; i++) {
            dates[i] = today.minusDays(i);
        }
        Number[] values = new Number[30];
        for (int i = 0; i < 30; i++) {
            // Lookup uses the Timestamp at local midnight, matching the per-day keys above.
            Integer value = dataCountMap.get(Timestamp.valueOf(dates[i].atStartOfDay()));
            // Days with no records get a count of 0 instead of a missing bar.
            values[i] = value != null ? value.intValue() : 0;
        }


        x.setPropValue("data", date);
        barSeries.setData(values);
        barSeries.setColor("#6890FB");
        barSeries.setBarWidth("50%");
        barchart.refresh();
    }


    /**
     * 近一年的柱状图
     */
    public void drawChartByMonth(HistogramChart barchart) {
        setHistogram(barchart);
        monthCountMap.clear();
        Axis x = barchart.createXAxis("日期", AxisType.category);
        Axis y = barchart.createYAxis("数量", AxisType.value);
        String[] dates = new String[12];
        List<String> months = new ArrayList<String>(Arrays.asList(
                "一月", "二月", "三月", "四月", "五月", "六月", "七月", "八月", "九月", "十月", "十一月", "十二月"
        ));
        LocalDate today = LocalDate.now();
        // These month names are overwritten by the year-month keys in the next loop, so they never
        // reach the axis.
        for(int i = 0; i < 12; i++) {
            dates[i] = months.get(i);
        }
        // 遍历最近十二个月份
        int currentYear = today.getYear();
        int currentMonth = today.getMonthValue();
        List<String> displayedMonths = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            int year = currentYear;
            int month = currentMonth - i;
            // Month numbers below 1 wrap into the previous year: in March 2024, step 3 gives month
            // 0, which becomes December 2023.
            if (month <= 0) {
                month += 12;
                year--;
            }
            String key = year + "年" + month + "月";
            displayedMonths.add(months.get(month - 1));
            dates[i] = key;
        }
        BarSeries barSeries = barchart.createBarSeries("报关数量");
        for (DynamicObject temp : dy) {
            Date d = temp.getDate("yem_fiedatets");
            // 统计每个月的报关单数量
            if (d != null) {
                LocalDate localDate = d.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
                String formattedDate = localDate.format(DateTimeFormatter.ofPattern("yyyy年M月"));
                // A record counts only if its local year-month string equals one of the twelve
                // keys, so older or future dates are skipped.
                for (String date : dates) {
                    if (formattedDate.equals(date)) {
                        monthCountMap.merge(date, 1, Integer::sum);
                        break;
                    }
                }
            }
        }

        // 填充没有报关单数量的月份数量为 0
        for (String date : dates) {
            if (!monthCountMap.containsKey(date)) {
                monthCountMap.put(date, 0);
            }
        }

        Number[] values = new Number[12];
        for (int i = 0; i < values.length; i++) {
            // today.minusMonths(i) yields the same year-month string as the key built at index i,
            // so values and axis labels stay aligned.
            LocalDate date = today.minusMonths(i);
            String formattedDate = date.format(DateTimeFormatter.ofPattern("yyyy年M月"));
            if (monthCountMap.containsKey(formattedDate)) {
                values[i] = monthCountMap.get(formattedDate);
            }
        }

        dates = Arrays.stream(dates).filter(monthCountMap::containsKey).toArray(String[]::new);

        x.setPropValue("data", dates);
        barSeries.setData(values);
        barSeries.setColor("#6890FB");
        barSeries.setBarWidth("50%");
        barchart.refresh();
    }


    // 颜色随机生成器
    public static String generateRandomColor() {
        Random random = new Random();
        int red = random.nextInt(256);
        int green = random.nextInt(256);
        int blue = random.nextInt(256);
        return String.format("#%02x%02x%02x", red, green, blue);
    }

    /**
     * Keeps the "M月d日" labels whose day, placed in the current year at local midnight, is a key of
     * the given map; a label that fails to parse is skipped after its stack trace is printed.
     */
    private static String[] filterDates(String[] date, Map<Date, Integer> dataCountMap) {
        SimpleDateFormat inputDateFormat = new SimpleDateFormat("M月d日");
        List<String> filteredDates = new ArrayList<>();
        Calendar currentCalendar = Calendar.getInstance();
        int currentYear = currentCalendar.get(Calendar.YEAR);
        for (String dateString : date) {
            try {
                Date parsedDate = inputDateFormat.parse(dateString);
                Calendar parsedCalendar = Calendar.getInstance();
                parsedCalendar.setTime(parsedDate);
                parsedCalendar.set(Calendar.YEAR, currentYear);
                if (dataCountMap.containsKey(parsedCalendar.getTime())) {
                    filteredDates.add(dateString);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return filteredDates.toArray(new String[0]);
    }

    /**
     * 设置柱装图的标题和图例
     */
    public static void setHistogram(HistogramChart barchart) {
        // Clearing data first is what lets a new series replace the old one when tabs are
        // switched.
        barchart.clearData();
        barchart.setShowTitle(true);
        barchart.setTitlePropValue("text", "报关数量统计");
        barchart.setShowLegend(true);
        barchart.setLegendVertical(true);
        barchart.setLegendPropValue("right", 20);
    }

}
