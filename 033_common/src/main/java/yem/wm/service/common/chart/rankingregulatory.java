package yem.wm.service.common.chart;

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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class rankingregulatory extends AbstractFormPlugin implements RateListener {
    private String[] mapPlaces = new String[]{};
    /**
     * Legend switch shared by afterCreateNewData and drawChart; it stays false until
     * afterCreateNewData copies the form value into it.
     */
    boolean yem_checkboxfield = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.yem_checkboxfield = (Boolean) this.getModel().getValue("yem_checkboxfield");

        PieChart pieChart = getControl("yem_piechartap");
        drawChart(pieChart,"yem_tabpageap");
        pieChart.refresh();

        PieChart pieChartis = getControl("yem_piechartapis");
        drawChart(pieChartis,"yem_tabpageapis");
        pieChartis.refresh();

        PieChart pieChartes = getControl("yem_piechartapes");
        drawChart(pieChartes,"yem_tabpageapes");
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
     * Only the first chart is refreshed, and its series is not rebuilt, so it keeps the data
     * drawChart last set.
     */
    public void update(RateEvent rateEvent) {
        PieChart pieChart = getControl("yem_piechartap");
        pieChart.refresh();
    }
    /**
     * 根据页签绘制监管方式排名饼图（取金额前10）
     *
     * @param pieChart 图表
     * @param button   页签标识
     */
    public void drawChart(PieChart pieChart, String button) {
        Map<String, BigDecimal> amountMap = new HashMap<>();
        DynamicObjectCollection dy = null;
        pieChart.clearData();
        pieChart.setShowTitle(true);
        // The legend is shown, and laid out vertically, only when the form checkbox was ticked.
        pieChart.setShowLegend(yem_checkboxfield);
        pieChart.setLegendVertical(yem_checkboxfield);

        pieChart.setShowTooltip(true);
        pieChart.setDraggable(true);
        pieChart.setName(new LocaleString(""));
        pieChart.setTitlePropValue("x", 10);
        pieChart.setTitlePropValue("y", 0);
        //对图例的位置的右边上边位置进行设置
        pieChart.setLegendPropValue("right", 10);
        pieChart.setLegendPropValue("top", "30");
        pieChart.setLegendPropValue("itemWidth", 10);
        pieChart.setLegendPropValue("itemHeight", 10);

        pieChart.setMargin(Position.top, "20");
        //创建饼图
        PieSeries series = pieChart.createPieSeries("监管方式排名");
        //设置饼图半径
        series.setRadius("60%", "80%");
        //设置饼图中心位置
        series.setCenter("50%", "60%");
        series.setPropValue("height", "90%");
        Label label = new Label();

        label.setShow(true);
        // Each slice label shows the trade mode name and its value, which is the scaled amount set
        // below.
        label.setFormatter("{b}:{c}");
        series.setLabel(label);

        if ("yem_tabpageap".equals(button)) {
            dy = QueryServiceHelper.query("yem_ca_cusdec",
                    "yem_trademodecodebase.name Subleasestrategy ,yem_sumdecltotal,yem_sumlocdecltotal", null, "yem_trademodecodebase");
        }

        if ("yem_tabpageapis".equals(button)) {
            dy = QueryServiceHelper.query("yem_ca_cusdec",
                    "yem_trademodecodebase.name Subleasestrategy ,yem_sumdecltotal,yem_sumlocdecltotal", new QFilter("yem_billtypefield.number", "=", "I").toArray(), "yem_trademodecodebase");
        }

        if ("yem_tabpageapes".equals(button)) {
            dy = QueryServiceHelper.query("yem_ca_cusdec",
                    "yem_trademodecodebase.name Subleasestrategy ,yem_sumdecltotal,yem_sumlocdecltotal", new QFilter("yem_billtypefield.number", "=", "E").toArray(), "yem_trademodecodebase");
        }

        if (dy != null) {
            for (DynamicObject temp : dy) {
                // 监管方式
                String supervisionMode = temp.getString("Subleasestrategy");
                BigDecimal amount = temp.getBigDecimal("yem_sumdecltotal").stripTrailingZeros();

                // 检查Map中是否已经有这个监管方式
                if (amountMap.containsKey(supervisionMode)) {
                    // 获取当前的累加值
                    BigDecimal currentAmount = amountMap.get(supervisionMode);
                    // 将当前金额加到累加值上
                    amountMap.put(supervisionMode, currentAmount.add(amount));
                } else {
                    // 如果没有，则添加新的条目
                    amountMap.put(supervisionMode, amount);
                }
            }
        }

        List<Map.Entry<String, BigDecimal>> entrys = new ArrayList<>(amountMap.entrySet()); // 将Map转换为List
        // The order MyComparator sets decides which entries fall into the first ten slots.
        Collections.sort(entrys, new MyComparator());// 使用自定义的比较器进行排序

        // 只须前10
        ItemValue[] data;
        // The array holds the smaller of the entry count and 10: 3 modes give 3 slots and 25 give
        // 10. With no rows it is empty and the series gets no items.
        if(entrys.size() > 10){
            data = new ItemValue[10];
        }else{
            data = new ItemValue[entrys.size()];
        }

        int i = 0;
        for (Map.Entry<String, BigDecimal> entry : entrys) {

            String randomColor = generateRandomColor(i);
            // Amounts are shown in ten-thousands, rounded half up to two places, so 1234567
            // becomes 123.4567 and then 123.46. The trade mode name is passed as the text to
            // localize.
            ItemValue itemValue = new ItemValue(ResManager.loadKDString(entry.getKey(), "PieChartCardDemoPlugin_2", "bos-portal-plugin"), entry.getValue().divide(BigDecimal.valueOf(10000)).setScale(2, BigDecimal.ROUND_HALF_UP), randomColor);
            data[i] = itemValue;
            // Breaking at index 9 stops after the tenth item, which matches the ten-slot cap on
            // the array.
            if(i == 9){
                break;
            }
            i ++;
        }
        // 设置饼图中的数据
        series.setData(data);

    }

    /**
     * Returns one of six fixed colors picked by i % 6, so slices at index 6 and 7 reuse the colors
     * of index 0 and 1.
     */
    public static String generateRandomColor(int i) {
        Map<String, String> map = new HashMap<String, String>();
        map.put("0", "#6890FB");
        map.put("1", "#A3FEB5");
        map.put("2", "#F4DE6C");
        map.put("3", "#E87278");
        map.put("4", "#87D8F7");
        map.put("5", "#5FBF92");

        return map.get((i % 6) + "");

    }


}
