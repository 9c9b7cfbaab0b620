/*
 * Builds a shipment dashboard form filled entirely from fixed values. When new data is created, it
 * points the embedded IFrame at the map page with this page's id as a query parameter, fills three
 * pie charts and a six-month bar chart, and writes five preset rows into the entry grid. The map
 * is driven only by messages. When the iframe raises a "map-loaded" custom event keyed by this
 * page id, customEvent sends a fit-bounds message, then one draw message per ship, then a set-view
 * message. Every map message goes through sendPostMessage, which stamps the page id and uses the
 * MAP field as its origin, so afterCreateNewData must have set MAP first.
 */
package yem.wm.gs.trsnport.bill.shipmentdash.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.BarSeries;
import kd.bos.form.chart.HistogramChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.Label;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.Position;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

import yem.base.common.utils.YEM;
import yem.wm.gs.service.map.dal.FitBoundsData;
import yem.wm.gs.service.map.dal.MapMessage;
import yem.wm.gs.service.map.dal.MarkData;
import yem.wm.gs.service.map.dal.SetViewData;
import yem.wm.gs.service.map.enums.MapIconEnums;
import yem.wm.gs.service.map.enums.MapMessageType;
import yem.wm.gs.service.map.enums.ShowTypeEnums;

public class ShipmentDashboardFormPlugin extends AbstractFormPlugin {

    /**
     * Base address of the map page. afterCreateNewData appends "?pageId=<id>" to it, and the
     * result serves as both the iframe source and the origin of every posted message.
     */
    private String MAP = "https://map.example";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel mainData = this.getModel();
        IFrame map = this.getMap();
        IFormView view = this.getView();
        String pageId = view.getPageId();
        // The page id added here is the same value customEvent compares against the event key
        // before it accepts any iframe event.
        MAP = MAP + "?pageId=" + pageId;
        // Throwing here also skips the charts and the entry rows, because they are initialised
        // only after this check passes.
        if (YEM.isEmpty(map)) {
            throw new KDBizException("未找到IFrame控件！");
        }
        map.setSrc(MAP);
        // The pie charts, the bar chart and the entry rows are independent of one another; only
        // the iframe source must be set before the map can load and call back.
        initAllPieCharts();

        //初始化图表
        initInTransitVsArrivedBarChart();

        //初始化分录
        initEntryData();
    }

    /**
     * 预设的船舶运输明细数据：
     * 预计到港日 | 可提货期 | 提单号 | 合同号 | 船名 | 装货港 | 卸货港 | 开航日 | 集装箱数
     *
     * @return 包含多条数据的List，每条数据为Map<实体编码, 字段值>
     */
    public static List<Map<String, String>> getPresetDetailData() {
        // A new list is built on every call, so a caller that changes it does not affect later
        // calls. Each row map is keyed by entry field key, and every value is a String, dates and
        // counts included.
        List<Map<String, String>> list = new ArrayList<>();

        // 数据1
        Map<String, String> row1 = new LinkedHashMap<>(); // 使用LinkedHashMap保持顺序
        // LinkedHashMap keeps insertion order, so initEntryData sets the nine fields of each row
        // in exactly the order listed here.
        row1.put("yem_textfield", "2025-12-15"); // 预计到港日
        row1.put("yem_textfield1", "7");          // 可提货期
        row1.put("yem_textfield2", "BL202512001"); // 提单号
        row1.put("yem_textfield3", "HT2025-089"); // 合同号
        row1.put("yem_textfield4", "COSCO SHIPPING ALPS"); // 船名
        row1.put("yem_textfield5", "上海"); // 装货港
        row1.put("yem_textfield6", "汉堡"); // 卸货港
        row1.put("yem_textfield7", "2025-12-01"); // 开航日
        row1.put("yem_textfield8", "5"); // 集装箱数
        list.add(row1);

        // 数据2
        Map<String, String> row2 = new LinkedHashMap<>();
        row2.put("yem_textfield", "2025-12-20");
        row2.put("yem_textfield1", "10");
        row2.put("yem_textfield2", "BL202512002");
        row2.put("yem_textfield3", "HT2025-092");
        row2.put("yem_textfield4", "EVER GIVEN");
        row2.put("yem_textfield5", "宁波");
        row2.put("yem_textfield6", "鹿特丹");
        row2.put("yem_textfield7", "2025-12-05");
        row2.put("yem_textfield8", "0");
        list.add(row2);

        // 数据3
        Map<String, String> row3 = new LinkedHashMap<>();
        row3.put("yem_textfield", "2025-12-25");
        row3.put("yem_textfield1", "15");
        row3.put("yem_textfield2", "BL202512003");
        row3.put("yem_textfield3", "HT2025-101");
        row3.put("yem_textfield4", "MAERSK HONAM");
        row3.put("yem_textfield5", "青岛");
        row3.put("yem_textfield6", "洛杉矶");
        row3.put("yem_textfield7", "2025-12-08");
        row3.put("yem_textfield8", "2");
        list.add(row3);

        // 数据4
        Map<String, String> row4 = new LinkedHashMap<>();
        row4.put("yem_textfield", "2025-12-28");
        row4.put("yem_textfield1", "12");
        row4.put("yem_textfield2", "BL202512004");
        row4.put("yem_textfield3", "HT2025-108");
        row4.put("yem_textfield4", "OOCL GERMANY");
        row4.put("yem_textfield5", "天津");
        row4.put("yem_textfield6", "新加坡");
        row4.put("yem_textfield7", "2025-12-10");
        row4.put("yem_textfield8", "0");
        list.add(row4);

        // 数据5
        Map<String, String> row5 = new LinkedHashMap<>();
        row5.put("yem_textfield", "2025-12-30");
        row5.put("yem_textfield1", "8");
        row5.put("yem_textfield2", "BL202512005");
        row5.put("yem_textfield3", "HT2025-115");
        row5.put("yem_textfield4", "CMA CGM TENERE");
        row5.put("yem_textfield5", "深圳");
        row5.put("yem_textfield6", "费利克斯托");
        row5.put("yem_textfield7", "2025-12-18");
        row5.put("yem_textfield8", "0");
        list.add(row5);

        // Five rows in total; their list position becomes their entry row index in initEntryData.
        return list;
    }


    /**
     * 初始化分录数据
     */
    private void initEntryData() {
        IDataModel model = this.getModel();

        // 1. 获取预设数据
        List<Map<String, String>> presetDetailData = getPresetDetailData();

        // 2. 遍历预设数据，为每一行设置值
        int i = 0;
        // The outer loop walks rows and the inner loop walks fields, so all nine fields of preset
        // row 0 are written to row index 0, then row 1, and so on up to index 4.
        for (Map<String, String> presetDetailDatum : presetDetailData) {
            for (Map.Entry<String, String> entry : presetDetailDatum.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Values go into the model unchanged as strings; nothing here converts them to
                // dates or numbers.
                model.setValue(key, value, i);
            }
            // The index advances once per preset row, not once per field.
            i++;
        }
    }

    /**
     * 初始化柱状图：当月在途 vs 当月到达的近半年对比
     */
    private void initInTransitVsArrivedBarChart() {
        // Style is applied first because setHistogramChartStyle clears existing chart data; the
        // axes and series are added after that.
        HistogramChart barchart = this.getControl("yem_barchartap");

        //设置基础样式
        setHistogramChartStyle(barchart);

        // 创建X轴（月份）
        Axis x = barchart.createXAxis("月份", AxisType.category);
        // 创建Y轴（数量）
        Axis y = barchart.createYAxis("数量", AxisType.value);

        // 生成近半年的月份标签（从5个月前到当前月）
        LocalDate today = LocalDate.now();
        String[] months = new String[6];
        // Index mapping: i = 5 gives the month five months back and stores it at months[0], while
        // i = 0 gives the current month at months[5], so the labels run oldest to newest from left
        // to right.
        for (int i = 5; i >= 0; i--) {
            LocalDate date = today.minusMonths(i);
            // The pattern "yyyy年M月" writes the month without a leading zero.
            months[5 - i] = date.format(DateTimeFormatter.ofPattern("yyyy年M月"));
        }
        x.setPropValue("data", months);

        // 模拟数据：当月在途量（近6个月）
        Number[] inTransitData = {128, 165, 142, 189, 201, 176};

        // 模拟数据：当月到达量（近6个月）
        Number[] arrivedData = {142, 158, 176, 172, 195, 208};

        // 在途量系列
        BarSeries series1 = barchart.createBarSeries("当月在途");
        series1.setData(inTransitData);
        series1.setBarWidth("20%"); // 设置图形宽度

        // 到达量系列
        BarSeries series2 = barchart.createBarSeries("当月到达");
        series2.setData(arrivedData);
        series2.setBarWidth("20%"); // 设置图形宽度

        barchart.setShowTooltip(true);
        // This runs after setHistogramChartStyle, so it overrides the legend that method switched
        // on.
        barchart.setShowLegend(false);

        // Nothing set above reaches the client until refresh is called.
        barchart.refresh();
    }

    /**
     * 设置HistogramChart图表样式
     */
    private void setHistogramChartStyle(HistogramChart barchart) {
        // 清除现有数据
        barchart.clearData();

        // 设置图表标题
        barchart.setShowTitle(true);
        // The title is switched on but given empty text.
        barchart.setTitlePropValue("text", "");

        // 设置图例
        barchart.setShowLegend(true);
        barchart.setLegendVertical(false); // 水平图例
        // Places the legend 10 from the bottom edge, although the caller later hides the legend.
        barchart.setLegendPropValue("bottom", 10); // 底部显示

        // 设置图表边距
        barchart.setMargin(Position.left, "15px");
        barchart.setMargin(Position.top, "30px");

        // 设置提示弹窗
        barchart.setShowTooltip(true);

    }

    private void initAllPieCharts() {
        PieChart pie1 = this.getControl("yem_piechart1");
        PieChart pie2 = this.getControl("yem_piechart2");
        PieChart pie3 = this.getControl("yem_piechart3");

        // Each label carries fixed percentage text, and each value is that percentage times 100:
        // 42% gives 4200, and the four items sum to 10000. The chart sizes slices from the values,
        // so changing a value does not update the text in its label.
        ItemValue[] kfmData = {
                new ItemValue("铜矿石 42%",  new BigDecimal("4200")),
                new ItemValue("钴精矿 31%",   new BigDecimal("3100")),
                new ItemValue("废石 19%",        new BigDecimal("1900")),
                new ItemValue("其他 8%",    new BigDecimal("800"))
        };
        setupPieChart(pie1, "KFM-矿山", kfmData,
                new String[]{"#E15759", "#F28E2B", "#76B7B2", "#B07AA1"});

        ItemValue[] tfmData = {
                new ItemValue("铜精矿 48%",  new BigDecimal("4800")),
                new ItemValue("钴产品 33%",  new BigDecimal("3300")),
                new ItemValue("硫酸 12%",     new BigDecimal("1200")),
                new ItemValue("其他 7%",  new BigDecimal("700"))
        };
        setupPieChart(pie2, "TFM-矿山", tfmData,
                new String[]{"#59A14F", "#EDC948", "#B07AA1", "#FF9DA7"});

        // These values sum to 20000, and each matches its label: 9200/20000 = 46%, 7600/20000 =
        // 38%, 3200/20000 = 16%.
        ItemValue[] totalData = {
                new ItemValue("TFM产出 46%", new BigDecimal("9200")),  // 略高于KFM
                new ItemValue("KFM产出 38%", new BigDecimal("7600")),  // 次高
                new ItemValue("在途/港口 16%", new BigDecimal("3200"))   // 占比最小
        };
        setupPieChart(pie3, "汇总", totalData,
                new String[]{"#4E79A7", "#F28E2B", "#E15759"});
    }

    private void setupPieChart(PieChart chart, String title, ItemValue[] data, String[] colors) {
        chart.setShowTooltip(true);
        chart.setShowLegend(false);

        // The title string becomes the series name that the chart shows in its tooltip.
        PieSeries serie = chart.createPieSeries(title);
        // The radius is 80% of the chart area, and the centre sits at mid-width and 60% of the
        // height, leaving room above the pie.
        serie.setRadius("80%");
        serie.setCenter("50%", "60%");

        // Sets a 16-point label first; the raw "label" property set below is applied afterwards on
        // the same series.
        Label label = new Label();
        label.setFontSize("16");
        serie.setLabel(label);

        serie.setData(data);

        // Label：标签显示在扇区内部
        Map<String, Object> labelMap = new HashMap<>(8);
        Map<String, Object> normalMap = new HashMap<>(8);
        // The normal label style puts white bold text inside each slice, so long labels can
        // overflow small slices.
        normalMap.put("show", true);                    // 显示标签
        normalMap.put("position", "inside");            // 标签位于扇区内部
        normalMap.put("fontSize", 10);                  // 字体大小
        normalMap.put("fontWeight", "bold");            // 加粗
        normalMap.put("color", "#fff");                 // 白色文字
        // The rich map defines the named text styles b, hr, c and per. The hr style has zero
        // height and a one-pixel white border, so it draws a rule line rather than text.
        Map<String, Object> richMap = new HashMap<>(8);
        Map<String, Object> bMap = new HashMap<>();
        bMap.put("fontSize", 10);
        bMap.put("color", "#fff");
        bMap.put("fontWeight", "bold");
        richMap.put("b", bMap);
        Map<String, Object> hrMap = new HashMap<>();
        hrMap.put("borderColor", "#fff");
        hrMap.put("width", "100%");
        hrMap.put("borderWidth", 1);
        hrMap.put("height", 0);
        richMap.put("hr", hrMap);
        Map<String, Object> cMap = new HashMap<>();
        cMap.put("fontSize", 8);
        cMap.put("color", "#fff");
        cMap.put("fontWeight", "bold");
        richMap.put("c", cMap);
        Map<String, Object> perMap = new HashMap<>();
        perMap.put("fontSize", 10);
        perMap.put("color", "#fff");
        richMap.put("per", perMap);
        normalMap.put("rich", richMap);
        labelMap.put("normal", normalMap);
        serie.setPropValue("label",labelMap);

        // Pushes the series and label settings to the client.
        chart.refresh();
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        String name = e.getName();
        IFormView view = this.getView();
    }

    /**
     * 在地图上绘制船舶图标
     */
    private void drawShipsOnMap() {
        // 示例：绘制几个船舶图标
        drawShipAtLocation("22.0", "88.0", "COSCO SHIPPING ALPS", MapIconEnums.SHIP_LOCATE);

        drawShipAtLocation("30.5", "145.0", "EVER GIVEN", MapIconEnums.SHIP_LOCATE);

        drawShipAtLocation("5.0", "100.0", "MAERSK HONAM", MapIconEnums.SHIP_LOCATE);

        drawShipAtLocation("15.0", "115.0", "OOCL GERMANY", MapIconEnums.SHIP_LOCATE);

        drawShipAtLocation("20.0", "40.0", "CMA CGM TENERE", MapIconEnums.SHIP_LOCATE);

        // 设置地图视图到显示所有船舶的区域
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.SET_VIEW);
        SetViewData data = new SetViewData();
        data.setZoom(3); // 设置适当的缩放级别
        data.setLatitude(15.0); // 设置纬度（显示范围中心）
        data.setLongitude(100.0); // 设置经度（显示范围中心）
        message.setPayload(data);
        sendPostMessage(message);
    }

    /**
     * 在指定位置绘制单个船舶
     */
    private void drawShipAtLocation(String lat, String lon, String shipName, MapIconEnums icon) {
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.DRAW_SHIP);

        MarkData mark = new MarkData();
        // A fresh UUID on every call gives each drawn mark a distinct id, even when the same ship
        // name is drawn again.
        mark.setMarkId(UUID.randomUUID().toString());
        mark.setMarkName(shipName);
        mark.setLatitude(lat);
        mark.setLongitude(lon);

        // 设置弹窗数据
        List<Map<String, String>> fields = Lists.newArrayList();

        // 船舶基本信息
        Map<String, String> group1 = Maps.newHashMap();
        group1.put("船名", shipName);
        group1.put("建造年份", "2018");
        group1.put("船舶呼号", "VRPQ8");
        group1.put("船舶IMO代码", "9812345");
        group1.put("船舶MMSI代码", "412345678");
        group1.put("船舶类型", "货轮");
        group1.put("船籍二字码", "HK");
        fields.add(group1);

        // 船舶尺寸和载重
        Map<String, String> group2 = Maps.newHashMap();
        group2.put("船舶长度(米)", "366");
        group2.put("船舶宽度(米)", "51");
        group2.put("船舶吃水(毫米)", "16000");
        group2.put("装载量(TEU)", "20000");
        group2.put("载重(KG)", "220000000");
        fields.add(group2);

        // 航行信息
        Map<String, String> group3 = Maps.newHashMap();
        // Only the name, latitude and longitude vary per ship; every other popup value is
        // identical for all ships.
        group3.put("纬度(度)", lat);
        group3.put("经度(度)", lon);
        // Units follow the labels: speed is knots times 10, so 156 means 15.6 knots, and course is
        // degrees times 10, so 850 means 85.0°, matching the heading of 85.
        group3.put("航速(节*10)", "156");
        group3.put("航向(度*10)", "850");
        group3.put("航艏向(度)", "85");
        group3.put("航行状态", "在航");
        fields.add(group3);

        // 下一港信息
        Map<String, String> group4 = Maps.newHashMap();
        group4.put("下一港", "新加坡");
        group4.put("下一港预计到达时间(UTC)", "2025-12-15 08:00");
        group4.put("更新时间(UTC+8)", "2025-12-08 14:30");
        fields.add(group4);

        mark.setPopupData(fields);

        // 设置详情数据
        List<Map<String, String>> tabData = Lists.newArrayList();
        // The first element of tabData is a title entry, and the section maps that follow it form
        // the detail tab.
        Map<String, String> titleField = Maps.newHashMap();
        titleField.put("title", "业务信息");
        tabData.add(titleField);

        // 合同信息
        Map<String, String> contractInfo = Maps.newHashMap();
        contractInfo.put("合同号", "HT-2025-0089");
        contractInfo.put("销售组织", "远洋物流集团");
        contractInfo.put("销售部门", "海运部");
        contractInfo.put("销售员", "李华");
        contractInfo.put("订货客户", "Global Trade Inc.");
        tabData.add(contractInfo);

        // 贸易信息
        Map<String, String> tradeTerms = Maps.newHashMap();
        tradeTerms.put("价格条款", "FOB");
        tradeTerms.put("贸易国别", "新加坡");
        tradeTerms.put("贸易商品", "电子产品");
        tradeTerms.put("本位币", "人民币");
        tradeTerms.put("结算币", "美元");
        tabData.add(tradeTerms);

        // 数量和金额
        Map<String, String> quantityAmount = Maps.newHashMap();
        quantityAmount.put("数量", "500.0吨");
        quantityAmount.put("金额", "$85000");
        tabData.add(quantityAmount);

        // 集装箱信息
        Map<String, String> containerInfo = Maps.newHashMap();
        // Multi-container fields hold comma-separated values in matching positions: the first box
        // number goes with the first seal, type, size, piece count and gross weight.
        containerInfo.put("箱号", "MSCU1234567,MSCU7654321");
        containerInfo.put("铅封号", "SL123456,SL654321");
        containerInfo.put("箱型", "GP,HQ");
        containerInfo.put("尺寸", "40,40");
        containerInfo.put("件数", "150,200");
        containerInfo.put("箱子总数", "2");
        containerInfo.put("毛重", "25000,28000");
        tabData.add(containerInfo);

        mark.setTabData(tabData);

        // 设置预览数据
        List<Map<String, String>> previewData = Lists.newArrayList();
        Map<String, String> nameMap = Maps.newHashMap();
        nameMap.put("船名", shipName);
        Random random = new Random();

        // 随机生成7位数字的提单号
        int num = 1000000 + random.nextInt(9000000); // 范围: 1000000 至 9999999
        String randomBlNo = "BL" + num; // 前缀+7位数字

        nameMap.put("提单号", randomBlNo);
        previewData.add(nameMap);

        mark.setPreviewData(previewData);
        // ALWAYS keeps the preview label visible instead of waiting for user interaction.
        mark.setPreviewShowType(ShowTypeEnums.ALWAYS);
        // Icon image and geometry are copied from the enum constant, so every ship drawn with
        // SHIP_LOCATE looks the same.
        mark.setIconUrl(icon.getUrl());
        mark.setIconWidth(icon.getIconWidth());
        mark.setIconHeight(icon.getIconHeight());
        mark.setIconScale(icon.getIconScale());
        mark.setIconOffsetX(icon.getIconOffsetX());
        mark.setIconOffsetY(icon.getIconOffsetY());
        // The icon angle is fixed at 0, whatever course the popup reports.
        mark.setIconAngle(0.0);
        mark.setDefaultOpenPopup(false);

        message.setPayload(mark);
        sendPostMessage(message);
    }

    /**
     * 初始化地图位置
     */
    private void initMapCenter() {
        // Sends a SET_VIEW at zoom 3 centred on fixed coordinates, built the same way as the view
        // message in drawShipsOnMap.
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.SET_VIEW);
        SetViewData data = new SetViewData();
        data.setZoom(3);
        data.setLatitude(8.564447003325578);
        data.setLongitude(84.24720286769);
        message.setPayload(data);
        sendPostMessage(message);
    }

    /**
     * 初始化地图边界
     */
    private void initMapBoard() {
        MapMessage message = new MapMessage();
        // Builds a FIT_BOUNDS message whose four edges are copied as given into the payload.
        message.setType(MapMessageType.FIT_BOUNDS);
        FitBoundsData data = new FitBoundsData();
        data.setLeft(-85.0);  // 最小经度
        data.setBottom(-1000000.0);  // 最小纬度
        data.setRight(85.0);  // 最大经度
        data.setTop(1000000.0);   // 最大纬度
        message.setPayload(data);
        sendPostMessage(message);
    }

    private void sendPostMessage(MapMessage data) {
        // Every payload carries the page id, whatever its message type.
        data.setPageId(this.getView().getPageId());
        IFrameMessage message = new IFrameMessage();
        MapMessageType type = data.getType();
        // The wrapper type is the enum constant's name as a string, for example "SET_VIEW".
        message.setType(type.name());
        message.setContent(data);
        // The origin is MAP after afterCreateNewData appended the page id, so it includes that
        // query string.
        message.setOrigin(MAP);
        IFrame map = this.getMap();
        map.postMessage(message);
    }

    private IFrame getMap() {
        // The control is looked up by key on each call rather than cached.
        return this.getControl("yem_iframe");
    }

    // 船舶类型编码与名称的映射
    private static final Map<Long, String> SHIP_TYPE_MAP = new HashMap<>();

    static {
        SHIP_TYPE_MAP.put(60L, "客轮");
        SHIP_TYPE_MAP.put(70L , "货轮");
        SHIP_TYPE_MAP.put(80L, "油轮");
        SHIP_TYPE_MAP.put(90L, "其他");
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        IFormView view = this.getView();
        String pageId = view.getPageId();

        String eventName = e.getEventName();
        String key = e.getKey();
        String eventArgs = e.getEventArgs();

        // Only "invokeCustomEvent" events whose key equals this page id are handled; all others
        // are ignored. Calling equals on pageId means a null key gives false rather than an
        // exception.
        if (pageId.equals(key) && "invokeCustomEvent".equals(eventName)) {//来自iframe的消息
            // The event args are expected as JSON shaped like {"content":{"event":"map-loaded"}};
            // any other content falls through without action.
            JSONObject args = JSON.parseObject(eventArgs);
            if (args.containsKey("content")) {
                JSONObject content = args.getJSONObject("content");
                if (content.containsKey("event") && "map-loaded".equals(content.getString("event"))) {//地图加载
                    // The bounds are sent before the ships are drawn. Each further map-loaded
                    // event repeats the whole sequence, drawing the ships again under new mark
                    // ids.
                    initMapBoard();

                    // 绘制船舶图标
                    drawShipsOnMap();
                }
            }
        }
    }
}
