/*
 * Drives a road-freight tracking form: it fills route summary cards, a bill card and a step wizard
 * from fixed JSON data, and sends drawing messages to a map page embedded in an iframe. On
 * creation the page either lists routes or, when opened with a params map holding yem_bol,
 * searches that bill at once; search, back, card clicks and grid double-clicks then switch between
 * the summary view and the bill view. Label text written through the set helpers is also stored in
 * the page cache under PREFIX_ plus the label key, and later steps read card titles and trip
 * fields back through get, so labels must be filled before the wizard and map code reads them. The
 * page cache also holds the focused card key and the current page name. Map work is queued as
 * client callbacks (map-init, search, clear) and done in clientCallBack, while a map-loaded custom
 * event triggers the first view, statistics and vehicle markers.
 */
package yem.wm.gs.trsnport.bill.carfreight.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.nacos.common.utils.StringUtils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.IFrameMessage;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Wizard;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.IFrame;
import kd.bos.form.control.Label;
import kd.bos.form.control.StepsOption;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.commons.compress.utils.Lists;

import yem.base.common.utils.DateUtil;
import yem.base.common.utils.YEM;
import yem.wm.conmmon.common.DateUtils;
import yem.wm.gs.service.map.dal.FitBoundsData;
import yem.wm.gs.service.map.dal.MapMessage;
import yem.wm.gs.service.map.dal.MarkData;
import yem.wm.gs.service.map.dal.MarkerStyle;
import yem.wm.gs.service.map.dal.SetViewData;
import yem.wm.gs.service.map.dal.StatisticsData;
import yem.wm.gs.service.map.dal.TrajectoryData;
import yem.wm.gs.service.map.dal.TrajectoryPoint;
import yem.wm.gs.service.map.enums.MapIconEnums;
import yem.wm.gs.service.map.enums.MapMessageType;
import yem.wm.gs.service.map.enums.ShowTypeEnums;
import yem.wm.gs.trsnport.bill.seafreight.dynamic.dto.TrajectoryInfo;
import yem.wm.gs.trsnport.bill.seafreight.dynamic.enums.ShippingStatusConstants;

/**
 * Form plugin that also listens to row double clicks on the four summary grids; its only instance
 * field is the map address, and everything else shared between handlers lives in the page cache.
 */
public class CarTrackingFormPlugin extends AbstractFormPlugin implements Plugin, RowClickEventListener {

    /**
     * Number of bill cards (yem_card_N) the page shows; every loop that fills, shows or indexes
     * bill cards stops at this bound, so with 1 only the first bill of a search is displayed even
     * when a contract yields several.
     */
    private static final int bolCardMaxCapacity = 1;
    /**
     * Number of route summary cards (yem_card_ent_N) and their entry grids yem_ent_N;
     * initVoyageData fills at most this many routes and registerListener expects a grid for each
     * index from 1 to 4.
     */
    private static final int sumCardMaxCapacity = 4;


    /**
     * Address of the map page; afterCreateNewData appends the page id as a query parameter, and
     * the resulting string is both the iframe source and the origin set on every message sent to
     * the map.
     */
    private String MAP = "https://map.example";

    // ========== 核心初始化方法 ==========

    @Override
    public void afterCreateNewData(EventObject e) {
        // Resets card visibility and the cache first, then appends the page id to the map address
        // so later map loads and messages carry it. A caller passing a params map that contains
        // yem_bol gets that number written to the header and a search run straight away; any other
        // opening fills the route summary cards instead. The branch tests only for the params key,
        // so params without yem_bol leave every summary card hidden.
        super.afterCreateNewData(e);

        handleInit();
        IDataModel model = this.getModel();
        IFormView view = this.getView();

        String pageId = view.getPageId();
        this.MAP += "?pageId=" + pageId;

        FormShowParameter fsp = view.getFormShowParameter();
        Map<String, Object> data = fsp.getCustomParams();
        // 判断是否是有参数的跳转
        if (data.containsKey("params")) {
            // The cast is unchecked: a params value that is not a Map throws ClassCastException
            // here.
            @SuppressWarnings("unchecked")
            Map<String, Object> params = (Map<String, Object>) data.get("params");

            // 处理运单号参数
            if (params.containsKey("yem_bol")) {
                // Calling toString means a yem_bol key mapped to null throws NullPointerException
                // instead of falling back to the summary view.
                String yemBol = params.get("yem_bol").toString();
                model.setValue("yem_bol", yemBol);
                handleSearch();
            }
        } else {
            // 初始化案例航线航次
            initVoyageData();
        }
    }

    /**
     * Puts the page in its initial mode: focus goes to the first bill card, current_page becomes
     * init, every bill and summary card is hidden and only the summary list panel stays visible.
     * Summary cards reappear only through initVoyageData, the one method that sets yem_card_ent_N
     * visible again, so callers that want them must run it afterwards.
     */
    private void handleInit() {
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        // The focus value must be a card key ending in its index, because getCurrentFocusIdx and
        // the map-init callback parse the number after the last underscore.
        cache.put("current_focus", "yem_card_1");
        cache.put("current_page", "init");
        // 初始化的页面  卡片默认隐藏
        for (int i = 1; i <= bolCardMaxCapacity; i++) {
            view.setVisible(false, "yem_card_" + i);
        }
        for (int i = 1; i <= sumCardMaxCapacity; i++) {
            view.setVisible(false, "yem_card_ent_" + i);
        }
        view.setVisible(false, "yem_timestep");
        view.setVisible(true, "yem_sumlist");
        view.setVisible(false, "yem_bollist");
        view.setVisible(false, "yem_btn_back");
    }

    /**
     * Returns from the bill view to the summary view by re-running the initial layout and route
     * list, then clearing the header search fields. The map reset, statistics and all-vehicle
     * markers are not sent here; they happen in clientCallBack's clear branch, which this method
     * only queues.
     */
    private void handleBack() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        handleInit();
        initVoyageData();
        view.addClientCallBack("clear");

        model.setValue("yem_contract", null);
        model.setValue("yem_bol", null);
        model.setValue("yem_vesselname", null);
        model.setValue("yem_voyage", null);
    }

    /**
     * Fills summary cards from getPresetVoyageData, one route per card. With the three routes
     * built there, cards 1 to 3 get port labels and trip rows and are made visible, while card 4
     * stays hidden from handleInit. Each card's grid is emptied before rows are added, so calling
     * this again, as handleBack does, does not duplicate trips.
     */
    private void initVoyageData() {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        JSONArray responseArray = getPresetVoyageData();
        // 填充数据信息
        for (int i = 0; i < responseArray.size() && i <= sumCardMaxCapacity - 1; i++) {
            int idx = i + 1;
            JSONObject object = (JSONObject) responseArray.get(i);
            String pol = object.getString("polName");
            String pod = object.getString("podName");
            String polEn = object.getString("polNameEn");
            String podEn = object.getString("podNameEn");
            // A route's data array must be present: the loop below calls size on it without a null
            // check.
            JSONArray data = object.getJSONArray("data");
            set(idx, "yem_ent_pol_", pol);
            set(idx, "yem_ent_pod_", pod);
            set(idx, "yem_ent_polen_", polEn);
            set(idx, "yem_ent_poden_", podEn);
            view.setVisible(true, "yem_card_ent_" + idx);

            // Clearing the grid first makes the row index j used in setValue match the row just
            // appended by createNewEntryRow.
            model.deleteEntryData("yem_ent_" + idx);
            for (int j = 0; j < data.size(); j++) {
                JSONObject sub = (JSONObject) data.get(j);
                String shipName = sub.getString("shipName");
                String voyage = sub.getString("voyage");
                String bol = sub.getString("bol");
                // eta and etd are epoch milliseconds; getLong returns a Long, and a missing value
                // would throw NullPointerException when unboxed for new Date, so every trip must
                // carry both.
                String eta = DateUtil.formatDate(new Date(sub.getLong("eta")));
                String etd = DateUtil.formatDate(new Date(sub.getLong("etd")));

                model.createNewEntryRow("yem_ent_" + idx);
                model.setValue("yem_e_shipname_" + idx, shipName, j);
                model.setValue("yem_e_voy_" + idx, voyage, j);
                model.setValue("yem_e_eta_" + idx, eta, j);
                model.setValue("yem_e_etd_" + idx, etd, j);
                model.setValue("yem_e_bol_" + idx, bol, j);
            }
        }
    }

    /**
     * 预置陆运航线航次数据
     */
    private JSONArray getPresetVoyageData() {
        // Builds route data in the shape initVoyageData reads: an array of routes, each with
        // Chinese and English departure and arrival names and a data array of trips holding
        // vehicle name (shipName), trip number (voyage), bill number (bol) and epoch-millisecond
        // eta and etd. Times are offsets from the current clock, so the dates shown shift with
        // each call.
        JSONArray data = new JSONArray();

        // 航线1: 约翰内斯堡到内罗毕
        JSONObject route1 = new JSONObject();
        route1.put("polName", "约翰内斯堡");
        route1.put("podName", "内罗毕");
        route1.put("polNameEn", "Johannesburg");
        route1.put("podNameEn", "Nairobi");

        JSONArray route1Data = new JSONArray();
        JSONObject trip1 = new JSONObject();
        trip1.put("shipName", "ZA-KE-001");
        trip1.put("voyage", "202412-01");
        trip1.put("bol", "CAR-ZA-001");
        // The int product 5*24*60*60 = 432,000 is widened by multiplying with 1000L, giving
        // 432,000,000 ms, five days, without int overflow.
        trip1.put("eta", System.currentTimeMillis() + 5 * 24 * 60 * 60 * 1000L); // 5天后
        trip1.put("etd", System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L); // 2天前
        route1Data.add(trip1);

        JSONObject trip2 = new JSONObject();
        trip2.put("shipName", "ZA-KE-002");
        trip2.put("voyage", "202412-02");
        trip2.put("bol", "CAR-ZA-002");
        trip2.put("eta", System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L); // 7天后
        trip2.put("etd", System.currentTimeMillis());
        route1Data.add(trip2);

        // Trips for a route are attached as a JSONArray under data, the key initVoyageData reads
        // with getJSONArray.
        route1.put("data", route1Data);
        data.add(route1);

        // 航线2: 开罗到亚的斯亚贝巴
        JSONObject route2 = new JSONObject();
        route2.put("polName", "开罗");
        route2.put("podName", "亚的斯亚贝巴");
        route2.put("polNameEn", "Cairo");
        route2.put("podNameEn", "Addis Ababa");

        JSONArray route2Data = new JSONArray();
        JSONObject trip3 = new JSONObject();
        trip3.put("shipName", "EG-ET-001");
        trip3.put("voyage", "202412-03");
        trip3.put("bol", "CAR-EG-001");
        trip3.put("eta", System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L); // 3天后
        trip3.put("etd", System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000L); // 1天前
        route2Data.add(trip3);

        route2.put("data", route2Data);
        data.add(route2);

        // 航线3: 达累斯萨拉姆到坎帕拉
        JSONObject route3 = new JSONObject();
        route3.put("polName", "达累斯萨拉姆");
        route3.put("podName", "坎帕拉");
        route3.put("polNameEn", "Dar es Salaam");
        route3.put("podNameEn", "Kampala");

        JSONArray route3Data = new JSONArray();
        JSONObject trip4 = new JSONObject();
        trip4.put("shipName", "TZ-UG-001");
        trip4.put("voyage", "202412-04");
        trip4.put("bol", "CAR-TZ-001");
        trip4.put("eta", System.currentTimeMillis() + 4 * 24 * 60 * 60 * 1000L); // 4天后
        trip4.put("etd", System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000L); // 1天前
        route3Data.add(trip4);

        route3.put("data", route3Data);
        data.add(route3);

        return data;
    }

    /**
     * Handles a double click on a summary grid: the grid key yem_ent_3 yields idx 3 from the text
     * after the last underscore, and with a row selected the grid's bill, vehicle and trip values
     * are copied into the header fields and a search callback is queued. The contract is cleared
     * so handleSearch works from the bill number alone. With no selected row nothing happens.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        RowClickEventListener.super.entryRowDoubleClick(e);
        EntryGrid source = (EntryGrid) e.getSource();
        IFormView view = this.getView();
        String key = source.getKey();
        IDataModel model = this.getModel();
        int idx = Integer.parseInt(key.substring(key.lastIndexOf("_") + 1));
        int[] rows = source.getSelectRows();
        if (rows.length > 0) {
            int j = rows[0];
            model.setValue("yem_bol", model.getValue("yem_e_bol_" + idx), j);
            model.setValue("yem_contract", null);
            model.setValue("yem_vesselname", model.getValue("yem_e_shipname_" + idx), j);
            model.setValue("yem_voyage", model.getValue("yem_e_voy_" + idx), j);

            // The search itself runs later in clientCallBack's search branch, which reads the
            // header values set above.
            view.addClientCallBack("search");
        }
    }


    // ========== 初始化方法 ==========

    /**
     * 设置默认图片
     */
    private void setDefaultPicture() {
        // Loads a yem_gs_bdpicture record from cache with an empty filter array and, when one
        // comes back, copies its yem_picture value to the form's picture field; nothing is written
        // when the lookup is empty.
        IDataModel model = this.getModel();
        DynamicObject picture = BusinessDataServiceHelper.loadSingleFromCache("yem_gs_bdpicture", new QFilter[]{
        });
        if (YEM.isNotEmpty(picture)) {
            model.setValue("yem_picture", picture.get("yem_picture"));
        }
    }

    /**
     * 初始化陆运统计信息
     */
    private void initStatisticsInfo() {
        // Turns the fixed totals into StatisticsData entries, adding one only for each key
        // present, so a missing count is left off the panel rather than shown as zero. The list
        // goes to the map as a single INIT_STATS message.
        JSONObject response = getPresetStatisticsInfo();
        List<StatisticsData> msg = Lists.newArrayList();
        if (response.containsKey("totalCount")) {
            msg.add(new StatisticsData("总车辆数", response.getString("totalCount"), null));
        }
        if (response.containsKey("onWayCount")) {
            msg.add(new StatisticsData("在途车辆数", response.getString("onWayCount"), null));
        }
        if (response.containsKey("arrivedCount")) {
            msg.add(new StatisticsData("运抵车辆数", response.getString("arrivedCount"), null));
        }
        if (response.containsKey("willArrivedCount")) {
            msg.add(new StatisticsData("即将到达", response.getString("willArrivedCount"), null));
        }
        MapMessage mapMessage = new MapMessage();
        mapMessage.setType(MapMessageType.INIT_STATS);
        mapMessage.setPayload(msg);
        sendPostMessage(mapMessage);
    }

    /**
     * 预置统计信息
     */
    private JSONObject getPresetStatisticsInfo() {
        // Counts are strings, matching the getString reads in initStatisticsInfo; with these
        // values the map shows 25 in total, 18 on the way, 5 arrived and 2 arriving soon.
        JSONObject stats = new JSONObject();
        stats.put("totalCount", "25");
        stats.put("onWayCount", "18");
        stats.put("arrivedCount", "5");
        stats.put("willArrivedCount", "2");
        return stats;
    }

    /**
     * Registers click handlers for search, back and, for each bill card index, the card, its
     * box-info link and its relay-info link, then hooks this plugin as row listener on the summary
     * grids. Each grid from yem_ent_1 to yem_ent_4 must exist on the form for this loop to
     * register on it.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册按钮和卡片的点击事件
        this.addClickListeners("yem_btn_search", "yem_btn_back");

        for (int i = 1; i <= bolCardMaxCapacity; i++) {
            this.addClickListeners("yem_card_" + i);
            this.addClickListeners("yem_boxinfo_" + i);
            this.addClickListeners("yem_a_relayinfo_" + i);
        }

        for (int i = 1; i <= sumCardMaxCapacity; i++) {
            EntryGrid entryGrid = this.getView().getControl("yem_ent_" + i);
            entryGrid.addRowClickListener(this);
        }
    }

    /**
     * 处理按钮和卡片点击事件
     */
    @Override
    public void click(EventObject evt) {

        // Dispatches on the clicked control key with independent if checks rather than else-if.
        // Cards and links are matched by prefix and their index is the text after the last
        // underscore, so yem_boxinfo_1 looks up the bill number cached for yem_card_title_1.
        // Clicking the card that already has focus changes nothing; another card updates the focus
        // cache, then the wizard and the map.
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();

        // 点击查询
        if (key.equals("yem_btn_search")) {
            handleSearch();
        }
        // 点击返回
        if (key.equals("yem_btn_back")) {
            handleBack();
        }
        // 点击卡片
        if (key.startsWith("yem_card_")) {
            IPageCache cache = view.getPageCache();
            String currentFocus = cache.get("current_focus");
            // 点击的卡片不是当前聚焦的卡片  更新当前聚焦的卡片
            if (!key.equals(currentFocus)) {

                // The new focus is cached before handleCardFocusChange runs, because that method
                // and the later map-init callback read the focused index from the cache.
                cache.put("current_focus", key);

                handleCardFocusChange();
            }

        }
        // 点击装箱信息
        if (key.startsWith("yem_boxinfo_")) {

            String idx = key.substring(key.lastIndexOf("_") + 1);

            // get returns the raw bill number cached by set, not the label text, so the 运单号:
            // prefix shown on the card does not reach the popup form.
            String bol = get("yem_card_title_" + idx);

            Map<String, String> data = Maps.newHashMap();
            data.put("bol", bol);

            // The popup receives the bill number as custom parameter bol.
            openForm("yem_gs_sea_boxinfo", data);
        }
        // 点击中转信息
        if (key.startsWith("yem_a_relayinfo_")) {

            String idx = key.substring(key.lastIndexOf("_") + 1);

            String bol = get("yem_card_title_" + idx);

            Map<String, String> data = Maps.newHashMap();
            data.put("bol", bol);

            openForm("yem_gs_sea_relayinfo", data);
        }


    }

    /**
     * 统一处理弹窗的跳转
     *
     * @param formId 弹窗ID
     */
    private void openForm(String formId, Map<String, String> params) {
        // Opens formId as a modal dialog in add-new status and copies each params entry into its
        // custom parameters; an empty map opens the form without parameters.
        IFormView view = this.getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);

        // 以模态弹窗方式打开
        parameter.getOpenStyle().setShowType(ShowType.Modal);

        parameter.setFormId(formId);
        for (Map.Entry<String, String> e : params.entrySet()) {
            parameter.setCustomParam(e.getKey(), e.getValue());
        }

        view.showForm(parameter);


    }

    /**
     * 处理卡片焦点变更
     */
    private void handleCardFocusChange() {
        // Refreshes the step wizard for the bill on the newly focused card and queues map-init,
        // which clears the map and draws that bill's trajectory. It relies on click having stored
        // the new key in current_focus first.
        IFormView view = this.getView();
        int value = getCurrentFocusIdx();
        String bol = get("yem_card_title_" + value);
        updateBillStepStatusDataByBOL(bol);
        view.addClientCallBack("map-init");
    }

    /**
     * Parses the number after the last underscore of the cached focus key, so yem_card_1 gives 1.
     * The cache must hold a key ending in digits: handleInit stores yem_card_1, a missing value
     * throws NullPointerException and a non-numeric suffix NumberFormatException.
     */
    public int getCurrentFocusIdx() {
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        String currentFocus = cache.get("current_focus");
        return Integer.parseInt(currentFocus.substring(currentFocus.lastIndexOf("_") + 1));
    }


    /**
     * Switches to the bill view and works out which bill numbers to show. A contract number
     * expands to its bill set; if a bill number is also typed, the set is narrowed to that number,
     * so contract plus CAR-EG-001 gives {CAR-EG-001}, while contract plus a number outside the set
     * gives an empty filter and the typed number is then searched alone. With neither input an
     * error is shown after the view has already switched. The first bill then fills the card,
     * wizard and box labels, and map-init draws its route.
     */
    private void handleSearch() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        view.setVisible(true, "yem_timestep");
        view.setVisible(false, "yem_sumlist");
        view.setVisible(true, "yem_bollist");
        cache.put("current_page", "search");
        view.setVisible(true, "yem_btn_back");

        // 合同号
        String contract = (String) model.getValue("yem_contract");
        // A LinkedHashSet keeps the contract's bill order, which decides which bill lands on card
        // 1 and which one drives the wizard.
        LinkedHashSet<String> bol = Sets.newLinkedHashSet();
        if (YEM.isNotEmpty(contract)) {
            // 根据合同号查询运单编号
            bol = queryLadingBillNoByContractNo(contract);
        }
        // 输入的运单号
        String inputBol = (String) model.getValue("yem_bol");
        if (!bol.isEmpty() && YEM.isNotEmpty(inputBol)) {
            LinkedHashSet<String> filter = Sets.newLinkedHashSet();
            for (String s : bol) {
                if (s.equals(inputBol)) {
                    filter.add(inputBol);
                }
            }
            // 使用过滤后的运单
            bol = filter;
        }
        // 校验bol有无数据
        if (bol.isEmpty() && YEM.isEmpty(inputBol)) {
            view.showErrorNotification("输入有效数据!");
            return;
        }

        // Reached when no contract was given or the contract filter matched nothing; the typed
        // bill number is then searched on its own.
        if (bol.isEmpty() && YEM.isNotEmpty(inputBol)) {
            bol.add(inputBol);
        }

        // 设置面板 将卡片修改成可见
        for (int i = 1; i <= bol.size() && i <= bolCardMaxCapacity; i++) {
            // Shows only as many cards as there are bills, capped by bolCardMaxCapacity; cards
            // past that stay hidden from handleInit.
            view.setVisible(true, "yem_card_" + i);
        }
        // 显示卡片数据
        if (!bol.isEmpty()) {
            // Runs before the wizard update and the map-init callback because it writes the card
            // labels and their cache entries, including the title and the yem_ac_pod_ and
            // yem_ac_eta_ values that map-init and initPresetTrajectory read back.
            fetchBillInfoByBOL(bol);

            // bill有数据返回 当前聚焦的卡片更新
            updateBillStepStatusDataByBOL(bol.iterator().next());
            // 根据运单号获取箱号信息
            fetchBoxDataByBOL(bol);
            // 点击查询 初始化地图
            view.addClientCallBack("map-init");
        } else {
            view.showErrorNotification("未找到有效数据!");
        }
        String vesselname = (String) model.getValue("yem_vesselname");
        String voyage = (String) model.getValue("yem_voyage");

    }


    /**
     * 根据合同号查询运单号
     *
     * @param contract 合同号
     * @return 运单号集合
     */
    private LinkedHashSet<String> queryLadingBillNoByContractNo(String contract) {
        // Returns the same four bill numbers for any contract; their insertion order is the order
        // handleSearch, sortByReferenceNo and the card loops follow.
        LinkedHashSet<String> set = Sets.newLinkedHashSet();

        set.add("CAR-ZA-001");
        set.add("CAR-EG-001");
        set.add("CAR-TZ-001");
        set.add("CAR-ZA-002");

        return set;
    }

    /**
     * 根据运单号获取集装箱信息
     */
    private void fetchBoxDataByBOL(LinkedHashSet<String> bol) {
        // Maps each of the first bolCardMaxCapacity bill numbers to a card index in set order,
        // first bill to 1, then fills box labels only for bills that have a card. Box data for
        // bills past the visible cards is built but never written.
        JSONObject responseObject = getPresetBoxInfoByBOL(bol);
        // key为运单号 value 为箱子数据
        Map<String, List<JSONObject>> response =
                responseObject.toJavaObject(new TypeReference<Map<String, List<JSONObject>>>() {
                });
        // k: bol编号  v: 卡片序号
        Map<String, Integer> map = new LinkedHashMap<>();
        int index = 1;
        List<String> list = new ArrayList<>(bol);
        for (int i = 0; i < list.size() && i < bolCardMaxCapacity; i++) {
            String value = list.get(i);
            map.put(value, index++);
        }
        for (Map.Entry<String, List<JSONObject>> e : response.entrySet()) {
            String k = e.getKey();
            List<JSONObject> value = e.getValue();
            if (map.containsKey(k)) {
                int i = map.get(k);
                setBoxData(i, value);
            }
        }
    }

    /**
     * 预置根据BOL查询集装箱信息
     */
    private JSONObject getPresetBoxInfoByBOL(LinkedHashSet<String> bols) {
        // Returns an object keyed by bill number whose values are lists of box objects. Every
        // requested bill gets an entry; a bill without boxes listed here, such as CAR-ZA-002, maps
        // to an empty list, which setBoxData shows as 暂无数据 with a total of 0.
        JSONObject result = new JSONObject();

        for (String bolNo : bols) {
            List<JSONObject> boxes = new ArrayList<>();

            if ("CAR-ZA-001".equals(bolNo)) {
                // 南非运单 - 2个集装箱
                JSONObject box1 = new JSONObject();
                box1.put("ctnrNo", "CONT-ZA-001");
                box1.put("sealNo", "SEAL-001");
                box1.put("ctnrSize", "40");
                box1.put("ctnrType", "GP");
                box1.put("pkgs", "100");
                box1.put("gwgt", "15000");
                boxes.add(box1);

                JSONObject box2 = new JSONObject();
                box2.put("ctnrNo", "CONT-ZA-002");
                box2.put("sealNo", "SEAL-002");
                box2.put("ctnrSize", "40");
                box2.put("ctnrType", "HQ");
                box2.put("pkgs", "120");
                box2.put("gwgt", "18000");
                boxes.add(box2);

            } else if ("CAR-EG-001".equals(bolNo)) {
                // 埃及运单 - 1个集装箱
                JSONObject box1 = new JSONObject();
                box1.put("ctnrNo", "CONT-EG-001");
                box1.put("sealNo", "SEAL-003");
                box1.put("ctnrSize", "20");
                box1.put("ctnrType", "GP");
                box1.put("pkgs", "80");
                box1.put("gwgt", "12000");
                boxes.add(box1);

            } else if ("CAR-TZ-001".equals(bolNo)) {
                // 坦桑尼亚运单 - 1个集装箱
                JSONObject box1 = new JSONObject();
                box1.put("ctnrNo", "CONT-TZ-001");
                box1.put("sealNo", "SEAL-004");
                box1.put("ctnrSize", "40");
                box1.put("ctnrType", "GP");
                box1.put("pkgs", "150");
                box1.put("gwgt", "20000");
                boxes.add(box1);
            }

            result.put(bolNo, boxes);
        }

        return result;
    }

    /**
     * 填充箱信息
     *
     * @param i     第几卡片
     * @param value 箱子数据
     */
    private void setBoxData(int i, List<JSONObject> value) {
        // Collects each box field into its own set, so repeated values appear once: the two
        // CAR-ZA-001 boxes, both size 40, give 尺寸:40 but 箱型:GP,HQ in either order, while 箱子总数:2
        // counts boxes, not distinct values. Absent fields come back from get as empty strings,
        // which join drops.
        Set<String> boxnum = Sets.newHashSet();
        Set<String> sealno = Sets.newHashSet();
        Set<String> size = Sets.newHashSet();
        Set<String> type = Sets.newHashSet();
        Set<String> qty = Sets.newHashSet();
        Set<String> gwgt = Sets.newHashSet();
        for (JSONObject data : value) {
            boxnum.add(get(data, "ctnrNo"));
            sealno.add(get(data, "sealNo"));
            size.add(get(data, "ctnrSize"));
            type.add(get(data, "ctnrType"));
            qty.add(get(data, "pkgs"));
            gwgt.add(get(data, "gwgt"));

        }
        set(i, "yem_b_boxnum_", "箱号", join(boxnum));
        set(i, "yem_b_sealno_", "铅封号", join(sealno));
        set(i, "yem_b_size_", "尺寸", join(size));
        set(i, "yem_b_type_", "箱型", join(type));
        set(i, "yem_b_qty_", "件数", join(qty));
        set(i, "yem_b_gwgt_", "毛重", join(gwgt));
        set(i, "yem_b_totalqty_", "箱子总数", String.valueOf(value.size()));

    }

    /**
     * 将set集合拼成一个字符串
     *
     * @param set
     * @return 拼接好的字符串
     */
    private String join(Set<String> set) {
        // Drops blank entries with StringUtils.hasText and joins the rest with commas. Collecting
        // to a set gives no defined order, so values can come out in a different order from the
        // input. An empty or all-blank set gives the placeholder 暂无数据.
        set = set.stream()
                .filter(StringUtils::hasText)
                .collect(Collectors.toSet());
        if (set.isEmpty()) {
            return "暂无数据";
        }
        return String.join(",", set);
    }

    /**
     * 截取第一个
     *
     * @param joinedStr
     * @return
     */
    private String extractFirstItem(String joinedStr) {
        // Reverses join for a single value: empty input or the 暂无数据 placeholder gives an empty
        // string; otherwise the text is split on commas, each part trimmed, blanks dropped and
        // duplicates removed. Because the parts pass through a hash set, the value returned is
        // whichever the set yields first, not necessarily the leftmost one.
        if (StringUtils.isEmpty(joinedStr) || "暂无数据".equals(joinedStr)) {
            return "";
        }

        Set<String> set = Arrays.stream(joinedStr.split(","))
                .map(String::trim)           // 去除每个元素的前后空格
                .filter(StringUtils::hasText) // 过滤完全的空字符串
                .collect(Collectors.toSet()); // 去重，不保证顺序

        return set.isEmpty() ? "" : set.iterator().next();
    }


    /**
     * Reads a field as a string, returning an empty string when the key is absent or
     * YEM.isNotEmpty rejects its value, so the box sets in setBoxData receive an empty string in
     * place of null.
     */
    private String get(JSONObject data, String k) {
        if (data.containsKey(k) && YEM.isNotEmpty(data.get(k))) {
            return data.getString(k);
        }
        return "";
    }

    /**
     * 根据BOL查询单证信息
     *
     * @param bol 提单号列表
     */
    private void fetchBillInfoByBOL(LinkedHashSet<String> bol) {
        // Builds bill records for every requested bill, orders them as the set orders them,
        // attaches the relay flag, then fills card labels and vehicle details. Sorting first
        // matters because setBillInfo and fetchAISInfo both take the first bolCardMaxCapacity
        // records as cards 1 onward, so the order decides which bill each card shows.
        JSONArray response = getPresetBillInfoByBOL(bol);
        List<JSONObject> responseList = response.toJavaList(JSONObject.class);
        // 按BOL进行排序
        sortByReferenceNo(responseList, bol);
        // 获取是否中转
        Map<String, Boolean> isRelay = fetchIsRelayTransport(bol);
        // 遍历返回结果 放入isRelay数据
        for (JSONObject resObj : responseList) {
            // A record without an isRelay key would throw NullPointerException in setBillInfo when
            // the Boolean is unboxed; every bill gets a flag here because the relay map is built
            // from the same set.
            String referenceNo = resObj.getString("referenceNo");
            if (isRelay.containsKey(referenceNo)) {
                resObj.put("isRelay", isRelay.get(referenceNo));
            }
        }
        setBillInfo(responseList);
        // 根据单证数据获取车辆位置信息
        fetchAISInfo(responseList);
    }

    /**
     * 预置根据BOL查询单证信息
     */
    private JSONArray getPresetBillInfoByBOL(LinkedHashSet<String> bols) {
        // Returns one record per requested bill with referenceNo always set; the four known
        // numbers also get vehicle name, departure and arrival places and Date values for etd and
        // eta, offset from now. Any other number yields a record holding only referenceNo.
        JSONArray result = new JSONArray();

        for (String bolNo : bols) {
            JSONObject bill = new JSONObject();
            bill.put("referenceNo", bolNo);

            if ("CAR-ZA-001".equals(bolNo)) {
                // 南非到肯尼亚的陆运
                bill.put("vesselName", "ZA-KE-001");
                bill.put("pol", "约翰内斯堡");
                bill.put("pod", "内罗毕");
                bill.put("etd", new Date(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L)); // 2天前
                bill.put("eta", new Date(System.currentTimeMillis() + 5 * 24 * 60 * 60 * 1000L)); // 5天后

            } else if ("CAR-EG-001".equals(bolNo)) {
                // 埃及到埃塞俄比亚的陆运
                bill.put("vesselName", "EG-ET-001");
                bill.put("pol", "开罗");
                bill.put("pod", "亚的斯亚贝巴");
                bill.put("etd", new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000L)); // 1天前
                bill.put("eta", new Date(System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000L)); // 3天后

            } else if ("CAR-TZ-001".equals(bolNo)) {
                // 坦桑尼亚到乌干达的陆运
                bill.put("vesselName", "TZ-UG-001");
                bill.put("pol", "达累斯萨拉姆");
                bill.put("pod", "坎帕拉");
                bill.put("etd", new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000L)); // 1天前
                bill.put("eta", new Date(System.currentTimeMillis() + 4 * 24 * 60 * 60 * 1000L)); // 4天后

            } else if ("CAR-ZA-002".equals(bolNo)) {
                // 南非到肯尼亚的第二条线路
                bill.put("vesselName", "ZA-KE-002");
                bill.put("pol", "约翰内斯堡");
                bill.put("pod", "内罗毕");
                bill.put("etd", new Date(System.currentTimeMillis())); // 今天
                bill.put("eta", new Date(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000L)); // 7天后
            }

            result.add(bill);
        }

        return result;
    }

    /**
     * 获取是否中转
     *
     * @param bol
     * @return
     */
    private Map<String, Boolean> fetchIsRelayTransport(LinkedHashSet<String> bol) {
        // Maps every bill number to false, so setBillInfo shows 否 and hides the relay-info link on
        // each card.
        Map<String, Boolean> result = Maps.newHashMap();
        for (String bolNo : bol) {
            // 当前均返回非中转
            result.put(bolNo, false);
        }
        return result;
    }

    /**
     * 对List<JSONObject>按referenceNo排序，排序依据是LinkedHashSet<String> bol的插入顺序
     *
     * @param responseList 待排序的JSON对象列表
     * @param bol          排序依据集合
     * @return 排序后的JSON对象列表
     */
    public static List<JSONObject> sortByReferenceNo(List<JSONObject> responseList, LinkedHashSet<String> bol) {
        // 基于集合顺序构建Map
        Map<String, Integer> orderMap = new HashMap<>();
        // Sorts the list in place by each record's position in bol, recorded in orderMap as 0 for
        // the first bill, 1 for the next and so on, and returns that same list. A record whose
        // referenceNo is not in bol makes the comparator throw IllegalArgumentException naming it,
        // though a one-element list is never compared and so never throws. Records sharing a
        // referenceNo keep their relative order because List.sort is stable.
        int index = 0;
        for (String key : bol) {
            orderMap.put(key, index++);
        }

        // 按照Map中的顺序对responseList进行排序
        responseList.sort((o1, o2) -> {
            String ref1 = o1.getString("referenceNo");
            String ref2 = o2.getString("referenceNo");

            Integer index1 = orderMap.get(ref1);
            Integer index2 = orderMap.get(ref2);

            if (index1 != null && index2 != null) {
                return Integer.compare(index1, index2);
            } else {
                throw new IllegalArgumentException("referenceNo not found in bol: " + (index1 == null ? ref1 : ref2));
            }
        });

        return responseList;
    }

    /**
     * 设置单证信息数据
     *
     * @param data
     */
    private void setBillInfo(List<JSONObject> data) {
        // Writes card i = idx + 1 for each of the first bolCardMaxCapacity records: prefixed
        // labels in the header block and unprefixed yem_ac_ labels in the tracking block, with
        // dates formatted as yyyy-MM-dd HH:mm:ss. The relay flag sets both the 是 or 否 text and
        // whether the relay-info link is visible. The yem_ac_pod_ and yem_ac_eta_ values cached
        // here are what initPresetTrajectory reads for its waypoint popups.
        IFormView view = this.getView();
        for (int idx = 0; idx < data.size() && idx < bolCardMaxCapacity; idx++) {
            JSONObject response = data.get(idx);
            int i = idx + 1;
            // 卡片标题
            set(i, "yem_card_title_", "运单号", response.getString("referenceNo"));
            // 卡片基本信息
            set(i, "yem_a_shipname_", "车辆号", response.getString("vesselName"));
            set(i, "yem_a_pol_", "出发地", response.getString("pol"));
            set(i, "yem_a_pod_", "目的地", response.getString("pod"));
            // yem_a_eta_
            set(i, "yem_a_eta_", "ETA", DateUtils.getData(response.getDate("eta"), "yyyy-MM-dd HH:mm:ss"));
            // yem_a_etd_
            set(i, "yem_a_etd_", "ETD", DateUtils.getData(response.getDate("etd"), "yyyy-MM-dd HH:mm:ss"));
            // 卡片运单动态
            // yem_ac_pol_
            set(i, "yem_ac_pol_", "", response.getString("pol"));
            set(i, "yem_ac_pod_", "", response.getString("pod"));
            // yem_ac_eta_
            set(i, "yem_ac_eta_", "", DateUtils.getData(response.getDate("eta"), "yyyy-MM-dd HH:mm:ss"));
            // yem_ac_etd_
            set(i, "yem_ac_etd_", "", DateUtils.getData(response.getDate("etd"), "yyyy-MM-dd HH:mm:ss"));
            // 是否中转
            // yem_a_relay_
            String isRelay = response.getBoolean("isRelay") ? "是" : "否";
            set(i, "yem_a_relay_", "是否中转", isRelay);
            // 是否中转的 查看详情
            if ("是".equals(isRelay)) {
                view.setVisible(true, "yem_a_relayinfo_" + i);
            } else {
                view.setVisible(false, "yem_a_relayinfo_" + i);
            }
        }
    }

    /**
     * 获取轨迹中车辆的信息  并将数据放入缓存
     *
     * @param data 数据
     */
    private void fetchAISInfo(List<JSONObject> data) {
        // Links vehicle names to card indexes for the first bolCardMaxCapacity bills, looks up
        // position records for those names and keeps those whose vslName matches. The
        // card-index-to-record map is cached as JSON under ais_info and then written to the card
        // labels. Two bills with the same vehicle name keep only the later card index, since the
        // name is the map key.
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        Map<String, Integer> dataRelation = Maps.newHashMap();
        for (int idx = 0; idx < data.size() && idx < bolCardMaxCapacity; idx++) {
            JSONObject response = data.get(idx);
            dataRelation.put(response.getString("vesselName"), idx + 1);
        }
        Map<Integer, JSONObject> responseData = Maps.newHashMap();

        JSONArray array = getPresetVehicleLocation(dataRelation.keySet());
        List<JSONObject> list = array.toJavaList(JSONObject.class);
        for (JSONObject obj : list) {
            String vslName = obj.getString("vslName");
            if (dataRelation.containsKey(vslName)) {
                responseData.put(dataRelation.get(vslName), obj);
            }
        }
        cache.put("ais_info", JSON.toJSONString(responseData));

        // 设置数据
        setAISInfo(responseData);
    }

    /**
     * 预置获取陆运车辆位置信息
     */
    private JSONArray getPresetVehicleLocation(Set<String> vehicleNames) {
        // Builds one position record per vehicle name with fixed truck attributes; the three known
        // names get their own coordinates and any other name a default point. shipType 70 is the
        // code SHIP_TYPE_MAP names 货车, and naviStatus 0 reads as 在途 in setAISInfo and createShip.
        JSONArray result = new JSONArray();

        for (String vehicleName : vehicleNames) {
            JSONObject vehicle = new JSONObject();

            vehicle.put("vslName", vehicleName);
            vehicle.put("callSign", "LAND-" + vehicleName); // 车牌号
            vehicle.put("imo", ""); // 陆运没有IMO
            vehicle.put("mmsi", ""); // 陆运没有MMSI
            vehicle.put("dest", ""); // 目的地
            vehicle.put("shipType", 70L); // 货车代码
            vehicle.put("builtYear", "2020"); // 注册年份
            vehicle.put("dwt", "25000"); // 载重(kg)
            vehicle.put("length", "12"); // 长度(米)
            vehicle.put("width", "2.5"); // 宽度(米)
            vehicle.put("cog", "180"); // 航向(度)
            vehicle.put("hdg", "180"); // 航向(度)
            vehicle.put("draught", ""); // 高度
            vehicle.put("naviStatus", 0L); // 0-在途
            vehicle.put("sog", "60"); // 速度(km/h)

            // 根据车辆名称设置陆运节点位置
            if ("ZA-KE-001".equals(vehicleName)) {
                vehicle.put("longitude", "32.5"); // 经度(度)
                vehicle.put("latitude", "-6.0"); // 纬度(度)
            } else if ("EG-ET-001".equals(vehicleName)) {
                vehicle.put("longitude", "33.0");
                vehicle.put("latitude", "7.5");
            } else if ("TZ-UG-001".equals(vehicleName)) {
                vehicle.put("longitude", "33.5");
                vehicle.put("latitude", "-1.5");
            } else {
                vehicle.put("longitude", "30.0");
                vehicle.put("latitude", "0.0");
            }

            result.add(vehicle);
        }

        return result;
    }

    /**
     * 设置车辆位置数据
     *
     * @param responseData
     */
    private void setAISInfo(Map<Integer, JSONObject> responseData) {
        // Writes the vehicle record for each card index into that card's labels. The type code
        // becomes a name through SHIP_TYPE_MAP, falling back to 陆运车辆 for codes not in the map;
        // naviStatus 0 shows 在途 and any other value 已到达, while a missing naviStatus throws
        // NullPointerException when the Long is unboxed for the comparison.
        for (Map.Entry<Integer, JSONObject> e : responseData.entrySet()) {
            Integer i = e.getKey();
            JSONObject data = e.getValue();
            Long shipTypeCode = data.getLong("shipType");
            String shipTypeName = SHIP_TYPE_MAP.getOrDefault(shipTypeCode, "陆运车辆");
            String naviStatus = 0L == data.getLong("naviStatus") ? "在途" : "已到达";
            set(i, "yem_a_callno_", "车牌号", data.getString("callSign"));
            set(i, "yem_a_imo_", "IMO", data.getString("imo"));
            set(i, "yem_a_podn_", "下一站", data.getString("dest"));
            set(i, "yem_ac_shiptype_", "车辆类型", shipTypeName);
            set(i, "yem_ac_bdyear_", "注册日期", data.getString("builtYear"));
            set(i, "yem_ac_payload_", "载重", data.getString("dwt"));
            set(i, "yem_ac_length_", "车辆长度", data.getString("length"));
            set(i, "yem_ac_width_", "车辆宽度", data.getString("width"));
            set(i, "yem_ac_cog_", "航向", data.getString("cog"));
            set(i, "yem_ac_hdg_", "航艏向", data.getString("hdg"));
            set(i, "yem_ac_draught_", "车辆高度", data.getString("draught"));
            set(i, "yem_ac_longitude_", "", data.getString("longitude"));
            set(i, "yem_ac_latitude_", "", data.getString("latitude"));
            set(i, "yem_ac_status_", "运输状态", naviStatus);
            set(i, "yem_ac_cstatus_", "", naviStatus);
            set(i, "yem_ac_sog_", "速度", data.getString("sog"));
        }
    }

    // ========== 工具方法 ==========

    private void set(int idx, String key, Object v) {
        set(idx, key, null, v.toString());
    }

    /**
     * Writes label key+idx, so yem_a_pol_ with 1 targets yem_a_pol_1, as prefix:value when
     * YEM.isNotEmpty accepts the prefix and as the bare value otherwise, then caches the bare
     * value under PREFIX_ plus that key for get. A missing label raises KDBizException naming the
     * key, so every index passed in must have its labels on the form. The three-argument overload
     * calls toString on its value before delegating here with a null prefix, so a null value there
     * throws NullPointerException.
     */
    private void set(int idx, String key, String prefix, String v) {
        String k = key + idx;
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        Label label = view.getControl(k);
        if (YEM.isEmpty(label)) {
            throw new KDBizException(String.format("不存在标签 %s ，请检查!", k));
        }
        if (YEM.isNotEmpty(prefix)) {
            label.setText(prefix + ":" + v);
        } else {
            label.setText(v);
        }
        cache.put("PREFIX_" + k, v);
    }


    /**
     * Variant for a full key with no prefix: sets the label text and caches it under PREFIX_ plus
     * the key, throwing KDBizException when the label does not exist.
     */
    private void set(String k, String v) {
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        Label label = view.getControl(k);
        if (YEM.isEmpty(label)) {
            throw new KDBizException(String.format("不存在标签 %s ，请检查!", k));
        }
        label.setText(v);
        cache.put("PREFIX_" + k, v);
    }

    /**
     * Returns the value last cached by either set overload for the full label key, so click,
     * clientCallBack and initPresetTrajectory see raw values without any label prefix.
     */
    private String get(String k) {
        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        return cache.get("PREFIX_" + k);
    }

    /**
     * Formats name:value, the same layout set uses for prefixed labels.
     */
    private String value(String name, String val) {
        return name + ":" + val;
    }

    /**
     * 根据bol查询对应节点信息, 并更新步骤条数据
     */
    private void updateBillStepStatusDataByBOL(String bol) {
        // Rebuilds the wizard steps from the node list: a node with an actual time is finish, a
        // planned time already past without an actual time is process with (延误), a future planned
        // time is process, and a node with neither is wait with no description. The current step
        // is the list index of the last finished node, or index 1 with status wait when none is
        // finished.
        JSONArray response = getPresetStatusNodeByBOL(bol);
        Wizard wizard = this.getControl("yem_wizardap");
        List<StepsOption> stepsOptions = wizard.getStepsOptions();
        // Clearing first means the steps sent below hold only this bill's nodes.
        stepsOptions.clear();
        Map<String, Object> currentStepMap = new HashMap<>();
        boolean hasSetCurrentStep = false;
        for (Object o : response) {
            JSONObject data = (JSONObject) o;
            String stateDescCn = data.getString("stateDescCn");
            Date actualityTime = data.getDate("actualityTime");
            Date planTime = data.getDate("planTime");
            Date currentTime = new Date();

            String status;
            LocaleString describe;

            if (actualityTime != null) {
                status = "finish";
                // stepsOptions.size() before the add is this node's list index, and later finished
                // nodes overwrite it; with the fixed nodes, indexes 0 to 2 are finished, so
                // currentStep ends at 2.
                currentStepMap.put("currentStep", stepsOptions.size());
                currentStepMap.put("currentStatus", "finish");
                hasSetCurrentStep = true;

                long delayDays = 0L;
                if (planTime != null && actualityTime.after(planTime)) {
                    // Whole days late, rounded down by integer division: an actual time 2.5 days
                    // (216,000,000 ms) after plan gives 216,000,000 / 86,400,000 = 2, shown as the
                    // date plus 延2天; under a day late gives 0 and just the date.
                    delayDays = (actualityTime.getTime() - planTime.getTime()) / (1000L * 60 * 60 * 24);
                }

                if (delayDays > 0L) {
                    describe = new LocaleString(DateUtil.formatDate(actualityTime) + "延" + delayDays + "天");
                } else {
                    describe = new LocaleString(DateUtil.formatDate(actualityTime));
                }

            } else if (planTime != null && currentTime.after(planTime)) {
                // A planned time that has passed with no actual time still counts as in progress,
                // but its description is marked (延误).
                status = "process";
                describe = new LocaleString("预计:" + DateUtil.formatDate(planTime) + "(延误)");

            } else if (planTime != null) {
                status = "process";
                describe = new LocaleString("预计:" + DateUtil.formatDate(planTime));

            } else {
                status = "wait";
                describe = null;
            }

            // The title is the node's Chinese state text; describe stays null for wait steps.
            stepsOptions.add(new StepsOption(new LocaleString(stateDescCn), describe, status));
        }

        if (!hasSetCurrentStep) {
            // Used only when no node had an actual time.
            currentStepMap.put("currentStep", 1);
            currentStepMap.put("currentStatus", "wait");
        }

        wizard.setWizardStepsOptions(stepsOptions);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * 预置根据BOL获取节点状态信息
     */
    private JSONArray getPresetStatusNodeByBOL(String bol) {
        // Returns the same seven road-transport nodes for every bill, timed from now: three have
        // actual times equal to their plans (4, 3 and 2 days ago) and four have only future plans
        // (2, 5, 6 and 7 days ahead). The wizard therefore shows three finished steps followed by
        // four in process with expected dates.
        JSONArray result = new JSONArray();
        long now = System.currentTimeMillis();

        // 陆运流程：已创建 -> 准备发货 -> 已发货 -> 运输中 -> 已到达 -> 正在接收 -> 运输完成

        // 1. 已创建
        JSONObject step1 = new JSONObject();
        step1.put("stateDescCn", "已创建");
        step1.put("actualityTime", new Date(now - 4 * 24 * 60 * 60 * 1000L)); // 4天前
        step1.put("planTime", new Date(now - 4 * 24 * 60 * 60 * 1000L));
        result.add(step1);

        // 2. 准备发货
        JSONObject step2 = new JSONObject();
        step2.put("stateDescCn", "准备发货");
        step2.put("actualityTime", new Date(now - 3 * 24 * 60 * 60 * 1000L)); // 3天前
        step2.put("planTime", new Date(now - 3 * 24 * 60 * 60 * 1000L));
        result.add(step2);

        // 3. 已发货
        JSONObject step3 = new JSONObject();
        step3.put("stateDescCn", "已发货");
        step3.put("actualityTime", new Date(now - 2 * 24 * 60 * 60 * 1000L)); // 2天前
        step3.put("planTime", new Date(now - 2 * 24 * 60 * 60 * 1000L));
        result.add(step3);

        // 4. 运输中
        JSONObject step4 = new JSONObject();
        step4.put("stateDescCn", "运输中");
        // A null actualityTime reads back through getDate as null, which
        // updateBillStepStatusDataByBOL treats as not yet reached.
        step4.put("actualityTime", null); // 正在进行中
        step4.put("planTime", new Date(now + 2 * 24 * 60 * 60 * 1000L)); // 预计2天后
        result.add(step4);

        // 5. 已到达
        JSONObject step5 = new JSONObject();
        step5.put("stateDescCn", "已到达");
        step5.put("actualityTime", null);
        step5.put("planTime", new Date(now + 5 * 24 * 60 * 60 * 1000L)); // 预计5天后
        result.add(step5);

        // 6. 正在接收
        JSONObject step6 = new JSONObject();
        step6.put("stateDescCn", "正在接收");
        step6.put("actualityTime", null);
        step6.put("planTime", new Date(now + 6 * 24 * 60 * 60 * 1000L)); // 预计6天后
        result.add(step6);

        // 7. 运输完成
        JSONObject step7 = new JSONObject();
        step7.put("stateDescCn", "运输完成");
        step7.put("actualityTime", null);
        step7.put("planTime", new Date(now + 7 * 24 * 60 * 60 * 1000L)); // 预计7天后
        result.add(step7);

        return result;
    }

    /**
     * 加载空地图
     */
    private void loadEmptyMap() {
        // Points the yem_iframe control at the map address, which carries the page id once
        // afterCreateNewData has run. Nothing is drawn yet; customEvent waits for a map-loaded
        // event before sending the first view and markers. A form without the iframe control fails
        // with KDBizException.
        IFrame map = getMap();
        IFormView view = this.getView();
        if (YEM.isEmpty(map)) {
            throw new KDBizException("未找到IFrame控件!");
        }
        map.setSrc(MAP);
    }

    /**
     * Looks up the iframe control that every map message is posted to.
     */
    private IFrame getMap() {
        return this.getControl("yem_iframe");
    }

    /**
     * 发送信息到地图
     */
    private void sendPostMessage(MapMessage data) {
        // Stamps the page id on the message, wraps it in an IFrameMessage whose type is the
        // MapMessageType constant name, whose content is the message and whose origin is the map
        // address, and posts it to the iframe. Every map-drawing method in this class sends
        // through here.
        data.setPageId(this.getView().getPageId());
        IFrameMessage message = new IFrameMessage();
        MapMessageType type = data.getType();
        message.setType(type.name());
        message.setContent(data);
        message.setOrigin(MAP);
        IFrame map = getMap();
        map.postMessage(message);
    }

    /**
     * 加载地图
     */
    @Override
    public void afterBindData(EventObject e) {
        // Loads the bare map page whenever data is bound; map content is drawn only once the
        // map-loaded event reaches customEvent or a queued callback runs.
        super.afterBindData(e);
        // 加载空的地图iframe
        loadEmptyMap();
    }

    /**
     * Runs the work queued with addClientCallBack. map-init clears the map and draws the focused
     * card's trajectories plus a dashed line to the destination; search reruns handleSearch with
     * the header values; clear resets view, bounds, statistics and all-vehicle markers after
     * handleBack. The focus key is read before the branches, so map-init uses whatever card click
     * or handleInit last stored.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        String name = e.getName();

        IFormView view = this.getView();
        IPageCache cache = view.getPageCache();
        String currentFocus = cache.get("current_focus");
        if ("map-init".equals(name)) {
            // The card index from the focus key, yem_card_1 giving 1, selects which card's cached
            // bill number is drawn.
            int value = Integer.parseInt(currentFocus.substring(currentFocus.lastIndexOf("_") + 1));
            // 清空地图已存数据
            clearExistData();

            // 初始化轨迹
            String bolNo = get("yem_card_title_" + value);
            // When no bill number is cached for the focused card nothing is drawn and the map
            // stays cleared.
            if (YEM.isNotEmpty(bolNo)) {
                // 查询具体的箱子轨迹信息
                List<TrajectoryInfo> trajectoryInfos = getPresetTrajectoryInfoByBOL(bolNo);
                List<TrajectoryPoint> endPoint = Lists.newArrayList();
                for (TrajectoryInfo info : trajectoryInfos) {
                    List<TrajectoryPoint> points = initPresetTrajectory(info);
                    if (!points.isEmpty()) {
                        // Only each trajectory's final point is kept; the dashed line starts from
                        // the last of these, the end of the last trajectory in the list.
                        endPoint.add(points.get(points.size() - 1));
                    }
                }
                // 有箱子轨迹点的时候再去获取目的地 并用虚线补充轨迹
                if (!trajectoryInfos.isEmpty() && !endPoint.isEmpty()) {
                    // The destination lookup uses the first trajectory's box number, while the
                    // dashed line starts at the last collected end point.
                    TrajectoryInfo currentInfo = trajectoryInfos.get(0);
                    drawADottedLine(currentInfo.getBoxNumber(), endPoint);
                }
            }
        }
        if ("search".equals(name)) {
            // 处理查询结果
            handleSearch();
        }
        // Messages go out in this order: view, bounds, clear, statistics, then vehicle markers, so
        // the markers are sent after the clear rather than being wiped by it.
        if ("clear".equals(name)) {
            // 返回初始化
            // 初始化地图、清空数据
            // 中心点
            initMapCenter();
            // 边界
            initMapBoard();
            // 清空地图数据
            clearExistData();
            // 统计信息置为总数
            initStatisticsInfo();
            // 将所有在途车辆打上marker
            initAISShip();
        }
    }

    /**
     * 预置根据BOL查询箱子轨迹信息
     */
    private List<TrajectoryInfo> getPresetTrajectoryInfoByBOL(String bolNo) {
        // Returns one trajectory for each of the four known bill numbers, holding vehicle, trip,
        // box number, start and end times formatted by DateUtil.formatDateHms, a status code and
        // relay flags set to false; any other bill number yields an empty list, so map-init draws
        // nothing. The false relay flags send initPresetTrajectory down its 起点 and 终点 marker
        // branches, and the time strings are later parsed with the pattern yyyy-MM-dd HH:mm:ss.
        List<TrajectoryInfo> result = Lists.newArrayList();
        long now = System.currentTimeMillis();

        if ("CAR-ZA-001".equals(bolNo)) {
            // 南非 -> 肯尼亚路线轨迹
            TrajectoryInfo info = new TrajectoryInfo();
            info.setShipName("ZA-KE-001");
            info.setVoyage("202412-01");
            info.setBoxNumber("CONT-ZA-001");
            info.setStartTime(DateUtil.formatDateHms(new Date(now - 2 * 24 * 60 * 60 * 1000L)));
            info.setEndTime(DateUtil.formatDateHms(new Date(now + 5 * 24 * 60 * 60 * 1000L)));
            info.setStatusCd(ShippingStatusConstants.BDAR);
            info.setRelayStart(false);
            info.setRelayEnd(false);
            result.add(info);

        } else if ("CAR-ZA-002".equals(bolNo)) {
            // 南非到肯尼亚的第二条路线
            TrajectoryInfo info = new TrajectoryInfo();
            info.setShipName("ZA-KE-002");
            info.setVoyage("202412-02");
            info.setBoxNumber("CONT-ZA-003");
            info.setStartTime(DateUtil.formatDateHms(new Date(now)));
            info.setEndTime(DateUtil.formatDateHms(new Date(now + 7 * 24 * 60 * 60 * 1000L)));
            info.setStatusCd(ShippingStatusConstants.BDAR);
            info.setRelayStart(false);
            info.setRelayEnd(false);
            result.add(info);

        } else if ("CAR-EG-001".equals(bolNo)) {
            // 埃及 -> 埃塞俄比亚路线轨迹
            TrajectoryInfo info = new TrajectoryInfo();
            info.setShipName("EG-ET-001");
            info.setVoyage("202412-03");
            info.setBoxNumber("CONT-EG-001");
            info.setStartTime(DateUtil.formatDateHms(new Date(now - 1 * 24 * 60 * 60 * 1000L)));
            info.setEndTime(DateUtil.formatDateHms(new Date(now + 3 * 24 * 60 * 60 * 1000L)));
            info.setStatusCd(ShippingStatusConstants.BDAR);
            info.setRelayStart(false);
            info.setRelayEnd(false);
            result.add(info);

        } else if ("CAR-TZ-001".equals(bolNo)) {
            // 坦桑尼亚 -> 乌干达路线轨迹
            TrajectoryInfo info = new TrajectoryInfo();
            info.setShipName("TZ-UG-001");
            info.setVoyage("202412-04");
            info.setBoxNumber("CONT-TZ-001");
            info.setStartTime(DateUtil.formatDateHms(new Date(now - 1 * 24 * 60 * 60 * 1000L)));
            info.setEndTime(DateUtil.formatDateHms(new Date(now + 4 * 24 * 60 * 60 * 1000L)));
            info.setStatusCd(ShippingStatusConstants.BDAR);
            info.setRelayStart(false);
            info.setRelayEnd(false);
            result.add(info);
        }

        return result;
    }

    /**
     * 预置根据箱号查询箱子当前状态
     */
    private JSONArray getPresetBoxStatusByBoxNumber(String boxNumber) {
        // Returns a one-element status array for the given box number with fixed vehicle, trip and
        // status code and epoch-millisecond event and update times.
        JSONArray result = new JSONArray();
        long now = System.currentTimeMillis();

        // 模拟陆运状态信息
        JSONObject status1 = new JSONObject();
        status1.put("ctnrNo", boxNumber);
        status1.put("vesselName", "ZA-KE-001");
        status1.put("voyage", "202412-01");
        status1.put("statusCd", "BDAR"); // 陆运状态代码
        status1.put("eventTime", now - 2 * 24 * 60 * 60 * 1000L);
        status1.put("dateUpdateTime", now);
        status1.put("isEstimate", false);

        result.add(status1);
        return result;
    }

    /**
     * 初始化地图缩放级别 设置中心点
     */
    private void initMapCenter() {
        // Sends a SET_VIEW message centring the map at latitude 0.0, longitude 25.0 with zoom 4.
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.SET_VIEW);

        SetViewData data = new SetViewData();
        data.setZoom(4);
        data.setLatitude(0.0);
        data.setLongitude(25.0);
        message.setPayload(data);
        sendPostMessage(message);
    }

    /**
     * 初始化地图边界
     */
    private void initMapBoard() {
        // Sends a FIT_BOUNDS message carrying the left, bottom, right and top values set below.
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.FIT_BOUNDS);
        FitBoundsData data = new FitBoundsData();
        data.setLeft(-85.0);
        data.setBottom(-1000000.0);
        data.setRight(85.0);
        data.setTop(1000000.0);
        message.setPayload(data);
        sendPostMessage(message);
    }

    /**
     * 虚线补动态
     */
    private void drawADottedLine(String boxNumber, List<TrajectoryPoint> endPoint) {
        // 获取目的地信息
        JSONObject port = getPresetDestPortInfoByBoxNumber(boxNumber);
        // Builds the dashed-line points: a copy of the last trajectory end holding only its
        // position, then the destination point added twice. The destination's popup, point type
        // and red marker are set after it is added, and still reach the list because the same
        // object is stored. Since the destination is always added twice, the size check passes
        // even when endPoint is empty.
        List<TrajectoryPoint> dashPoint = Lists.newArrayList();
        if (!endPoint.isEmpty()) {
            // 获取线段的一端
            TrajectoryPoint latestPoint = endPoint.get(endPoint.size() - 1);
            TrajectoryPoint start = new TrajectoryPoint();
            start.setLatitude(latestPoint.getLatitude());
            start.setLongitude(latestPoint.getLongitude());
            dashPoint.add(start);
        }
        // 获取虚线的另一端
        Double longitude = port.getDouble("longitude");
        Double latitude = port.getDouble("latitude");
        // 构造一个点
        TrajectoryPoint end = new TrajectoryPoint();
        end.setLongitude(String.valueOf(longitude));
        end.setLatitude(String.valueOf(latitude));
        dashPoint.add(end);
        dashPoint.add(end); // 目的地点重复加入一次

        HashMap<String, String> endKVB = Maps.newHashMap();
        endKVB.put("目的地", port.getString("name"));
        endKVB.put("国家", port.getString("countryName"));
        end.setPopupData(endKVB);
        end.setPointType("end");
        end.setPopupTitle("目的地");
        end.setMarkerStyle(new MarkerStyle("red", 15));
        if (dashPoint.size() >= 2) {
            initDashedTrajectory(dashPoint);
        }
    }

    /**
     * 预置根据箱号获取目的地信息
     */
    private JSONObject getPresetDestPortInfoByBoxNumber(String boxNumber) {
        // Returns the same destination, with name, country and numeric coordinates, for every box
        // number.
        JSONObject port = new JSONObject();
        // 肯尼亚内罗毕
        port.put("name", "内罗毕");
        port.put("countryName", "肯尼亚");
        port.put("longitude", 36.8219);
        port.put("latitude", -1.2921);
        return port;
    }

    /**
     * 初始化陆运车辆
     */
    private void initAISShip() {
        // Draws a truck marker for each on-way vehicle, one DRAW_SHIP message per vehicle, using
        // the TRUCK_LOCATE icon.
        JSONArray array = getPresetAllOnWayVehicleInfo();
        for (Object o : array) {
            JSONObject item = (JSONObject) o;
            createShip(item, MapIconEnums.TRUCK_LOCATE);
        }
    }

    /**
     * 预置获取所有在途陆运车辆
     */
    private JSONArray getPresetAllOnWayVehicleInfo() {
        // Pairs each vehicle name with the positions row at the same index, where column 0 is
        // longitude and column 1 latitude, so the two arrays must keep equal length and order. The
        // extra fields nationality, capacity, eta and lastTime are ones createShip reads for its
        // popup.
        JSONArray result = new JSONArray();

        // 模拟几辆在途的陆运车辆
        String[] vehicles = {"ZA-KE-001", "EG-ET-001", "TZ-UG-001"};
        double[][] positions = {
                {32.5, -6.0},   // 南非到肯尼亚路线位置
                {33.0, 7.5},    // 埃及到埃塞俄比亚路线位置
                {33.5, -1.5}    // 坦桑尼亚到乌干达路线位置
        };

        for (int i = 0; i < vehicles.length; i++) {
            JSONObject vehicle = new JSONObject();
            vehicle.put("vslName", vehicles[i]);
            vehicle.put("longitude", positions[i][0]);
            vehicle.put("latitude", positions[i][1]);
            vehicle.put("callSign", "LAND-" + vehicles[i]); // 车牌号
            vehicle.put("imo", ""); // 陆运没有IMO
            vehicle.put("mmsi", ""); // 陆运没有MMSI
            vehicle.put("shipType", 70L); // 货车代码
            vehicle.put("builtYear", "2020"); // 注册年份
            vehicle.put("dwt", "25000"); // 载重(kg)
            vehicle.put("length", "12"); // 长度(米)
            vehicle.put("width", "2.5"); // 宽度(米)
            vehicle.put("cog", "180"); // 航向(度)
            vehicle.put("hdg", "180"); // 航向(度)
            vehicle.put("draught", ""); // 高度
            vehicle.put("sog", "60"); // 速度(km/h)
            vehicle.put("naviStatus", 0L); // 0-在途
            vehicle.put("dest", "");
            vehicle.put("eta", "");
            vehicle.put("lastTime", DateUtil.formatDateHms(new Date()));
            vehicle.put("nationality", ""); // 国籍
            vehicle.put("capacity", ""); // 装载量
            result.add(vehicle);
        }

        return result;
    }

    /**
     * 清空地图内部数据
     */
    private void clearExistData() {
        // Sends CLEAR_ALL with no payload; map-init and clear send it before redrawing.
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.CLEAR_ALL);
        message.setPayload(null);
        sendPostMessage(message);
    }

    /**
     * 初始化轨迹数据
     *
     * @param info 轨迹信息
     * @return 轨迹点
     */
    private List<TrajectoryPoint> initPresetTrajectory(TrajectoryInfo info) {
        // Draws one trajectory on the map and returns its points. Route points come from
        // getPresetVehicleTrajectory, are sorted by utc and turned into TrajectoryPoint objects;
        // some become hover waypoints, the first and last get start and end markers styled by the
        // relay flags, and a truck marker is placed at 60 percent of the route. Fewer than two
        // points sends nothing and returns an empty list, which map-init treats as no end point.
        String shipname = info.getShipName();
        String startTime = info.getStartTime();
        String endTime = info.getEndTime();
        // 提取表体信息 处理轨迹点
        String voyage = info.getVoyage();
        // The focused card must already have its yem_ac_ labels filled by setBillInfo, since their
        // cached values feed the popups.
        int idx = getCurrentFocusIdx();
        String pod = get("yem_ac_pod_" + idx);
        // The trajectory popups show the focused card's destination and the cached value of its
        // eta label.
        String etd = get("yem_ac_eta_" + idx);

        // 填充轨迹数据
        JSONArray data = getPresetVehicleTrajectory(shipname, startTime, endTime);

        MapMessage message = new MapMessage();
        message.setType(MapMessageType.DRAW_TRAJECTORY);
        TrajectoryData payload = new TrajectoryData();
        // A fresh UUID per call gives each drawn trajectory its own id.
        payload.setTrajectoryId(UUID.randomUUID().toString());
        payload.setName(shipname);
        payload.setColor("blue");
        payload.setWeight(2);
        payload.setOpacity(100.0);
        payload.setAutoAdjustCenter(true);
        List<TrajectoryPoint> trajectory = new ArrayList<>();
        // Two points are the minimum for a line with separate start and end markers; fewer skips
        // drawing.
        if (!data.isEmpty() && data.size() >= 2) {
            try {
                data = sortByUtc(data);
            } catch (ParseException e) {
                // A utc text that fails to parse stops the map-init callback with a
                // RuntimeException wrapping the ParseException.
                throw new RuntimeException(e);
            }

            for (Object datum : data) {
                JSONObject p = (JSONObject) datum;
                trajectory.add(new TrajectoryPoint(p.getString("latitude"), p.getString("longitude")));
            }
            int total = data.size();
            int parts = 10;
            // step = total / 10 places up to eight waypoint markers at indexes step, 2*step
            // through 8*step. With the five-point route step is 0, so every pass marks index 0,
            // whose popup and marker the start block below sets again; separate waypoints need at
            // least 10 points.
            int step = total / parts;

            for (int k = 1; k < parts - 1; k++) {
                int i = k * step;
                // i stays below total because 8*step is at most 8*total/10.
                JSONObject p = (JSONObject) data.get(i);
                TrajectoryPoint point = trajectory.get(i);
                MarkerStyle markerStyle = new MarkerStyle();
                markerStyle.setColor("blue");
                markerStyle.setSize(12);
                point.setMarkerStyle(markerStyle);
                point.setPointType("waypoint_time");
                HashMap<String, String> popupData = Maps.newHashMap();
                popupData.put("车辆号", shipname);
                popupData.put("车次", voyage);
                popupData.put("预抵时间", etd);
                popupData.put("预抵目的地", pod);
                point.setPopupData(popupData);
                point.setShowType(ShowTypeEnums.HOVER);
                point.setTimestamp(p.getString("utc"));
            }

            // 添加一个标记  设置起点
            TrajectoryPoint startPoint = trajectory.get(0);
            JSONObject startP = (JSONObject) data.get(0);
            HashMap<String, String> startKVA = Maps.newHashMap();
            // A relay start gets an orange 出发 popup with vehicle and trip; otherwise a green 起点
            // marker shows the time and coordinates.
            if (info.getRelayStart()) {
                startKVA.put("车辆号", info.getShipName());
                startKVA.put("车次", info.getVoyage());
                startKVA.put("出发时间(UTC)", startP.getString("utc"));
                startPoint.setPopupData(startKVA);
                startPoint.setPointType("start");
                startPoint.setPopupTitle("出发");
                startPoint.setMarkerStyle(new MarkerStyle("orange", 15));
            } else {
                startKVA.put("时间(UTC)", startP.getString("utc"));
                startKVA.put("坐标", startP.getDouble("latitude").toString() + ", " + startP.getDouble("longitude").toString());
                startPoint.setPopupData(startKVA);
                startPoint.setPointType("start");
                startPoint.setPopupTitle("起点");
                startPoint.setMarkerStyle(new MarkerStyle("green", 20));
            }

            // 填充最后一个的标记 终点位置
            TrajectoryPoint endPoint = trajectory.get(trajectory.size() - 1);
            HashMap<String, String> endKVB = Maps.newHashMap();
            // data and trajectory have the same length, so trajectory.size() - 1 also indexes the
            // last sorted record.
            JSONObject endP = (JSONObject) data.get(trajectory.size() - 1);
            // A relay end is sent with point type start, title 到达 and a red marker; otherwise
            // point type end, title 终点 and an orange marker.
            if (info.getRelayEnd()) {
                endKVB.put("车辆号", info.getShipName());
                endKVB.put("车次", info.getVoyage());
                endKVB.put("到达时间(UTC)", endP.getString("utc"));
                endPoint.setPopupData(endKVB);
                endPoint.setPointType("start");
                endPoint.setPopupTitle("到达");
                endPoint.setMarkerStyle(new MarkerStyle("red", 15));
            } else {
                endKVB.put("时间(UTC)", endP.getString("utc"));
                endKVB.put("坐标", endP.getDouble("latitude").toString() + ", " + endP.getDouble("longitude").toString());
                endPoint.setPopupData(endKVB);
                endPoint.setPointType("end");
                endPoint.setPopupTitle("终点");
                endPoint.setMarkerStyle(new MarkerStyle("orange", 20));
            }

            // 填充数据
            payload.setData(trajectory);
            message.setPayload(payload);
            sendPostMessage(message);

            // 在中间补一个移动到的点, 这里可以渲染上车辆的marker
            // 假设当前模拟位置在60%的进度
            int currentPosIndex = (int) (total * 0.6);
            // Truncating total * 0.6 gives index 3 for five points, 2 for four and 1 for two,
            // always inside the list once total is at least 2.
            if (currentPosIndex >= 0 && currentPosIndex < total) {
                JSONObject currentPos = data.getJSONObject(currentPosIndex);
                // 在当前位置添加车辆marker
                showVehicleAtPosition(shipname, currentPos, voyage);
            }

            // Returns the list that was sent, markers included; map-init keeps its last element as
            // the start of the dashed line.
            return payload.getData();
        }
        return trajectory;
    }

    /**
     * 在指定位置显示车辆marker
     *
     * @param vehicleName     车辆名称
     * @param positionData    位置数据
     * @param voyage 车次
     */
    private void showVehicleAtPosition(String vehicleName, JSONObject positionData, String voyage) {
        // 构建车辆数据
        JSONObject vehicleData = new JSONObject();
        // Builds a vehicle record from fixed truck attributes plus the position's coordinates,
        // using its utc text as the popup's update time, then draws it through createShip like the
        // all-vehicle markers.
        vehicleData.put("vslName", vehicleName);
        vehicleData.put("latitude", positionData.getDouble("latitude"));
        vehicleData.put("longitude", positionData.getDouble("longitude"));
        vehicleData.put("callSign", "LAND-" + vehicleName);
        vehicleData.put("imo", "");
        vehicleData.put("mmsi", "");
        vehicleData.put("shipType", 70L);
        vehicleData.put("builtYear", "2020");
        vehicleData.put("dwt", "25000");
        vehicleData.put("length", "12");
        vehicleData.put("width", "2.5");
        vehicleData.put("cog", "180");
        vehicleData.put("hdg", "180");
        vehicleData.put("draught", "3");
        vehicleData.put("naviStatus", 0L);
        vehicleData.put("sog", "60");
        vehicleData.put("nationality", "ZA"); // 国籍代码
        vehicleData.put("capacity", "25T"); // 装载量
        vehicleData.put("dest", "");
        vehicleData.put("eta", "");
        vehicleData.put("lastTime", positionData.getString("utc"));

        // 创建陆运车辆标记
        createShip(vehicleData, MapIconEnums.TRUCK_LOCATE);
    }

    /**
     * 预置获取陆运车辆轨迹信息
     */
    private JSONArray getPresetVehicleTrajectory(String vehicleName, String startTime, String endTime) {
        // Produces route points for four route shapes chosen by vehicle name, with any other name
        // falling back to a two-point route. Each point gets an evenly spaced utc time between the
        // parsed start and end: interval = (end - start) / (points - 1), so ZA-KE-001's seven days
        // over five points gives 604,800,000 / 4 = 151,200,000 ms, 42 hours per step. Each row
        // holds latitude in column 0 and longitude in column 1.
        JSONArray result = new JSONArray();

        // 根据不同的车辆和时间段生成模拟轨迹数据
        if ("ZA-KE-001".equals(vehicleName) || "ZA-KE-002".equals(vehicleName)) {
            // 南非到肯尼亚路线轨迹
            // 约翰内斯堡 -> 哈拉雷 -> 卢萨卡 -> 达累斯萨拉姆 -> 内罗毕
            double[][] points = {
                    {-26.2023, 28.0436},    // 约翰内斯堡
                    {-17.8277, 31.0534},    // 哈拉雷
                    {-15.4167, 28.2833},    // 卢萨卡
                    {-6.776, 39.1783},      // 达累斯萨拉姆
                    {-1.2833, 36.8167}      // 内罗毕
            };

            // 计算时间间隔
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // startTime and endTime must match yyyy-MM-dd HH:mm:ss; a parse failure is caught
                // below, its stack trace printed, and the route returns empty because parsing
                // happens before any point is added.
                long start = sdf.parse(startTime).getTime();
                long end = sdf.parse(endTime).getTime();
                long interval = (end - start) / (points.length - 1);

                for (int i = 0; i < points.length; i++) {
                    JSONObject point = new JSONObject();
                    point.put("latitude", points[i][0]);
                    point.put("longitude", points[i][1]);
                    // interval is a long, so i * interval is computed in long arithmetic and large
                    // spans do not overflow.
                    point.put("utc", sdf.format(new Date(start + i * interval)));
                    result.add(point);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if ("EG-ET-001".equals(vehicleName)) {
            // 埃及到埃塞俄比亚路线轨迹
            // 开罗 -> 阿斯旺 -> 喀土穆 -> 亚的斯亚贝巴
            double[][] points = {
                    {30.0333, 31.2333},     // 开罗
                    {24.0889, 32.8998},     // 阿斯旺
                    {15.5085, 32.5229},     // 喀土穆
                    {9.0054, 38.7636}       // 亚的斯亚贝巴
            };

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long start = sdf.parse(startTime).getTime();
                long end = sdf.parse(endTime).getTime();
                // EG-ET-001 spans four days over three intervals: 345,600,000 / 3 = 115,200,000
                // ms, 32 hours per step.
                long interval = (end - start) / (points.length - 1);

                for (int i = 0; i < points.length; i++) {
                    JSONObject point = new JSONObject();
                    point.put("latitude", points[i][0]);
                    point.put("longitude", points[i][1]);
                    point.put("utc", sdf.format(new Date(start + i * interval)));
                    result.add(point);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if ("TZ-UG-001".equals(vehicleName)) {
            // 坦桑尼亚到乌干达路线轨迹
            // 达累斯萨拉姆 -> 基加利 -> 坎帕拉
            double[][] points = {
                    {-6.776, 39.1783},      // 达累斯萨拉姆
                    {-1.9536, 30.0606},     // 基加利
                    {0.3476, 32.5825}       // 坎帕拉
            };

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long start = sdf.parse(startTime).getTime();
                long end = sdf.parse(endTime).getTime();
                // TZ-UG-001 spans five days over two intervals: 432,000,000 / 2 = 216,000,000 ms,
                // 60 hours per step.
                long interval = (end - start) / (points.length - 1);

                for (int i = 0; i < points.length; i++) {
                    JSONObject point = new JSONObject();
                    point.put("latitude", points[i][0]);
                    point.put("longitude", points[i][1]);
                    point.put("utc", sdf.format(new Date(start + i * interval)));
                    result.add(point);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            // 默认模拟轨迹 - 坦桑尼亚到肯尼亚
            double[][] points = {
                    {-6.776, 39.1783},      // 起点（达累斯萨拉姆）
                    {-1.2833, 36.8167}      // 终点（内罗毕）
            };

            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                long start = sdf.parse(startTime).getTime();
                long end = sdf.parse(endTime).getTime();
                // With two points the interval is the whole span, so the route runs straight from
                // start time to end time.
                long interval = (end - start) / (points.length - 1);

                for (int i = 0; i < points.length; i++) {
                    JSONObject point = new JSONObject();
                    point.put("latitude", points[i][0]);
                    point.put("longitude", points[i][1]);
                    point.put("utc", sdf.format(new Date(start + i * interval)));
                    result.add(point);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * 初始化轨迹虚线
     *
     * @param dashPoint
     */
    private void initDashedTrajectory(List<TrajectoryPoint> dashPoint) {
        // Sends the given points as a gray, dashed, half-opacity trajectory of weight 5 under a
        // new id, with autoAdjustCenter false, unlike the solid route drawn in
        // initPresetTrajectory, which sets it true.
        TrajectoryData payload = new TrajectoryData();
        MapMessage message = new MapMessage();
        payload.setData(dashPoint);
        payload.setTrajectoryId(UUID.randomUUID().toString());
        payload.setColor("gray");
        payload.setWeight(5);
        payload.setOpacity(50.0);
        payload.setAutoAdjustCenter(false);
        payload.setDashed(true);
        message.setPayload(payload);
        message.setType(MapMessageType.DRAW_TRAJECTORY);
        sendPostMessage(message);
    }

    /**
     * 新增陆运车辆marker
     */
    private void createShip(JSONObject data, MapIconEnums icon) {
        // Sends a DRAW_SHIP marker for one vehicle record: four popup groups read from the record,
        // a tab list of one title map followed by four fixed business-data maps, the icon's size,
        // scale and offsets, and a preview listing the vehicle and a bill number. A null record is
        // ignored. A missing naviStatus throws NullPointerException when the Long is unboxed.
        if (data == null) return;
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.DRAW_SHIP);
        MarkData mark = new MarkData();
        mark.setMarkId(UUID.randomUUID().toString());
        mark.setMarkName(data.getString("vslName"));
        mark.setLatitude(data.getString("latitude"));
        mark.setLongitude(data.getString("longitude"));
        // 设置marker弹窗
        List<Map<String, String>> fields = Lists.newArrayList();
        Map<String, String> group1 = Maps.newHashMap();
        group1.put("车辆号", data.getString("vslName")); 
        group1.put("注册日期", data.getString("builtYear"));
        group1.put("车牌号", data.getString("callSign"));
        Long shipTypeCode = data.getLong("shipType");
        String shipTypeName = SHIP_TYPE_MAP.getOrDefault(shipTypeCode, "陆运车辆");
        group1.put("车辆类型", shipTypeName);
        group1.put("国籍", data.getString("nationality"));
        fields.add(group1);
        Map<String, String> group2 = Maps.newHashMap();
        // A missing field becomes the text null here, since String.valueOf on a null String
        // returns null as text.
        group2.put("车辆长度(米)", String.valueOf(data.getString("length")));
        group2.put("车辆宽度(米)", String.valueOf(data.getString("width")));
        group2.put("车辆高度(米)", String.valueOf(data.getString("draught")));
        group2.put("装载量", data.getString("capacity"));
        group2.put("载重(KG)", data.getString("dwt"));
        fields.add(group2);
        Map<String, String> group3 = Maps.newHashMap();
        group3.put("纬度(度)", String.valueOf(data.getDouble("latitude")));
        group3.put("经度(度)", String.valueOf(data.getDouble("longitude")));
        group3.put("速度(km/h)", data.getString("sog"));
        group3.put("行驶方向(度)", data.getString("cog"));
        String naviStatus = 0L == data.getLong("naviStatus") ? "在途" : "已到达";
        group3.put("运输状态", naviStatus);
        fields.add(group3);
        Map<String, String> group4 = Maps.newHashMap();
        group4.put("下一站", data.getString("dest"));
        group4.put("预计到达时间(UTC)", data.getString("eta"));
        group4.put("更新时间(UTC+8)", data.getString("lastTime"));
        fields.add(group4);
        mark.setPopupData(fields);
        // 初始化表体数据
        List<Map<String, String>> tabData = Lists.newArrayList();
        // 1张标题表 - 业务信息
        Map<String, String> titleField = Maps.newHashMap();
        titleField.put("title", "业务信息");
        tabData.add(titleField);

        // 2张数据表 - 合同信息
        Map<String, String> contractInfo = Maps.newHashMap();
        contractInfo.put("合同号", "CU-2025-0089");
        contractInfo.put("销售组织", "非洲矿业集团");
        contractInfo.put("销售部门", "物流部");
        contractInfo.put("销售员", "王五");
        contractInfo.put("订货客户", "Sample Resources Co.");
        tabData.add(contractInfo);

        // 3张数据表 - 贸易条款
        Map<String, String> tradeTerms = Maps.newHashMap();
        tradeTerms.put("价格条款", "FCA");
        tradeTerms.put("贸易国别", "肯尼亚");
        tradeTerms.put("贸易商品", "铜精矿");
        tradeTerms.put("结算币", "美元");
        tabData.add(tradeTerms);

        // 4张数据表 - 数量金额
        Map<String, String> quantityAmount = Maps.newHashMap();
        quantityAmount.put("数量", "25.0吨");
        quantityAmount.put("金额", "$45000");
        tabData.add(quantityAmount);

        // 5张数据表 - 货物信息
        Map<String, String> cargoInfo = Maps.newHashMap();
        cargoInfo.put("货物类型", "铜精矿");
        cargoInfo.put("包装方式", "袋装");
        cargoInfo.put("件数", "500");
        cargoInfo.put("毛重", "25000");
        tabData.add(cargoInfo);
        mark.setTabData(tabData);
        mark.setIconUrl(icon.getUrl());
        mark.setIconWidth(icon.getIconWidth());
        mark.setIconHeight(icon.getIconHeight());
        mark.setIconScale(icon.getIconScale());
        mark.setIconOffsetX(icon.getIconOffsetX());
        mark.setIconOffsetY(icon.getIconOffsetY());
        // Truck icons get angle 0; other icons leave the angle unset here.
        if (icon == MapIconEnums.TRUCK_LOCATE) {
            mark.setIconAngle(0D); // 车辆图标角度修改为0
        }
        mark.setDefaultOpenPopup(false);
        mark.setPreviewShowType(ShowTypeEnums.ALWAYS);
        List<Map<String, String>> previewData = Lists.newArrayList();
        Map<String, String> shipInfo = Maps.newHashMap();
        shipInfo.put("车辆号", data.getString("vslName"));
        // 生成随机数字部分，1000000-9999999 (7位数)
        Random random = new Random();
        // nextInt(9000000) returns 0 to 8,999,999, so num runs from 1,000,000 to 9,999,999 and the
        // preview shows CAR- with seven digits, drawn afresh for every marker and unrelated to the
        // searched bill.
        int num = 1000000 + random.nextInt(9000000);
        String randomBlNo = "CAR-" + num;
        shipInfo.put("运单号", randomBlNo);
        previewData.add(shipInfo);
        mark.setPreviewData(previewData);
        message.setPayload(mark);
        sendPostMessage(message);
    }

    // 陆运车辆类型映射（沿用船舶类型代码）
    private static final Map<Long, String> SHIP_TYPE_MAP = new HashMap<>();
    
    static {
        // Type code to display name for setAISInfo and createShip, both of which fall back to 陆运车辆
        // for codes not listed; it is filled once when the class loads.
        SHIP_TYPE_MAP.put(60L, "客车");
        SHIP_TYPE_MAP.put(70L, "货车");
        SHIP_TYPE_MAP.put(80L, "油罐车");
        SHIP_TYPE_MAP.put(90L, "其他");
    }

    /**
     * Reacts to an invokeCustomEvent whose key equals this page's id and whose eventArgs JSON
     * holds content.event equal to map-loaded. It then sets view, bounds and statistics, and draws
     * every on-way vehicle only when the form was opened without a params entry; with params, the
     * search in afterCreateNewData has already queued map-init for the searched bill. Other events
     * leave the map untouched.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        IFormView view = this.getView();
        String pageId = view.getPageId();

        String eventName = e.getEventName();
        String key = e.getKey();
        String eventArgs = e.getEventArgs();
        // Matching the key to this page id means map events addressed to another page are ignored
        // here.
        if (pageId.equals(key) && "invokeCustomEvent".equals(eventName)) {
            JSONObject args = JSON.parseObject(eventArgs);
            if (args.containsKey("content")) {
                JSONObject content = args.getJSONObject("content");
                if (content.containsKey("event") && "map-loaded".equals(content.getString("event"))) {
                    FormShowParameter fsp = view.getFormShowParameter();
                    Map<String, Object> customParams = fsp.getCustomParams();
                    // 地图加载完成
                    // 初始化地图
                    // 中心点
                    initMapCenter();
                    // 边界
                    initMapBoard();
                    // 统计信息置为总数
                    initStatisticsInfo();
                    if (!customParams.containsKey("params")) {
                        // 没有带入参，就将所有在途车辆标记上去
                        initAISShip();
                    }
                }
            }
        }
    }


    // ========== 工具方法 ==========

    private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Returns a new array with the same objects ordered by their utc time, parsed with the shared
     * static yyyy-MM-dd HH:mm:ss format; the input array keeps its order. Equal times keep their
     * input order because List.sort is stable. A malformed utc text throws ParseException, which
     * initPresetTrajectory wraps.
     */
    public static JSONArray sortByUtc(JSONArray data) throws ParseException {
        List<Map.Entry<Long, JSONObject>> list = new ArrayList<>(data.size());

        // 提取元素并解析UTC时间
        for (int i = 0; i < data.size(); i++) {
            JSONObject obj = data.getJSONObject(i);
            String utc = obj.getString("utc");
            long time;
            // SimpleDateFormat holds mutable parse state, so the single static instance is only
            // used inside a lock on itself.
            synchronized (sdf) {
                time = sdf.parse(utc).getTime();
            }
            list.add(new AbstractMap.SimpleEntry<>(time, obj));
        }

        // 按UTC时间戳排序
        list.sort(Comparator.comparingLong(Map.Entry::getKey));

        // 构建排序后的JSONArray
        JSONArray result = new JSONArray();
        for (Map.Entry<Long, JSONObject> entry : list) {
            result.add(entry.getValue());
        }

        return result;
    }


}
