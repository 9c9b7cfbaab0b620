/*
 * Draws a twelve-month line chart of customs declaration amounts and manages the filter fields
 * that narrow it. When the form is first filled and on each query click, handleQuery calls
 * initChartData, which reads the filter fields from the model, queries yem_ca_cusdec, groups the
 * amounts by month and hands one series per month to GraphUtils. Picking a preset in yem_filter_bd
 * copies its values into the filter fields, and the next query uses them. Reset clears those
 * fields and redraws twelve zero points without querying.
 */
package yem.wm.ca.affairs.card;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.apache.commons.compress.utils.Lists;

import yem.base.common.utils.DateUtil;
import yem.base.common.utils.YEM;
import yem.wm.conmmon.common.GraphUtils;

public class DeclarationAnalysisCardPlugin extends AbstractFormPlugin {

    /**
     * The class name serves as the algorithm key for the DataSet query in initChartData.
     */
    private final String algoKey = this.getClass().getName();

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The chart is queried as soon as the form opens, so it shows data before the user clicks
        // anything.
        handleQuery();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        this.addClickListeners("yem_query", "yem_reset");
    }

    @Override
    public void click(EventObject e) {
        super.click(e);

        Control source = (Control) e.getSource();

        String key = source.getKey();

        switch (key) {
            case "yem_query":
                handleQuery();
                break;
            case "yem_reset":
                handleReset();
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String name = e.getProperty().getName();

        IDataModel model = this.getModel();

        switch (name) {
            case "yem_filter_bd":
                bringFilterData(model);
                break;
        }
    }

    /**
     * @description 查询
     */
    private void handleQuery() {
        // 折线图控件
        PointLineChart chart = this.getControl("yem_declaration_chart");
        LinkedHashMap<String, Map<String, BigDecimal>> data = initChartData();
        // 绘制chart
        GraphUtils.handleDrawChart(chart, data, new LinkedHashMap<>(), "月份", "报关金额（万元）", data.keySet().stream().map(month -> Integer.parseInt(month) + "月份").collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    private LinkedHashMap<String, Map<String, BigDecimal>> initChartData() {
        LinkedHashMap<String, Map<String, BigDecimal>> data = new LinkedHashMap<>();
        IDataModel model = this.getModel();
        // yem_companys holds a company object, and its name is matched against
        // yem_consignorcname. yem_customsbrokers is matched against yem_agentname.
        DynamicObject company = (DynamicObject) model.getValue("yem_companys");
        String compcodes = (String) model.getValue("yem_comphscodes");
        String customsbroker = (String) model.getValue("yem_customsbrokers");
        String cusbrkhscode = (String) model.getValue("yem_cusbrkhscodes");
        Date date = (Date) model.getValue("yem_date");

        List<QFilter> qFilter = new ArrayList<>();
        // Only rows whose local currency is CNY are counted, so every summed amount is in one
        // currency.
        qFilter.add(new QFilter("yem_localcurrency.number", "=", "CNY"));
        if (YEM.isNotEmpty(company)) qFilter.add(new QFilter("yem_consignorcname", "=", company.getString("name")));
        if (YEM.isNotEmpty(compcodes)) qFilter.add(new QFilter("yem_cnsntradecode", "=", compcodes));
        if (YEM.isNotEmpty(customsbroker)) qFilter.add(new QFilter("yem_agentname", "=", customsbroker));
        if (YEM.isNotEmpty(cusbrkhscode)) qFilter.add(new QFilter("yem_agentcode", "=", cusbrkhscode));
        // With no date chosen there is no time filter and all matching rows are summed by month
        // across all years.
        if (YEM.isNotEmpty(date)){
            // The range runs between the two dates DateUtil gives for the chosen date, and both
            // ends are inclusive.
            Date rangeStart = DateUtil.getLastYearEnd(date);
            Date rangeEnd = DateUtil.getYearLast(date);
            qFilter.add(new QFilter("yem_fiedatets", "<=", rangeEnd));
            qFilter.add(new QFilter("yem_fiedatets", ">=", rangeStart));
        }

        List<String> selectFields = Lists.newArrayList();
        selectFields.add("yem_consignorcname");
        selectFields.add("yem_agentname");
        selectFields.add("yem_agentcode");
        selectFields.add("yem_sumlocdecltotal");
        selectFields.add("yem_fiedatets");

        DataSet dataSet = ORM.create().queryDataSet(algoKey, "yem_ca_cusdec", String.join(",", selectFields), qFilter.toArray(new QFilter[0]));
        // TO_CHAR with 'MM' gives a zero-padded month, and dividing by 10000 turns the amounts
        // into the ten-thousand unit used on the axis; for example 1234567 becomes 123.4567.
        dataSet = dataSet.select("TO_CHAR(yem_fiedatets, 'MM') date, yem_sumlocdecltotal / 10000 yem_sumlocdecltotal")
                .groupBy(new String[]{"date"}).sum("yem_sumlocdecltotal").finish();

        DynamicObjectCollection c = ORM.create().toPlainDynamicObjectCollection(dataSet);

        // groupBy leaves at most one row per month, so toMap never meets a duplicate key.
        Map<String, BigDecimal> mouthData = c.stream().collect(Collectors.toMap(k -> k.getString("date"), v -> v.getBigDecimal("yem_sumlocdecltotal")));

        // Every month from "01" to "12" is added in order, even with no rows; a missing month
        // becomes zero, and a sum like 123.4567 is rounded half up to 123.46.
        for (int i = 1; i <= 12; i++) {
            String key = String.format("%02d", i);
            data.put(key, quickMap("金额", mouthData.getOrDefault(key, BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)));
        }
        return data;
    }

    /**
     * Wraps one series name and value as an ordered single-entry map, the per-month shape
     * handleDrawChart is given here.
     */
    private LinkedHashMap<String, BigDecimal> quickMap(String x, BigDecimal y) {
        LinkedHashMap<String, BigDecimal> map = new LinkedHashMap<>();
        map.put(x, y);

        return map;
    }

    /**
     * @description 重置
     */
    private void handleReset() {
        IDataModel model = this.getModel();
        // The preset is cleared first, and the filter fields are then cleared one by one, yem_date
        // included.
        model.setValue("yem_filter_bd", null);
        PointLineChart chart = this.getControl("yem_declaration_chart");

        model.setValue("yem_companys", null);
        model.setValue("yem_comphscodes", null);
        model.setValue("yem_customsbrokers", null);
        model.setValue("yem_cusbrkhscodes", null);
        model.setValue("yem_date", null);

        LinkedHashMap<String, Map<String, BigDecimal>> data = new LinkedHashMap<>();
        // These keys are "1" to "12" with no padding, so each label is the key plus "月份" with no
        // parsing.
        for (int i = 1; i <= 12; i++) {
            String key = String.valueOf(i);
            data.put(key, quickMap("金额", new BigDecimal("0.0")));
        }
        ArrayList<String> xFields = new ArrayList<>(data.keySet());
        xFields.sort(Comparator.comparingInt(Integer::parseInt));
        GraphUtils.handleDrawChart(chart, data, new LinkedHashMap<>(), "月份", "报关金额（万元）", data.keySet().stream().map(month -> month + "月份").collect(Collectors.toCollection(LinkedHashSet::new)));
    }

    /**
     * @param model 当前表单上下文环境
     * @description 带出查询过滤数据
     */
    private void bringFilterData(IDataModel model) {
        DynamicObject filter_bd = (DynamicObject) model.getValue("yem_filter_bd");
        // An empty preset clears the four text and company fields but leaves yem_date as it is.
        if (YEM.isEmpty(filter_bd)) {
            model.setValue("yem_companys", null);
            model.setValue("yem_comphscodes", null);
            model.setValue("yem_customsbrokers", null);
            model.setValue("yem_cusbrkhscodes", null);
            return;
        }

        DynamicObject company = filter_bd.getDynamicObject("yem_compan_bd");
        String compcodes = filter_bd.getString("yem_compcodes");
        String customsbroker = filter_bd.getString("yem_customsbroker");
        String cusbrkhscode = filter_bd.getString("yem_cusbrkhscode");
        Date date = filter_bd.getDate("yem_date");

        // Each value is copied as read from the preset, so an empty preset field also clears the
        // matching filter field.
        model.setValue("yem_companys", company);
        model.setValue("yem_comphscodes", compcodes);
        model.setValue("yem_customsbrokers", customsbroker);
        model.setValue("yem_cusbrkhscodes", cusbrkhscode);
        model.setValue("yem_date", date);
    }
}
