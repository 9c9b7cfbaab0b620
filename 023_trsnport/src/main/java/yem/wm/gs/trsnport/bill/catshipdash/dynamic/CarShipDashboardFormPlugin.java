/*
 * Runs a transport dashboard form. When new data is created, it points the embedded IFrame map at
 * the map page with this page's id, fills three pie charts and a six-month bar chart with fixed
 * figures, and loads five preset rows into the detail entry. Map drawing waits for the page:
 * customEvent acts only on an invokeCustomEvent whose key is this page id and whose content.event
 * is map-loaded. It then sends a FIT_BOUNDS message, one mark per vehicle and a final SET_VIEW,
 * all through sendPostMessage, which stamps the page id and posts to the yem_iframe control.
 */
package yem.wm.gs.trsnport.bill.catshipdash.dynamic;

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

public class CarShipDashboardFormPlugin extends AbstractFormPlugin {

    /**
     * Base address of the map page. afterCreateNewData appends the page id as a query parameter,
     * and the result serves both as the IFrame src and as the origin of every message posted by
     * sendPostMessage, so both use the same string.
     */
    private String MAP = "https://map.example" ;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel dataModel = this.getModel();
        IFrame map = this.getMap();

        IFormView view = this.getView();
        String pageId = view.getPageId();
        // The suffix is added before setSrc, so the address loaded into the IFrame already matches
        // the origin later used for posted messages.
        this.MAP = this.MAP + "?pageId="+pageId;

        // Creation stops with a business exception when the yem_iframe control is absent, before
        // any chart or entry is touched.
        if(YEM.isEmpty(map)){
            throw new KDBizException("未找到IFrame控件！");
        }
        map.setSrc(MAP);
        // Only charts and entry rows are filled here. Nothing is posted to the map yet, because
        // that waits for the map-loaded event handled in customEvent.
        this.initAllPieCharts();
        this.initInTransitVsArrivedBarChart();
        this.initEntryData();
    }

    /**
     * Builds a new list of five rows on each call. Each map goes from a field key (yem_textfield
     * to yem_textfield8) to a text value: dates, small counts, codes and city names. The keys in
     * the fifth column match the vehicle numbers drawn in drawVehiclesOnMap.
     */
    public static List<Map<String, String>> getPresetDetailData() {
        List<Map<String, String>> list = new ArrayList<>();
        // LinkedHashMap keeps insertion order, so initEntryData sets each row's fields in the
        // order they are written here.
        Map<String, String> row1 = new LinkedHashMap<>();
        row1.put("yem_textfield", "2025-12-15");
        row1.put("yem_textfield1", "7");
        row1.put("yem_textfield2", "CAR-ZA-001");
        row1.put("yem_textfield3", "CU-2025-089");
        row1.put("yem_textfield4", "ZA-KE-001");
        row1.put("yem_textfield5", "约翰内斯堡");
        row1.put("yem_textfield6", "内罗毕");
        row1.put("yem_textfield7", "2025-12-06");
        row1.put("yem_textfield8", "5");
        list.add(row1);

        Map<String, String> row2 = new LinkedHashMap<>();
        row2.put("yem_textfield", "2025-12-11");
        row2.put("yem_textfield1", "3");
        row2.put("yem_textfield2", "CAR-EG-001");
        row2.put("yem_textfield3", "CU-2025-092");
        row2.put("yem_textfield4", "EG-ET-001");
        row2.put("yem_textfield5", "开罗");
        row2.put("yem_textfield6", "亚的斯亚贝巴");
        row2.put("yem_textfield7", "2025-12-07");
        row2.put("yem_textfield8", "1");
        list.add(row2);

        Map<String, String> row3 = new LinkedHashMap<>();
        row3.put("yem_textfield", "2025-12-12");
        row3.put("yem_textfield1", "4");
        row3.put("yem_textfield2", "CAR-TZ-001");
        row3.put("yem_textfield3", "CO-2025-101");
        row3.put("yem_textfield4", "TZ-UG-001");
        row3.put("yem_textfield5", "达累斯萨拉姆");
        row3.put("yem_textfield6", "坎帕拉");
        row3.put("yem_textfield7", "2025-12-07");
        row3.put("yem_textfield8", "1");
        list.add(row3);

        Map<String, String> row4 = new LinkedHashMap<>();
        row4.put("yem_textfield", "2025-12-22");
        row4.put("yem_textfield1", "14");
        row4.put("yem_textfield2", "CAR-ZA-002");
        row4.put("yem_textfield3", "CU-2025-108");
        row4.put("yem_textfield4", "ZA-KE-002");
        row4.put("yem_textfield5", "约翰内斯堡");
        row4.put("yem_textfield6", "内罗毕");
        row4.put("yem_textfield7", "2025-12-08");
        row4.put("yem_textfield8", "0");
        list.add(row4);

        Map<String, String> row5 = new LinkedHashMap<>();
        row5.put("yem_textfield", "2025-12-18");
        row5.put("yem_textfield1", "10");
        row5.put("yem_textfield2", "CAR-ZM-001");
        row5.put("yem_textfield3", "SP-2025-115");
        row5.put("yem_textfield4", "ZM-CD-001");
        row5.put("yem_textfield5", "卢萨卡");
        row5.put("yem_textfield6", "科卢韦齐");
        row5.put("yem_textfield7", "2025-12-10");
        row5.put("yem_textfield8", "0");
        list.add(row5);
        return list;
    }

    /**
     * 往明细表格插入预设数据
     */
    private void initEntryData() {
        IDataModel model = this.getModel();
        List<Map<String, String>> presetDetailData = getPresetDetailData();
        // The row index follows the list order, so the five preset rows land at entry rows 0 to 4.
        int i = 0;
        for (Map<String, String> presetDetailDatum : presetDetailData) {
            for (Map.Entry<String, String> entry : presetDetailDatum.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // Each map key is used directly as the field key, and the value is written as text
                // into row i.
                model.setValue(key, value, i);
            }
            i++;
        }
    }

    /**
     * 初始化当前在途-当月到达柱状图
     */
    private void initInTransitVsArrivedBarChart() {
        // 获取柱状图控件（需在表单设计器中创建名为yem_barchartap的柱状图控件）
        HistogramChart barchart = this.getControl("yem_barchartap");

        // 设置基础样式
        this.setHistogramChartStyle(barchart);

        // 配置X轴（月份分类轴）
        Axis x = barchart.createXAxis("月份", AxisType.category);

        // 配置Y轴（数值轴）
        Axis y = barchart.createYAxis("数量（车次）", AxisType.value);

        // 获取当前月份和之前5个月的月份名称
        LocalDate today = LocalDate.now();
        // Six slots, oldest month first: index 0 is five months before today and index 5 is the
        // current month.
        String[] months = new String[6];
        for (int i = 5; i >= 0; i--) {
            LocalDate date = today.minusMonths(i);
            // For i = 5 the label goes to months[0]; for i = 0 it goes to months[5]. The pattern
            // prints a four-digit year and the month without a leading zero.
            months[5 - i] = date.format(DateTimeFormatter.ofPattern("yyyy年M月"));
        }
        // Category labels must stay the same length as each series array below (six), because
        // values pair with labels by position.
        x.setPropValue("data", months);

        // 模拟当前在途数据（与近6个月一一对应）
        Number[] inTransitData = {45, 52, 48, 61, 58, 55};
        // 模拟当前到达数据（与近6个月一一对应）
        Number[] arrivedData = {42, 48, 51, 56, 59, 62};

        // 创建当前在途柱状系列
        BarSeries series1 = barchart.createBarSeries("当月在途");
        // Values are fixed and pair by index with the months array, so the first value always
        // belongs to the oldest month whatever today's date is.
        series1.setData(inTransitData);
        // Both series use the same 20% width so the two bars of a month sit side by side at equal
        // size.
        series1.setBarWidth("20%");

        // 创建当前到达柱状系列
        BarSeries series2 = barchart.createBarSeries("当月到达");
        series2.setData(arrivedData);
        series2.setBarWidth("20%");

        // 设置系统提供样式（悬停弹窗和图例）
        barchart.setShowTooltip(true);
        // This runs after setHistogramChartStyle has called setShowLegend(true), so the value last
        // set for this chart is false.
        barchart.setShowLegend(false);

        // 刷新图表使数据生效
        barchart.refresh();
    }

    /**
     * 设置柱状图基础样式
     */
    private void setHistogramChartStyle(HistogramChart barchart) {
        // 清空图表原有数据
        barchart.clearData();

        // 配置标题显示
        barchart.setShowTitle(true);
        // The title is switched on but given empty text.
        barchart.setTitlePropValue("text", "");

        // 启用图例（底部水平展示）
        barchart.setShowLegend(true);
        barchart.setLegendVertical(false);
        // The legend is laid out horizontally, 10 from the bottom edge. It only applies if the
        // caller leaves the legend shown.
        barchart.setLegendPropValue("bottom", 10);

        // The left and top margins leave room for the Y-axis labels and the area above the bars.
        barchart.setMargin(Position.left,"15px");
        barchart.setMargin(Position.top,"30px");

        // 启用悬停弹窗
        barchart.setShowTooltip(true);
    }





    /**
     * 初始化所有饼图（三个独立饼图）
     */
    private void initAllPieCharts() {
        // 获取三个饼图控件引用
        PieChart pie1 = this.getControl("yem_piechart1");  // 第一个饼图（KCM）
        PieChart pie2 = this.getControl("yem_piechart2");  // 第二个饼图（TFM）
        PieChart pie3 = this.getControl("yem_piechart3");  // 第三个饼图（汇总）

        // The values sum to 10000, so each percentage in the label text equals value / 100 (for
        // example 4800 gives 48%). The percentages are typed into the names, not computed, so
        // changing a value means editing its label too.
        ItemValue[] kcmData = new ItemValue[]{
                new ItemValue("铜精矿 48%", new BigDecimal("4800")),
                new ItemValue("钴产品 28%", new BigDecimal("2800")),
                new ItemValue("硫酸 16%", new BigDecimal("1600")),
                new ItemValue("其他 8%", new BigDecimal("800"))
        };
        // The colour array is passed along, but setupPieChart does not apply it to the series.
        setupPieChart(pie1, "KCM-矿山", kcmData,
                new String[]{"#E15759", "#F28E2B", "#76B7B2", "#B07AA1"});

        //TFM 饼图数据
        ItemValue[] tfmData = new ItemValue[]{
                new ItemValue("铜矿石 52%", new BigDecimal("5200")),
                new ItemValue("钴精矿 31%", new BigDecimal("3100")),
                new ItemValue("废石 11%", new BigDecimal("1100")),
                new ItemValue("其他 6%", new BigDecimal("600"))
        };
        // The TFM values also sum to 10000 (5200 + 3100 + 1100 + 600), matching the label
        // percentages the same way.
        setupPieChart(pie2, "TFM-矿山", tfmData,
                new String[]{"#59A14F", "#EDC948", "#B07AA1", "#FF9DA7"});

        // 第三个饼图（汇总）- 20,000吨
        ItemValue[] totalData = new ItemValue[]{
                new ItemValue("TFM产出 44%", new BigDecimal("8800")),
                new ItemValue("KCM产出 42%", new BigDecimal("8400")),
                new ItemValue("在途/仓储 14%", new BigDecimal("2800"))
        };
        // The summary values sum to 20000, so 8800 is 44%, 8400 is 42% and 2800 is 14%, as written
        // in the names.
        setupPieChart(pie3, "汇总", totalData,
                new String[]{"#4E79A7", "#F28E2B", "#E15759"});
    }

    /**
     * 配置单个饼图（通用方法）
     *
     * @param chart 饼图控件引用
     * @param title 饼图标题（用于系列名称）
     * @param data  饼图数据项
     * @param colors 饼图颜色数组（当前未使用）
     */
    private void setupPieChart(PieChart chart, String title, ItemValue[] data, String[] colors) {
        // 配置图表通用属性
        chart.setShowTooltip(true);
        // Tooltips stay on while the legend is off, so slice names appear only on hover or in the
        // inside labels configured below.
        chart.setShowLegend(false);

        // 创建饼图系列
        PieSeries serie = chart.createPieSeries(title);
        // The 80% radius with the centre pushed down to 60% vertically leaves space above the pie.
        serie.setRadius("80%");
        serie.setCenter("50%", "60%");

        // This Label object sets a 16 font size. The label map applied later through setPropValue
        // gives a 10 size for the normal state.
        Label label = new Label();
        label.setFontSize("16");
        serie.setLabel(label);

        // 设置系列数据
        serie.setData(data);

        // 配置标签显示（ECharts 格式）
        Map<String, Object> labelMap = new HashMap<>(8);

        // The normal state draws labels inside each slice in white at size 10.
        Map<String, Object> normalMap = new HashMap<>(8);
        normalMap.put("show", true);
        normalMap.put("position", "inside");
        normalMap.put("fontSize", 10);
        normalMap.put("color", "#fff");

        // The rich map defines named text styles b, hr, c and per, in ECharts rich-text form. The
        // hr style is a full-width 1-pixel white line with zero height, used as a divider.
        Map<String, Object> richMap = new HashMap<>(8);
        Map<String, Object> bMap = new HashMap<>();
        bMap.put("fontSize", 10);
        bMap.put("color", "#fff");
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
        richMap.put("c", cMap);

        Map<String, Object> perMap = new HashMap<>();
        perMap.put("fontSize", 10);
        perMap.put("color", "#fff");
        richMap.put("per", perMap);

        normalMap.put("rich", richMap);
        labelMap.put("normal", normalMap);

        // Raw properties are set after setData and setLabel, so this label map is part of the
        // series before refresh sends it.
        serie.setPropValue("label", labelMap);

        // 刷新图表使配置生效
        chart.refresh();
    }


    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        String callBackId = e.getName();
        IFormView view = this.getView();
    }

    /**
     * 在地图上绘制所有车辆
     */
    private void drawVehiclesOnMap() {
        // Each call posts one mark. The vehicle numbers match the fifth column of the preset entry
        // rows, and the coordinates are given as latitude, then longitude strings.
        drawVehicleAtLocation("-6.0", "32.5", "ZA-KE-001", MapIconEnums.TRUCK_LOCATE);

        drawVehicleAtLocation("15.5", "32.5", "EG-ET-001", MapIconEnums.TRUCK_LOCATE);

        drawVehicleAtLocation("-1.95", "30.06", "TZ-UG-001", MapIconEnums.TRUCK_LOCATE);

        drawVehicleAtLocation("-15.42", "28.28", "ZA-KE-002", MapIconEnums.TRUCK_LOCATE);

        drawVehicleAtLocation("-12.53", "27.88", "ZM-CD-001", MapIconEnums.TRUCK_LOCATE);
        // The view is set after all marks have been posted, so in the map-loaded sequence SET_VIEW
        // is the last message sent.
        this.initMapCenter();

    }

    /**
     * 在指定位置绘制车辆标点
     */
    private void drawVehicleAtLocation(String latitude, String longitude, String vehicleNo,
                                       MapIconEnums iconEnum) {
        MapMessage message = new MapMessage();
        // The message type is DRAW_SHIP even for vehicles. Only the icon enum passed in makes the
        // mark a truck.
        message.setType(MapMessageType.DRAW_SHIP);
        MarkData data = new MarkData();
        // A new random UUID per call means calling this twice for the same vehicle yields two
        // different mark ids.
        data.setMarkId(UUID.randomUUID().toString());
        data.setMarkName(vehicleNo);
        data.setLatitude(latitude);
        data.setLongitude(longitude);

        // ========== 弹窗信息 popupData ==========
        List<Map<String, String>> popupData = Lists.newArrayList();

        // 第一组：基础信息
        Map<String, String> basicInfo = Maps.newHashMap();
        basicInfo.put("车辆号", vehicleNo);

        // Apart from the vehicle number and the coordinates, every popup value is a fixed string,
        // the same for all vehicles.
        basicInfo.put("注册日期", "2020");
        basicInfo.put("车牌号", "LAND-" + vehicleNo);
        basicInfo.put("车辆类型", "货车");
        basicInfo.put("国籍", "ZA");
        popupData.add(basicInfo);

        // 第二组：规格信息
        Map<String, String> specInfo = Maps.newHashMap();

        specInfo.put("车辆长度(米)", "12");
        specInfo.put("车辆宽度(米)", "2.5");
        specInfo.put("车辆高度(米)", "3");
        specInfo.put("装载量", "25T");
        specInfo.put("载重(KG)", "25000");
        popupData.add(specInfo);

        // 第三组：实时位置信息
        Map<String, String> positionInfo = Maps.newHashMap();

        // The coordinates shown in the popup are the same strings given to setLatitude and
        // setLongitude, so the popup always matches the mark's position.
        positionInfo.put("纬度(度)", latitude);
        positionInfo.put("经度(度)", longitude);
        positionInfo.put("速度(km/h)", "60");
        positionInfo.put("行驶方向(度)", "180");
        positionInfo.put("运输状态", "在途");
        popupData.add(positionInfo);

        // 第四组：航程信息
        Map<String, String> voyageInfo = Maps.newHashMap();

        voyageInfo.put("下一站", "内罗毕");
        voyageInfo.put("预计到达时间(UTC)", "2025-12-15 10:00");
        voyageInfo.put("更新时间(UTC+8)", "2025-12-08 15:00");
        popupData.add(voyageInfo);

        data.setPopupData(popupData);

        // ========== TAB 页签数据 ==========
        List<Map<String, String>> tabData = Lists.newArrayList();

        // TAB 标题：业务信息
        Map<String, String> businessTab1 = Maps.newHashMap();
        // The first tabData entry holds only a title, and the maps after it carry that tab's
        // key-value content.
        businessTab1.put("title", "业务信息");
        tabData.add(businessTab1);

        Map<String, String> tabInfo1 = Maps.newHashMap();
        tabInfo1.put("合同号", "CU-2025-0089");
        tabInfo1.put("销售组织", "非洲矿业集团");
        tabInfo1.put("销售部门", "物流部");
        tabInfo1.put("销售员", "王明");
        tabInfo1.put("订货客户", "KCM Mining Ltd.");
        tabData.add(tabInfo1);

        Map<String, String> businessTab2 = Maps.newHashMap();
        businessTab2.put("价格条款", "FCA");
        businessTab2.put("贸易国别", "肯尼亚");
        businessTab2.put("贸易商品", "铜精矿");
        businessTab2.put("结算币", "美元");
        tabData.add(businessTab2);

        Map<String, String> businessTab3 = Maps.newHashMap();
        businessTab3.put("数量", "25.0吨");
        businessTab3.put("金额", "$45000");
        tabData.add(businessTab3);

        // 货物信息
        Map<String, String> cargoTab1 = Maps.newHashMap();
        cargoTab1.put("货物类型", "铜精矿");
        cargoTab1.put("包装方式", "袋装");
        cargoTab1.put("件数", "500");
        cargoTab1.put("毛重", "25000");
        tabData.add(cargoTab1);

        data.setTabData(tabData);

        // ========== 预览卡片数据 ==========
        List<Map<String, String>> previewData = Lists.newArrayList();
        Map<String, String> previewInfo = Maps.newHashMap();
        previewInfo.put("车辆号", vehicleNo);
        // 生成CAR-开头、7位数字的随机运单号
        Random random = new Random();
        int min = 1000000; // 7位数的最小值
        int max = 9999999; // 7位数的最大值
        // nextInt(9999999 - 1000000 + 1) returns 0 to 8999999. Adding 1000000 gives 1000000 to
        // 9999999, so the number always has seven digits. A new value is drawn on each call, so it
        // differs between calls.
        int randomNum = min + random.nextInt(max - min + 1);
        String randomWbNo = "CAR-"+randomNum;
        previewInfo.put("运单号", randomWbNo);
        previewData.add(previewInfo);
        data.setPreviewData(previewData);
        // ALWAYS keeps the preview card showing without a click, while setDefaultOpenPopup(false)
        // leaves the detailed popup closed.
        data.setPreviewShowType(ShowTypeEnums.ALWAYS);

        // ========== 图标配置 ==========
        data.setIconUrl(iconEnum.getUrl());
        data.setIconWidth(iconEnum.getIconWidth());
        data.setIconHeight(iconEnum.getIconHeight());
        data.setIconScale(iconEnum.getIconScale());
        data.setIconOffsetX(iconEnum.getIconOffsetX());
        data.setIconOffsetY(iconEnum.getIconOffsetY());
        // The angle is fixed at 0, so the icon does not follow the direction value shown in the
        // popup.
        data.setIconAngle(0d);  // 图标角度

        // ========== 其他配置 ==========
        data.setDefaultOpenPopup(false);

        // The MarkData becomes the payload, and sendPostMessage adds the page id before posting.
        message.setPayload(data);
        this.sendPostMessage(message);
    }

    /**
     * 初始化中心点以及放大层级
     */
    private void initMapCenter() {
        // 设置地图中心位置
        MapMessage setViewMessage = new MapMessage();
        setViewMessage.setType(MapMessageType.SET_VIEW);
        SetViewData setViewPayload = new SetViewData();
        // Zoom 4 centred on latitude 0, longitude 25.
        setViewPayload.setZoom(4);  // 设置缩放级别为4
        setViewPayload.setLatitude(0.0);
        setViewPayload.setLongitude(25.0);
        setViewMessage.setPayload(setViewPayload);
        this.sendPostMessage(setViewMessage);
    }

    private void initMapBoard(){
        // 设置可视区域
        MapMessage fitBoundsMessage = new MapMessage();
        fitBoundsMessage.setType(MapMessageType.FIT_BOUNDS);
        FitBoundsData fitBoundsPayload = new FitBoundsData();
        // Bounds are sent as left, bottom, right and top values. In customEvent this message goes
        // out before the marks and the SET_VIEW from initMapCenter.
        fitBoundsPayload.setLeft(-85.0);
        fitBoundsPayload.setBottom(-1000000.0);
        fitBoundsPayload.setRight(85.0);
        fitBoundsPayload.setTop(1000000.0);
        fitBoundsMessage.setPayload(fitBoundsPayload);
        this.sendPostMessage(fitBoundsMessage);



    }

    private void sendPostMessage(MapMessage data) {
        // The current page id is stamped on every outgoing MapMessage, so the map page can tell
        // which form sent it.
        String pageId = this.getView().getPageId();
        data.setPageId(pageId);
        IFrameMessage message = new IFrameMessage();
        MapMessageType type = data.getType();
        // The IFrame message type is the enum constant's name, such as SET_VIEW, and the full
        // MapMessage goes in as content.
        message.setType(type.name());
        message.setContent(data);
        // The origin is the MAP value as extended in afterCreateNewData, including the page id
        // query.
        message.setOrigin(this.MAP);
        IFrame map = this.getMap();
        // getMap is looked up again on each send. The null check exists only in
        // afterCreateNewData.
        map.postMessage(message);

    }

    private IFrame getMap() {
        return this.getControl("yem_iframe");
    }


    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        IFormView view = this.getView();
        String pageId = view.getPageId();
        String name = e.getEventName();
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        // Events whose key is not this page's id are ignored, so each dashboard instance reacts
        // only to events addressed to its own page id.
        if(!pageId.equals(key)){
            return;
        }
        // Only invokeCustomEvent events move on to JSON parsing.
        if(!"invokeCustomEvent".equals(name)){
            return;
        }
        // The event arguments must be a JSON object whose content object carries an event string.
        // Events without content are dropped.
        JSONObject obj = JSON.parseObject(eventArgs);
        if(!obj.containsKey("content")){
            return;
        }
        JSONObject content = obj.getJSONObject("content");
        // Only the map-loaded event goes further. Any other event name, or a missing event key,
        // returns without sending anything.
        if(!content.containsKey("event") || !"map-loaded".equals(content.getString("event"))){
            return;
        }
        // Bounds are sent first, then the vehicle marks, and then the view centre from inside
        // drawVehiclesOnMap, so that order reaches the map page.
        this.initMapBoard();
        this.drawVehiclesOnMap();
    }
}
