/*
 * Builds a pie chart of declared customs totals per port from a single query of yem_ca_cusdec
 * rows, taken when the plugin instance is created. Clicking yem_query stores the selected port
 * names in mapPlaces and the chosen date bounds in beginDay and endDay. drawChart then re-sums the
 * cached rows inside those bounds into amountMap and decides which ports become slices. The chart
 * is drawn on new data, on each delivered click and on rate events, so all three paths read the
 * same field state, which must be updated before drawChart runs.
 */
package yem.wm.service.common.chart;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.RateEvent;
import kd.bos.form.control.events.RateListener;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;

public class Query extends AbstractFormPlugin implements RateListener {
    /**
     * Port names from the last query click. Length 0 makes drawChart show the six largest of all
     * ports; more than 10 switches it to a top-six view of the selection.
     */
    private String[] mapPlaces = new String[0];
    private Map<String, Object> mapDate = new HashMap<>();
    /**
     * Loaded once per plugin instance with port name, declared total and date, ordered by
     * yem_sumdecltotal. Every redraw filters this in-memory snapshot, so records saved after the
     * form opened are not included.
     */
    private DynamicObjectCollection dy = QueryServiceHelper.query("yem_ca_cusdec", "yem_ciqentyportcodename,yem_sumdecltotal,yem_fiedatets", null, "yem_sumdecltotal");
    //获取总值
    private BigDecimal totalAmount = BigDecimal.ZERO.setScale(2);
    //每个地点的总值
    private Map<String, BigDecimal> amountMap = new HashMap<>();
    /**
     * The lower bound starts at millisecond zero of the epoch, so every dated record passes it
     * until the user picks a start date.
     */
    private Date beginDay = new Date(0);
    /**
     * Default upper bound, built with the deprecated constructor that takes year minus 1900 and a
     * zero-based month; it holds midnight of that day, and drawChart compares full timestamps
     * against it with <=.
     */
    private Date endDay = new Date(123, 11, 31);
    /**
     * Six slice colours. The top-six branches index them directly by position 0 to 5, while the
     * selected-ports branch wraps around with modulo.
     */
    private String[] colors = {
            "#6890FB",
            "#A3FEB5",
            "#F4DE6C",
            "#E87278",
            "#87D8F7",
            "#5FBF92"
    };


    public void click(EventObject evt) {
        //点击查询按钮时读取所选口岸和日期范围
        if (StringUtils.equals("yem_query", ((Control) evt.getSource()).getKey())) {
            this.getModel().getDataEntity(true);
            DynamicObjectCollection rows = (DynamicObjectCollection) this.getModel().getValue("yem_haiguankouan");
            // A null entry keeps the previous selection, while an empty entry resets mapPlaces to
            // length 0 and so returns the chart to the all-ports view.
            if (rows != null) {
                this.mapPlaces = new String[rows.size()];
                int i = 0;
                for (DynamicObject row : rows) {
                    //获取该列表数据中'基础资料'的信息
                    DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                    // Each row must carry a base-data reference, because its name is read without
                    // a null check.
                    String basedataName = basedataObj.get("name").toString();
                    //记录所选口岸名称
                    this.mapPlaces[i] = basedataName;
                    i++;
                }
            }
            //从日期范围控件中获取过滤条件
            DateRangeEdit headFieldEdit = this.getView().getControl("yem_daterangefield");
            String key_headdatestart = headFieldEdit.getStartDateFieldKey();
            String key_headdateend = headFieldEdit.getEndDateFieldKey();
            Date headdatestart = (Date) this.getModel().getValue(key_headdatestart);
            Date headdateend = (Date) this.getModel().getValue(key_headdateend);

            // A cleared date field leaves the earlier bound in place rather than restoring the
            // default.
            if (headdatestart != null) {
                beginDay = headdatestart;
            }
            if (headdateend != null) {
                endDay = headdateend;
            }

        }
        // This redraw sits outside the key check, so any click delivered to this listener repaints
        // from the current state.
        PieChart pieChart = this.getControl("yem_piechartap");
        drawChart(pieChart);
        // 刷新图表
        pieChart.refresh();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only yem_query is subscribed, which is what routes that button to click().
        this.addClickListeners("yem_query");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The first draw uses the default bounds and an empty selection, so it shows the six
        // largest ports over all cached rows; no refresh is called here.
        PieChart pieChart = this.getControl("yem_piechartap");
        drawChart(pieChart);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
    }

    /**
     * 点击rate事件触发
     *
     * @param evt rate事件
     */
    public void update(RateEvent evt) {
        // Repaints from the stored selection and bounds without re-reading the form.
        PieChart pieChart = this.getControl("yem_piechartap");
        drawChart(pieChart);
        // 刷新图表
        pieChart.refresh();
    }

    /**
     * Rebuilds the series from the cached rows on each call. Clearing amountMap and resetting
     * totalAmount first keeps one call's sums from adding onto the previous call's.
     */
    public void drawChart(PieChart pieChart) {
        pieChart.clearData();
        // 每次绘制前重新汇总
        amountMap.clear();
        totalAmount = BigDecimal.ZERO.setScale(2);
        pieChart.setLegendVertical(true);
        pieChart.setShowTooltip(true);
        pieChart.setLegendPropValue("right", 0);
        pieChart.setLegendPropValue("bottom", 100);
        pieChart.setMargin(Position.top, "20px");
        PieSeries series = pieChart.createPieSeries("报关金额"); // 创建pieseries
        series.setRadius("60%", "80%");
        series.setCenter("50%", "60%");
        series.setPropValue("height", "100%");
        //按口岸汇总日期范围内的报关金额
        for (DynamicObject temp : dy) {
            String haiguankouan = temp.getString("yem_ciqentyportcodename");
            BigDecimal amount = temp.getBigDecimal("yem_sumdecltotal").stripTrailingZeros();
            Date date = temp.getDate("yem_fiedatets");
            //判断当前数据的日期范围是不是传进来的日期范围的，不是不显示，是的话显示
            //前--取等号                 后--取等号
            if (date != null && date.compareTo(beginDay) >= 0 && date.compareTo(endDay) <= 0) {
                // Amounts are summed per port name string; for example, two in-range rows of 5000
                // and 7500 for one port give 12500.
                if (amountMap.containsKey(haiguankouan)) {
                    BigDecimal currentAmount = amountMap.get(haiguankouan);
                    amountMap.put(haiguankouan, currentAmount.add(amount));
                } else {
                    amountMap.put(haiguankouan, amount);
                }
                // The grand total of in-range amounts across all ports, reset to zero at scale 2
                // on every draw.
                totalAmount = totalAmount.add(amount);
            }

        }

        //所选口岸超过10个时只显示金额最大的6个
                if ((mapPlaces.length > 10)) {
                    ItemValue[] data = new ItemValue[6];
                    Map<String, BigDecimal> queryAmountMap = new HashMap<>();
                    // Ports with no in-range rows map to null here. The stream below replaces
                    // those with zero before sorting, so the comparator never sees null.
                    for (int i = 0; i < mapPlaces.length; i++){
                        queryAmountMap.put(mapPlaces[i],amountMap.get(mapPlaces[i]));
                    }
                    List<Map.Entry<String, BigDecimal>> top6Entries = queryAmountMap.entrySet().stream()
                            .map(entry -> {
                                if (entry.getValue() == null) {
                                    // setValue on a HashMap entry writes through to queryAmountMap
                                    // as well as to the stream element.
                                    entry.setValue(BigDecimal.ZERO);
                                }
                                return entry;
                            })
                            .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                            .limit(6)
                            .collect(Collectors.toList());

                    // Loops over the entries found; duplicate names in the selection reduce the
                    // map and could leave fewer than six.
                    for (int i = 0; i < top6Entries.size(); i++) {
                        BigDecimal entryValue = top6Entries.get(i).getValue();
                        //换算为万元
                        BigDecimal scaledValue = entryValue.divide(new BigDecimal(10000), 2, RoundingMode.HALF_UP);
                        String randomColor = colors[i];
                        ItemValue item = new ItemValue(top6Entries.get(i).getKey(), scaledValue.setScale(2, RoundingMode.DOWN), randomColor);
                        data[i] = item;
                    }
                    Label label = new Label();
                    label.setShow(true);
                    label.setFormatter("{b}\n{c}"); // 设置label格式，显示名称和数值
                    series.setLabel(label);
                    series.setData(data);
                } else {
                    if (mapPlaces.length == 0) {

                        //未选口岸时显示全部口岸中金额最大的6个
                        ItemValue[] data = new ItemValue[6];
                        // With no selection, every port found in range is ranked and the six
                        // largest are kept. With fewer than six ports, the trailing array slots
                        // stay null.
                        List<Map.Entry<String, BigDecimal>> top6Entries = amountMap.entrySet().stream()
                                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                                .limit(6)
                                .collect(Collectors.toList());

                        for (int i = 0; i < top6Entries.size(); i++) {
                            BigDecimal entryValue = top6Entries.get(i).getValue();
                            //换算为万元
                            BigDecimal scaledValue = entryValue.divide(new BigDecimal(10000), 2, RoundingMode.HALF_UP);
                            String randomColor = colors[i];
                            ItemValue item = new ItemValue(top6Entries.get(i).getKey(), scaledValue.setScale(2, RoundingMode.DOWN), randomColor);
                            data[i] = item;
                        }
                        // Every slot is null only when no row fell inside the date range. In that
                        // case the series gets neither data nor a label.
                        boolean isEmpty = true;

                        for (int i=0; i< data.length; i++){
                            if (data[i] != null){
                                isEmpty = false;
                                break;
                            }
                        }
                        if (!isEmpty){
                            Label label = new Label();
                            label.setShow(true);
                            label.setFormatter("{b}\n{c}"); // 设置label格式，显示名称和数值
                            series.setLabel(label);
                            series.setData(data);
                        }
                    } else {
                        //显示所选口岸，无数据的口岸按0计
                        ItemValue[] data = new ItemValue[mapPlaces.length];
                        Map<String, BigDecimal> queryAmountMap = new HashMap<>();
                        for (int i = 0; i < mapPlaces.length; i++) {
                            if (!amountMap.containsKey(mapPlaces[i])) {
                                queryAmountMap.put(mapPlaces[i], BigDecimal.ZERO);
                            } else {
                                queryAmountMap.put(mapPlaces[i], amountMap.get(mapPlaces[i]));
                            }
                        }
                        List<Map.Entry<String, BigDecimal>> top6Entries = queryAmountMap.entrySet().stream()
                                .sorted(Map.Entry.comparingByValue(Comparator.reverseOrder()))
                                .limit(mapPlaces.length)
                                .collect(Collectors.toList());

                        for (int i = 0; i < top6Entries.size(); i++) {
                            BigDecimal entryValue = top6Entries.get(i).getValue();
                            //换算为万元
                            BigDecimal scaledValue = entryValue.divide(new BigDecimal(10000), 2, RoundingMode.HALF_UP);
                            // Colours cycle because up to ten slices share six colours: the eighth
                            // slice, i = 7, takes colors[1].
                            String randomColor = colors[i % colors.length];
                            ItemValue item = new ItemValue(top6Entries.get(i).getKey(), scaledValue.setScale(2, RoundingMode.DOWN), randomColor);
                            data[i] = item;
                        }
                        Label label = new Label();
                        label.setShow(true);
                        label.setFormatter("{b}\n{c}"); // 设置label格式，显示名称和数值
                        series.setLabel(label);
                        series.setData(data);
                    }
                }

    }
}
