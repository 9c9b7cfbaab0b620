/*
 * Drives a customs dashboard form with import and export totals, two agent pie charts, two detail
 * grids and a product line chart. On new data, handleQuery loads import bills (type I) and export
 * bills (type E). Two helpers sum their amounts, fill the per-agent maps and add grid rows with
 * tax or declaration details, running one extra query per bill. The totals go to labels, pieChar
 * turns the agent maps into pie charts, and initChartData builds the current month's product
 * amounts for the line chart. Clicking a pie slice reloads that agent's bills and fills detail
 * labels, and changing yem_datefield redraws the line chart for the chosen month.
 */
package yem.wm.ca.affairs.card;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ChartClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;

import yem.base.common.utils.BigDecimalUtils;
import yem.wm.conmmon.common.GraphUtils;

/**
 * 通关事务仪表盘
 */
public class DashCustomsCardPlugin extends AbstractFormPlugin {


    /**
     * Registers this plugin as click listener on both pie charts, so slice clicks reach click
     * below.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        PieChart yem_piechartap = this.getControl("yem_piechartap");
        yem_piechartap.addClickListener(this);
        PieChart yem_piechartap1 = this.getControl("yem_piechartap1");
        yem_piechartap1.addClickListener(this);
    }

    /**
     * Fills all labels, grids and charts once, when the form's data is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化数据
        handleQuery();
    }


    /**
     * Handles clicks from the two pie charts and uses the slice name as the agent name in the
     * queries. A click whose source key is neither chart changes no labels.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        ChartClickEvent chartClickEvent = (ChartClickEvent) evt;
        String key = ((Control) evt.getSource()).getKey();
        String name = chartClickEvent.getName();
        //根据报关行名称查询多所有和对应报关行的税费和报关
        if ("yem_piechartap".equals(key)) {
            // Loads the clicked agent's import bills (type I). Their bill numbers link to tax
            // payment records through yem_entryid.
            DynamicObject[] load = BusinessDataServiceHelper.load("yem_ca_cusdec",
                    "id,billno,yem_sumlocdecltotal,yem_billtypefield,yem_agentname",
                    new QFilter[]{
                            new QFilter("yem_agentname", "=", name),
                            new QFilter("yem_billtypefield.number", "=", "I")
                    });

            List<String> list = new ArrayList<>();
            BigDecimal yemSumlocdecltotal = BigDecimal.ZERO;
            for (DynamicObject dynamicObject : load) {
                String billno = (String) dynamicObject.get("billno");
                yemSumlocdecltotal = yemSumlocdecltotal.add(dynamicObject.getBigDecimal("yem_sumlocdecltotal"));
                list.add(billno);
            }

            // Loads tax payments whose yem_entryid equals one of the collected import bill
            // numbers. Their yem_traamt values are summed for label 13.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("yem_ca_taxpayment",
                    "id,billno,yem_traamt",
                    new QFilter[]{
                            new QFilter("yem_entryid", "in", list)
                    });

            BigDecimal yemTraamt = BigDecimal.ZERO;
            for (DynamicObject dynamicObject : dynamicObjects) {
                BigDecimal bigDecimal = dynamicObject.getBigDecimal("yem_traamt");
                yemTraamt = yemTraamt.add(bigDecimal);
            }
            Label yem_labelap13 = getView().getControl("yem_labelap13");
            // stripTrailingZeros can produce exponent notation, so toPlainString is used to show a
            // plain amount.
            yemTraamt = yemTraamt.stripTrailingZeros();
            yem_labelap13.setText(yemTraamt.toPlainString());

            Label yem_labelap14 = getView().getControl("yem_labelap14");
            // Label 14 shows the summed declared amount of the agent's import bills, passed
            // through BigDecimalUtils.div with divisor 1 and 2 as the last argument.
            yemSumlocdecltotal = BigDecimalUtils.div(yemSumlocdecltotal, 1, 2);
            yem_labelap14.setText(yemSumlocdecltotal.toString());

        } else if ("yem_piechartap1".equals(key)) {
            //根据报关行的名称查询所有对应出口报关单金额
            DynamicObject[] load = BusinessDataServiceHelper.load("yem_ca_cusdec",
                    "id,billno,yem_sumlocdecltotal,yem_agentname,yem_billtypefield",
                    new QFilter[]{
                            new QFilter("yem_agentname", "=", name),
                            new QFilter("yem_billtypefield.number", "=", "E")
                    });

            // Bill numbers of the clicked agent's export bills (type E), used to find their
            // declarations.
            List<String> list = new ArrayList<>();
            for (DynamicObject dynamicObject : load) {
                String billno = (String) dynamicObject.get("billno");
                list.add(billno);
            }
            // Loads declarations linked through yem_entryid. Every row of each declaration's
            // yem_ca_cuslcard entry adds its yem_decltotal to the sum.
            DynamicObject[] loaded = BusinessDataServiceHelper.load("yem_ca_cuslaration",
                    "id,billno,yem_entryid,yem_ca_cuslcard,yem_ca_cuslcard.yem_decltotal",
                    new QFilter[]{
                            new QFilter("yem_entryid", "in", list)
                    });
            BigDecimal yemDecltotal = BigDecimal.ZERO;
            for (DynamicObject dynamicObject : loaded) {
                DynamicObjectCollection yem_ca_cuslcard = dynamicObject.getDynamicObjectCollection("yem_ca_cuslcard");
                for (DynamicObject object : yem_ca_cuslcard) {
                    BigDecimal yem_decltotal = object.getBigDecimal("yem_decltotal");
                    yemDecltotal = yemDecltotal.add(yem_decltotal);
                }
            }
            Label yem_labelap19 = getView().getControl("yem_labelap19");

            // Label 19 is written only for a positive sum, so a zero sum leaves the text from an
            // earlier click or the form's initial text.
            if (yemDecltotal.compareTo(BigDecimal.ZERO) > 0) {
                yemDecltotal = BigDecimalUtils.div(yemDecltotal, 1, 2);
                yem_labelap19.setText(yemDecltotal.toString());
            }

        }
    }

    /**
     * Redraws the line chart whenever yem_datefield changes. Any date within a month selects that
     * whole month, and a cleared date gives an empty data map.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("yem_datefield".equals(name)) {
            //根据动态表单中的日期参数来获取对应查询日期
            Date yemDatefield = (Date) this.getModel().getValue("yem_datefield");
            //获取折线图控件，初始化数据
            PointLineChart chart = this.getControl("yem_pointlinechartap");
            LinkedHashMap<String, Map<String, BigDecimal>> data = initChartData(yemDatefield);
            // Product names are the x-axis keys, each with one 金额 series value. The second map
            // passed is empty.
            GraphUtils.handleDrawChart(chart, data, new LinkedHashMap(), "商品", "报关金额（万元）", data.keySet().stream().map(month -> month).collect(Collectors.toCollection(LinkedHashSet::new)));
        }
    }


    /**
     * 查询具体业务数据
     */
    private void handleQuery() {

        // Grids for import and export detail rows. The helpers append to them, so rows from this
        // call add to any rows already present.
        DynamicObjectCollection yemEntryentity = this.getModel().getEntryEntity("yem_entryentity");
        DynamicObjectCollection yem_entryentity1 = this.getModel().getEntryEntity("yem_entryentity1");
        //饼图1 参数
        Map<String, Integer> dataMap = new HashMap<>();
        // Maps of agent name to summed amount for the import and export pie charts. The two
        // helpers fill them before pieChar reads them.
        Map<String, Integer> dataMaps = new HashMap<>();

        // 报关进口
        DynamicObject[] yemCaCusdecI = BusinessDataServiceHelper.load("yem_ca_cusdec",
                "id,billno,yem_sumlocdecltotal,yem_agentname,yem_spdecseqno,yem_entryid,yem_sumlocdecltotal,yem_fiedatets",
                new QFilter[]{
                        new QFilter("yem_billtypefield.number", "=", "I")
                });
        // Sums import amounts and fills dataMap and the import grid. This must run before pieChar
        // uses dataMap.
        BigDecimal yemSumlocdecltotalI = getYemSumlocdecltotalI(yemCaCusdecI, yemEntryentity, dataMap);

        // 报关出口
        DynamicObject[] yemCaCusdecE = BusinessDataServiceHelper.load("yem_ca_cusdec",
                "id,billno,yem_sumlocdecltotal,yem_agentname,yem_spdecseqno,yem_entryid,yem_sumlocdecltotal,yem_fiedatets",
                new QFilter[]{
                        new QFilter("yem_billtypefield.number", "=", "E")
                });
        // Does the same for export bills, filling the export grid and dataMaps, which is capped at
        // 15 agents.
        BigDecimal yemSumlocdecltotalE = getYemSumlocdecltotalE(yemCaCusdecE, yem_entryentity1, dataMaps);

        // 设置标签
        Label yem_labelap1 = getView().getControl("yem_labelap1");
        Label yem_labelap11 = getView().getControl("yem_labelap11");
        Label yem_labelap12 = getView().getControl("yem_labelap12");

        // Labels 1, 11 and 12 show the import total, the export total and their sum, each passed
        // through BigDecimalUtils.div with divisor 1 and 2, and printed without exponent notation.
        yem_labelap1.setText(BigDecimalUtils.div(yemSumlocdecltotalI, 1, 2).toPlainString());
        yem_labelap11.setText(BigDecimalUtils.div(yemSumlocdecltotalE, 1, 2).toPlainString());
        yem_labelap12.setText(BigDecimalUtils.div(yemSumlocdecltotalI.add(yemSumlocdecltotalE), 1, 2).toPlainString());

        /* 初始化折线图*/
        PointLineChart chart = this.getControl("yem_pointlinechartap");

        // 获取当前月份
        YearMonth currentYearMonth = YearMonth.now();
        // 获取月份的第一天
        LocalDate firstDayOfMonth = currentYearMonth.atDay(1);
        // 将 LocalDate 转换为 Date
        Date date = Date.from(firstDayOfMonth.atStartOfDay(ZoneId.systemDefault()).toInstant());

        // The line chart starts on the current month. The date built above is that month's first
        // day at midnight in the system time zone.
        LinkedHashMap<String, Map<String, BigDecimal>> data = initChartData(date);
        GraphUtils.handleDrawChart(chart, data, new LinkedHashMap(), "商品", "报关金额（万元）", data.keySet().stream().map(month -> month).collect(Collectors.toCollection(LinkedHashSet::new)));


        //饼图Map
        this.pieChar("yem_piechartap", dataMap);
        // Both pie charts are drawn last, from the maps filled earlier in this method.
        this.pieChar("yem_piechartap1", dataMaps);

    }


    /**
     * Adds up the declared amounts of import bills and returns the total. For each bill it adds
     * the integer part of the amount to that agent's entry in dataMap, so 1234.9 adds 1234. It
     * then loads the bill's tax payments and splits their sum by tax type.
     */
    @NotNull
    private static BigDecimal getYemSumlocdecltotalI(DynamicObject[] yemCaCusdecI, DynamicObjectCollection yemEntryentity, Map<String, Integer> dataMap) {
        //报关进口
        BigDecimal yemSumlocdecltotalI = BigDecimal.ZERO;
        //获取所有报关进口状态
        for (DynamicObject dynamicObject : yemCaCusdecI) {
            String billno = dynamicObject.getString("billno");
            BigDecimal yem_sumlocdecltotal = dynamicObject.getBigDecimal("yem_sumlocdecltotal");
            yemSumlocdecltotalI = yemSumlocdecltotalI.add(yem_sumlocdecltotal);

            dataMap.merge(dynamicObject.getString("yem_agentname"), yem_sumlocdecltotal.intValue(), Integer::sum);

            //根据报关进口单外键查询对应税费支付
            DynamicObject[] yemEntryids = BusinessDataServiceHelper.load("yem_ca_taxpayment",
                    "id,billno,yem_traamt,yem_entryid,yem_taxtypename,yem_fiedatets",
                    new QFilter[]{
                            new QFilter("yem_entryid", "=", billno)
                    });
            // These per-bill tax sums are reset for each bill, because the query above runs once
            // per import bill.
            BigDecimal yemTraamtSum = BigDecimal.ZERO;
            BigDecimal dutyTraamt = BigDecimal.ZERO;
            BigDecimal vatTraamt = BigDecimal.ZERO;
            BigDecimal consumptionTraamt = BigDecimal.ZERO;
            //遍历收集每个报关的税收总金额
            for (DynamicObject yemEntryid : yemEntryids) {
                BigDecimal yemTraamt = yemEntryid.getBigDecimal("yem_traamt");
                yemTraamtSum = yemTraamtSum.add(yemTraamt);
                String yemTaxtypename = yemEntryid.getString("yem_taxtypename");
                // Tax type names are matched exactly. A name matching none of the three types adds
                // only to yemTraamtSum.
                if (yemTaxtypename.equals("关税")) {
                    dutyTraamt = dutyTraamt.add(yemTraamt);
                } else if (yemTaxtypename.equals("增值税")) {
                    vatTraamt = vatTraamt.add(yemTraamt);
                } else if (yemTaxtypename.equals("消费税")) {
                    consumptionTraamt = consumptionTraamt.add(yemTraamt);
                }
            }

            BigDecimal yemSumlocdecltotal = dynamicObject.getBigDecimal("yem_sumlocdecltotal");
            // Only bills with a positive amount add a grid row, so zero-amount bills still count
            // in the total and the pie data but do not appear in the grid.
            if (yemSumlocdecltotal.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject addNew = yemEntryentity.addNew();
                addNew.set("yem_textfield", dynamicObject.getString("yem_spdecseqno"));
                addNew.set("yem_textfield1", dynamicObject.getString("yem_entryid"));
                addNew.set("yem_amountfield", dynamicObject.getString("yem_sumlocdecltotal"));
                addNew.set("yem_datetimefield", dynamicObject.getDate("yem_fiedatets"));
                addNew.set("yem_amountfield1", yemTraamtSum);
                addNew.set("yem_amountfield2", dutyTraamt);
                addNew.set("yem_amountfield3", vatTraamt);
                addNew.set("yem_amountfield4", consumptionTraamt);
            }
        }

        return yemSumlocdecltotalI;
    }


    /**
     * Strips the exact text " 00:00:00.0" from the end of a date text. Any other text, including
     * other times of day, is returned unchanged.
     */
    public static String removeTimeSuffix(String dateStr) {
        String suffix = " 00:00:00.0";
        if (dateStr.endsWith(suffix)) {
            return dateStr.substring(0, dateStr.length() - suffix.length());
        }
        return dateStr;
    }

    /**
     * Export counterpart of the import helper. It sums export declared amounts, feeds the agent
     * map for the export pie, and adds grid rows with totals taken from each bill's declarations.
     */
    @NotNull
    private static BigDecimal getYemSumlocdecltotalE(DynamicObject[] yemCaCusdecE, DynamicObjectCollection yem_entryentity1, Map<String, Integer> dataMaps) {
        //报关出口
        BigDecimal yemSumlocdecltotalE = BigDecimal.ZERO;
        //迭代出口报关对应申报数据
        for (DynamicObject dynamicObject : yemCaCusdecE) {
            String billno = dynamicObject.getString("billno");
            BigDecimal yem_sumlocdecltotal = dynamicObject.getBigDecimal("yem_sumlocdecltotal");
            yemSumlocdecltotalE = yemSumlocdecltotalE.add(yem_sumlocdecltotal);
            // The size is checked before the merge. Once 15 agents are present, only new agents
            // are skipped; amounts for existing agents are still added.
            if (dataMaps.size() < 15 || dataMaps.containsKey(dynamicObject.getString("yem_agentname"))) {
                dataMaps.merge(dynamicObject.getString("yem_agentname"), yem_sumlocdecltotal.intValue(), Integer::sum);
            }

            //查询报关单明细页签
            DynamicObject[] yemEntryids = BusinessDataServiceHelper.load("yem_ca_cuslaration",
                    "id,billno,yem_traamt,yem_ca_cuslcard.yem_gqty,yem_ca_cuslcard.yem_decltotal,yem_ca_cuslcard.yem_rmbprice,yem_ca_cuslcard.yem_usdprice",
                    new QFilter[]{
                            new QFilter("yem_entryid", "=", billno)
                    });
            // Quantity, declared total, RMB price and USD price are summed over all
            // yem_ca_cuslcard rows of every declaration linked to this bill. The load above runs
            // once per export bill.
            BigDecimal yemGqty = BigDecimal.ZERO;
            BigDecimal yem_decltotal = BigDecimal.ZERO;
            BigDecimal yem_rmbprice = BigDecimal.ZERO;
            BigDecimal yem_usdprice = BigDecimal.ZERO;
            for (DynamicObject yemEntryid : yemEntryids) {
                DynamicObjectCollection yem_ca_cuslcard = yemEntryid.getDynamicObjectCollection("yem_ca_cuslcard");
                for (DynamicObject object : yem_ca_cuslcard) {
                    BigDecimal bigDecimal = object.getBigDecimal("yem_gqty");
                    yemGqty = yemGqty.add(bigDecimal);
                    BigDecimal yem_decltotal1 = object.getBigDecimal("yem_decltotal");
                    yem_decltotal = yem_decltotal.add(yem_decltotal1);
                    BigDecimal yem_rmbprice1 = object.getBigDecimal("yem_rmbprice");
                    yem_rmbprice = yem_rmbprice.add(yem_rmbprice1);
                    BigDecimal yem_usdprice1 = object.getBigDecimal("yem_usdprice");
                    yem_usdprice = yem_usdprice.add(yem_usdprice1);
                }
            }

            BigDecimal yemSumlocdecltotal = dynamicObject.getBigDecimal("yem_sumlocdecltotal");
            // As for imports, only positive-amount bills get a grid row. yem_decimalfield1 holds
            // the result of BigDecimalUtils.div applied to the summed RMB price and the summed USD
            // price.
            if (yemSumlocdecltotal.compareTo(BigDecimal.ZERO) > 0) {
                DynamicObject addNew = yem_entryentity1.addNew();
                addNew.set("yem_textfield2", dynamicObject.getString("yem_spdecseqno"));
                addNew.set("yem_textfield3", dynamicObject.getString("yem_entryid"));
                addNew.set("yem_amountfield5", dynamicObject.getString("yem_sumlocdecltotal"));
                addNew.set("yem_datetimefield1", dynamicObject.getDate("yem_fiedatets"));
                addNew.set("yem_decimalfield", yemGqty);
                addNew.set("yem_amountfield6", yem_decltotal);
                addNew.set("yem_amountfield7", yem_rmbprice);
                addNew.set("yem_amountfield8", yem_usdprice);
                //单价计算
                addNew.set("yem_decimalfield1", BigDecimalUtils.div(yem_rmbprice, yem_usdprice, 2));
            }
        }
        return yemSumlocdecltotalE;
    }


    /**
     * 饼图展示
     */
    private void pieChar(String chartKey, Map<String, Integer> dataMap) {

        // The agent count is stored in the page cache as text and read back below as the inner
        // label's formatter, so that label shows how many agents have data.
        IPageCache pageCache = this.getView().getPageCache();
        pageCache.put("tpv_integer", dataMap.size() + "");

        PieChart pieChart = getControl(chartKey);

        // Old series are cleared first, so a redraw does not stack series.
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("进口报关行占比", "CarTypePieEdit_0", "yem_em_cartypepie"));

        // The outer series is a ring from radius 60 to 100 that holds one slice per agent.
        series.setRadius("60", "100");


        ItemValue[] itemValues01 = new ItemValue[dataMap.size()];

        // One random color per agent. The index i pairs each key with its color in the map's
        // iteration order.
        String[] randColor = getRandColor(dataMap);
        int i = 0;
        for (String s : dataMap.keySet()) {
            itemValues01[i] = new ItemValue(s, dataMap.get(s), randColor[i]);
            i++;
        }
        // An empty map gets a single grey 无数据 slice of value 0, while the count label still shows
        // 0.
        if (itemValues01.length == 0) {
            itemValues01 = new ItemValue[1];
            itemValues01[0] = new ItemValue(ResManager.loadKDString("无数据", "CarTypePieEdit_1", "yem_em_cartypepie"), 0, "#cccccc");
        }
        series.setData(itemValues01);

        // 设置内部存放字段
        String qty = this.getView().getPageCache().get("tpv_integer");
        // The inner series, with radius 60, carries no data, only the count label placed inside.
        PieSeries series2 = pieChart.createPieSeries(ResManager.loadKDString("进口报关行占比", "CarTypePieEdit_0", "yem_em_cartypepie"));
        series2.setRadius("60");
        kd.bos.form.chart.Label label = new kd.bos.form.chart.Label();
        label.setShow(true);
        label.setFontSize("12");
        label.setFormatter(qty);
        label.setPosition(Position.inside);
        label.setColor("#b2b2b2");
        series2.setLabel(label);

        pieChart.refresh();
    }


    /**
     * 随机生成 n 种颜色
     */
    public static String[] getRandColor(Map<String, Integer> dataMap) {
        // Builds one #RRGGBB color per map entry from three random values from 0 to 255. Single
        // hex digits are zero-padded, so 10 gives 0A. Colors can repeat and differ on each call.
        String[] color = new String[dataMap.size()];
        for (int i = 0; i < color.length; i++) {
            Random random = new Random();
            String R = Integer.toHexString(random.nextInt(256)).toUpperCase();
            String G = Integer.toHexString(random.nextInt(256)).toUpperCase();
            String B = Integer.toHexString(random.nextInt(256)).toUpperCase();
            R = R.length() == 1 ? "0" + R : R;
            G = G.length() == 1 ? "0" + G : G;
            B = B.length() == 1 ? "0" + B : B;
            color[i] = "#" + R + G + B;
        }
        return color;
    }


    /**
     * 初始化业务数据
     *
     * @return 业务数据
     */
    private LinkedHashMap<String, Map<String, BigDecimal>> initChartData(Date firstDayOfMonth) {
        // Sums each product's RMB declared total over the detail entries of bills filed in the
        // month that contains the given date. It returns product name mapped to a single 金额 value,
        // rounded half-up to two places. A null date returns an empty map. Bills of every type are
        // included, since only the date is filtered.
        LinkedHashMap<String, Map<String, BigDecimal>> data = new LinkedHashMap<>();
        if (firstDayOfMonth == null) {
            return data;
        }
        // Any time in a month is reduced to that month's first day. The query range runs from its
        // midnight up to, but not including, the next month's first midnight, in the system time
        // zone.
        LocalDate monthStart = new Date(firstDayOfMonth.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate().withDayOfMonth(1);
        Date monthFrom = Date.from(monthStart.atStartOfDay(ZoneId.systemDefault()).toInstant());
        Date monthTo = Date.from(monthStart.plusMonths(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        DynamicObject[] yemCaCusdecI = BusinessDataServiceHelper.load("yem_ca_cusdec",
                "id,billno,yem_ca_cddetailedentry,yem_ca_cddetailedentry.yem_gname,yem_ca_cddetailedentry.yem_rmbdecltotal,yem_ca_cddetailedentry.yem_rmbdecltotal,yem_sumlocdecltotal,yem_agentname",
                new QFilter[]{
                        new QFilter("yem_fiedatets", ">=", monthFrom),
                        new QFilter("yem_fiedatets", "<", monthTo)
                });
        // This is a HashMap, so product order in the chart follows hash order. Which ten names are
        // kept depends on the order in which bills and their rows are loaded.
        Map<String, BigDecimal> map = new HashMap<>();

        for (DynamicObject dynamicObject : yemCaCusdecI) {
            DynamicObjectCollection yemCaCddetailedentry = dynamicObject.getDynamicObjectCollection("yem_ca_cddetailedentry");
            for (DynamicObject object : yemCaCddetailedentry) {
                String yemGname = object.getString("yem_gname");
                // Only the first 10 product names are collected. Amounts for products already in
                // the map are still added once 10 names exist.
                if (map.size() < 10 || map.containsKey(yemGname)) {
                    if (map.get(yemGname) == null) {
                        map.put(yemGname, object.getBigDecimal("yem_rmbdecltotal"));
                    } else {
                        map.put(yemGname, map.get(yemGname).add(object.getBigDecimal("yem_rmbdecltotal")));
                    }
                }
            }

        }
        // Each product becomes one x-axis key with a one-entry series map named 金额.
        for (String string : map.keySet()) {
            data.put(string, quickMap("金额", map.getOrDefault(string, BigDecimal.ZERO).setScale(2, RoundingMode.HALF_UP)));
        }

        return data;
    }


    /**
     * 数据快捷生成
     *
     * @param x 键
     * @param y 数值
     */
    private LinkedHashMap<String, BigDecimal> quickMap(String x, BigDecimal y) {
        // Insertion-ordered map holding the single series name and its value.
        LinkedHashMap<String, BigDecimal> map = new LinkedHashMap<>();
        map.put(x, y);
        return map;
    }


}
