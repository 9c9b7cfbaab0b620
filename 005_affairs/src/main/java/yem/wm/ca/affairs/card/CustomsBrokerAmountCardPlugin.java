/*
 * Builds a point-line chart of customs declaration amounts for each broker agent and calendar
 * month, limited to three agents. When a new form is created, it queries CNY declaration bills and
 * groups them by the two-digit month of the filing date and by agent, with the summed amount
 * converted to ten-thousands. It keeps the three agents that have a positive amount in the most
 * months. The month-to-agent map is then handed to GraphUtils, with each month label suffixed by
 * 月份.
 */
package yem.wm.ca.affairs.card;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.compress.utils.Lists;

import yem.base.common.utils.RptUtil;
import yem.wm.conmmon.common.GraphUtils;

/**
 * @Description: 根据报关行和月份统计(仅统计前三报关行)的金额
 */
public class CustomsBrokerAmountCardPlugin extends AbstractFormPlugin {

    /**
     * Class name, passed to ORM.queryDataSet as the algo key of the query.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Control control = this.getControl("yem_chart");
        // Nothing is drawn when yem_chart is missing or is not a point-line chart.
        if (control instanceof PointLineChart) {
            PointLineChart chart = (PointLineChart) control;
            // 数据
            LinkedHashMap<String, Map<String, BigDecimal>> barData = initBarData();
            // 绘制图表
            GraphUtils.handleDrawChart(chart, barData, barData, "报关行/月份", "报关金额（万元）", barData.keySet().stream().map(month -> month + "月份").collect(Collectors.toCollection(LinkedHashSet::new)));
        }
    }

    /**
     * 初始化报关行
     */
    private LinkedHashMap<String, Map<String, BigDecimal>> initBarData() {

        // 查询字段
        List<String> selectFields = Lists.newArrayList();
        // Agent name, total declared amount in local currency and filing date are the three
        // columns the later select reads.
        selectFields.add("yem_agentname");
        selectFields.add("yem_sumlocdecltotal");
        selectFields.add("yem_fiedatets");

        // 过滤条件
        List<QFilter> qFilter = new ArrayList<>();
        // Only bills whose local currency number is CNY are counted, so all amounts share one
        // currency.
        qFilter.add(new QFilter("yem_localcurrency.number", "=", "CNY"));

        // 报关单
        DataSet dataSet = ORM.create().queryDataSet(algoKey, "yem_ca_cusdec", String.join(",", selectFields), qFilter.toArray(new QFilter[0]));
        // The month is the two-digit MM text of the filing date, so bills from different years in
        // the same month fall into one group. Example: bills of 15000 and 5000 for one agent in
        // March become one row with date 03 and amount 2.
        dataSet = dataSet.select("TO_CHAR(yem_fiedatets, 'MM') date, yem_sumlocdecltotal / 10000 amount, yem_agentname")
                .groupBy(new String[]{"date", "yem_agentname"}).sum("amount").finish();
        // Rows are sorted by ascending amount, and the later per-month collection keeps the first
        // row when an agent key repeats.
        dataSet = dataSet.orderBy(new String[]{"amount"});
        dataSet = RptUtil.zeroNullNums(dataSet);

        // 动态对象列表
        DynamicObjectCollection dataList = ORM.create().toPlainDynamicObjectCollection(dataSet);

        // 查询出现次数最多的前三个报关行名字
        Set<String> topThreeNames = dataList.stream()
                .filter(obj -> obj.getBigDecimal("amount").compareTo(BigDecimal.ZERO) > 0)
                .collect(Collectors.groupingBy(obj -> obj.getString("yem_agentname"), Collectors.counting()))
                .entrySet()
                .stream()
                .sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .limit(3)
                .map(Map.Entry::getKey)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // Only agents in topThreeNames appear. They are ranked by the number of month rows with a
        // positive amount, not by summed amount. Ties in that count have no fixed order, because
        // the counts come from a hash map.
        LinkedHashMap<String, Map<String, BigDecimal>> result = new LinkedHashMap<>();
        // All twelve months get a key, even those with no data, so the chart always has twelve
        // x-axis points. The keys are 1 to 12 without leading zeros.
        for (int month = 1; month <= 12; ++month) {
            int finalMonth = month;
            // Rows are matched by reading the date text as an int, so 03 matches month 3. Amounts
            // are rounded half-up to two decimals, so 1.235 becomes 1.24.
            Map<String, BigDecimal> monthData = dataList.stream()
                    .filter(data -> data.getInt("date") == finalMonth)
                    .filter(data -> topThreeNames.contains(data.getString("yem_agentname")))
                    .collect(Collectors.toMap(d -> d.getString("yem_agentname"),
                            d -> d.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP),
                            (existing, replacement) -> existing));
            result.put(String.valueOf(month), monthData);
        }

        return result;
    }

}
