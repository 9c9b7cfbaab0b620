/*
 * Drives a sea-freight tracking page with route summary grids, a bill-of-lading card, a status
 * step bar and a map page in an iframe. The plugin draws on the map by posting MapMessage objects
 * to it. Data comes from GsApiUtils queries, and each value goes to a label through set(...),
 * which also caches the raw value in the page cache under "PREFIX_"+label key so later handlers
 * can read it back with get(String). A search fills the card in a fixed order (bill, step bar,
 * containers) and then queues a "map-init" client callback, which reads the cached box number and
 * focused card to draw trajectories, the ship and a dashed line to the destination port. The page
 * cache also holds the focused card key, the page mode and the AIS results, and the map page's
 * "map-loaded" custom event triggers the first drawing.
 */
package yem.wm.gs.trsnport.bill.seafreight.dynamic;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.nacos.common.utils.StringUtils;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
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
import yem.wm.gs.trsnport.bill.seafreight.dynamic.utils.GsApiUtils;

/**
 * Also a row-click listener, registered on the four summary grids, so double-clicks there arrive
 * in entryRowDoubleClick.
 */
public class ShippingTrackingFormPlugin extends AbstractFormPlugin implements Plugin, RowClickEventListener {


    /**
     * Number of bill cards yem_card_N with their labels; every loop over bills stops at this
     * count, so with 1 only the first bill of a search gets a card, box data and an AIS lookup.
     */
    private static final int bolCardMaxCapacity = 1;

    /**
     * Number of route summary cards yem_card_ent_N, each with its grid yem_ent_N; registerListener
     * attaches the row listener to each grid, and initVoyageData fills at most four.
     */
    private static final int sumCardMaxCapacity = 4;

    /**
     * Address of the map page; afterCreateNewData appends "?pageId=" plus the page id, and the
     * result is used both as the iframe src and as the origin of every posted message.
     */
    private String MAP = "https://tracking-viewer.example";

    /**
     * Runs when the form opens: resets layout and cache through handleInit, then either searches a
     * bill number passed inside the "params" custom parameter or loads the route summaries. With
     * "params" present but no "yem_bol" inside it, neither happens.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Must come first, because handleSearch and the callbacks parse "current_focus" from the
        // page cache and a missing value would fail to parse.
        this.handleInit();

        IDataModel model = getModel();

        IFormView view = getView();
        String pageId = view.getPageId();
        // Hands the page id to the map page as a query parameter; customEvent only accepts events
        // whose key equals this same page id.
        this.MAP = this.MAP + "?pageId=" + pageId;



        FormShowParameter fsp = view.getFormShowParameter();
        Map<String, Object> data = fsp.getCustomParams();
        if (data.containsKey("params")) {
            // Unchecked cast; a "params" value that is not a Map throws ClassCastException here.
            Map<String, Object> params = (Map<String, Object>) data.get("params");
            if (params.containsKey("yem_bol")){
                String yemBol = params.get("yem_bol").toString();
                model.setValue("yem_bol", yemBol);
                // Searches at once so the page opens on this bill instead of the route summaries.
                this.handleSearch();
            }
        } else {
            this.initVoyageData();
        }
    }

    /**
     * Puts the page into its initial state: focus on card 1, mode "init", all bill and summary
     * cards hidden, step bar and bill list hidden, summary list shown and back button hidden.
     * Summary cards are shown again one by one as initVoyageData fills them.
     */
    private void handleInit() {
        IFormView view = getView();
        IPageCache cache = view.getPageCache();
        cache.put("current_focus", "yem_card_1");
        cache.put("current_page", "init");

        for (int i = 1; i <= bolCardMaxCapacity; i++) {
            view.setVisible(false, "yem_card_"+i);
        }
        for (int i = 1; i <= sumCardMaxCapacity; i++) {
            view.setVisible(false, "yem_card_ent_"+i);
        }
        view.setVisible(false, "yem_timestep");
        view.setVisible(true, "yem_sumlist");
        view.setVisible(false, "yem_bollist");
        view.setVisible(false, "yem_btn_back");
    }


    /**
     * Leaves search mode: restores the initial layout, reloads the route summaries, queues the
     * "clear" callback that redraws the map overview, and empties the four search fields so the
     * next search starts from nothing.
     */
    private void handleBack() {
        IFormView view = getView();
        IDataModel model = getModel();
        this.handleInit();
        this.initVoyageData();
        view.addClientCallBack("clear"); // 图点全部清除
        model.setValue("yem_contract", null);
        model.setValue("yem_bol", null);
        model.setValue("yem_vesselname", null);
        model.setValue("yem_voyage", null);
    }


    /**
     * Fills route summary cards from the voyage query; an invalid response leaves them hidden as
     * handleInit set them. Route i goes to card i+1, so a response of six routes fills cards 1 to
     * 4 and drops the other two.
     */
    private void initVoyageData() {
        IFormView view = getView();
        IDataModel model = getModel();

        GsApiUtils api = new GsApiUtils();
        String respone = api.queryShipVoyageInfo();
        if (api.validateResponse(respone)) {
            JSONArray response_array = api.parseResponseArray(respone);
            // The i<=3 bound allows indexes 0 to 3, matching the four summary cards; a fifth card
            // index would ask set for label keys that do not exist, and set throws on those.
            for (int i = 0; i < response_array.size() && i<=3; i++) {
                int idx = i + 1; // 界面索引

                JSONObject object = (JSONObject) response_array.get(i);
                String pol = object.getString("polName");
                String pod = object.getString("podName");
                String polEn = object.getString("polNameEn");
                String podEn = object.getString("podNameEn");
                JSONArray data = object.getJSONArray("data");

                this.set(idx, "yem_ent_pol_", pol);
                this.set(idx, "yem_ent_pod_", pod);
                this.set(idx, "yem_ent_polen_", polEn);
                this.set(idx, "yem_ent_poden_", podEn);
                view.setVisible(true, "yem_card_ent_"+idx);

                // The grid is emptied before refilling so rows from an earlier load do not stay;
                // row j is then created for data element j, which keeps the setValue row index
                // aligned.
                model.deleteEntryData("yem_ent_"+idx);
                for (int j = 0; j < data.size(); j++) {
                    JSONObject sub = (JSONObject) data.get(j);
                    String shipName = sub.getString("shipName");
                    String voyage = sub.getString("voyage");
                    String bol = sub.getString("bol");
                    // eta and etd are read as epoch milliseconds; a missing value gives a null
                    // Long, and unboxing it for new Date throws.
                    String eta = DateUtil.formatDate(new Date(sub.getLong("eta")));
                    String etd = DateUtil.formatDate(new Date(sub.getLong("etd")));

                    model.createNewEntryRow("yem_ent_"+idx);
                    model.setValue("yem_e_shipname_" + idx,  shipName, j);
                    model.setValue("yem_e_voy_" + idx,  voyage, j);
                    model.setValue("yem_e_eta_" + idx,  eta, j);
                    model.setValue("yem_e_etd_" + idx,  etd, j);
                    model.setValue("yem_e_bol_" + idx,  bol, j);
                }
            }
        }
    }

    /**
     * Copies the selected row's bill number, ship name and voyage into the search fields, clears
     * the contract field and queues a "search" callback, which clientCallBack routes to
     * handleSearch.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        RowClickEventListener.super.entryRowDoubleClick(e);
        EntryGrid source = (EntryGrid) e.getSource();

        IFormView view = getView();
        String key = source.getKey(); // 获取key，判断点击的哪一个entry：yem_ent_1
        IDataModel model = getModel();

        // Card number is the suffix of the grid key, e.g. "yem_ent_3" gives 3, selecting the
        // yem_e_*_3 fields of that grid.
        int idx = Integer.parseInt(key.substring(key.lastIndexOf("_")+1));

        int[] rows = source.getSelectRows();
        // With no selected row nothing is copied and no search is queued.
        if (rows.length>0) {
            int j = rows[0];
            model.setValue("yem_bol", model.getValue("yem_e_bol_" + idx), j);
            model.setValue("yem_contract", null);
            model.setValue("yem_vesselname", model.getValue("yem_e_shipname_" + idx), j);
            model.setValue("yem_voyage", model.getValue("yem_e_voy_" + idx), j);
            view.addClientCallBack("search");
        }
    }

    /**
     * Loads a yem_gs_bdpicture record through the cache with no filter and, when one exists,
     * copies its yem_picture value into the form's yem_picture field.
     */
    private void setDefaultPicture() {
        IDataModel model = getModel();

        DynamicObject picture =
                BusinessDataServiceHelper.loadSingleFromCache("yem_gs_bdpicture", new QFilter[0]);
        if (YEM.isNotEmpty(picture)) {
            model.setValue("yem_picture", picture.get("yem_picture"));
        }
    }

    /**
     * Builds the map's statistics panel. Each counter present in the response becomes one
     * StatisticsData entry, in the order total, on the way, arrived and about to arrive, and the
     * list is posted as an INIT_STATS message. Missing counters are left out rather than shown as
     * zero, and an invalid response sends nothing.
     */
    private void initStatisticsInfo() {
        GsApiUtils api = new GsApiUtils();
        String responseData = api.queryStatisticsInfo();
        if (api.validateResponse(responseData)) {
            JSONObject response = api.parseResponseObject(responseData);

            List<StatisticsData> msg = Lists.newArrayList();
            if (response.containsKey("totalCount")) msg.add(new StatisticsData("总船舶数", response.getString("totalCount"), null));
            if (response.containsKey("onWayCount")) msg.add(new StatisticsData("在途船舶数", response.getString("onWayCount"), null));
            if (response.containsKey("arrivedCount")) msg.add(new StatisticsData("运抵船舶数", response.getString("arrivedCount"), null));
            if (response.containsKey("willArrivedCount")) msg.add(new StatisticsData("即将到港", response.getString("willArrivedCount"), null));

            MapMessage mapMessage = new MapMessage(); // 地图信息
            mapMessage.setType(MapMessageType.INIT_STATS);
            mapMessage.setPayload(msg);
            sendPostMessage(mapMessage);
        }
    }

    /**
     * Click listeners go on search, back, and each bill card with its box-info and relay-info
     * links, using the same capacities as the label keys so every card that can be shown is
     * clickable.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yem_btn_search", "yem_btn_back");
        for (int i = 1; i <= bolCardMaxCapacity; i++) {
            this.addClickListeners("yem_card_"+i);
            this.addClickListeners("yem_boxinfo_"+i);
            this.addClickListeners("yem_a_relayinfo_"+i);
        }
        for (int i = 1; i <= sumCardMaxCapacity; i++) {
            // Each summary grid reports row double-clicks to this plugin, where
            // entryRowDoubleClick handles them.
            EntryGrid entryGrid = this.getView().getControl("yem_ent_"+i);
            entryGrid.addRowClickListener(this); // 添加行双击事件监听
        }
    }

    /**
     * Dispatches by control key through independent checks; card clicks change focus, and box-info
     * and relay-info clicks open a modal form for the bill on that card.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        String key = ((Control) evt.getSource()).getKey();

        IFormView view = getView();
        if (key.equals("yem_btn_search")) {
            this.handleSearch(); // 查询按钮处理逻辑
        }

        if (key.equals("yem_btn_back")) {
            this.handleBack(); // 返回按钮
        }

        if (key.startsWith("yem_card_")) {
            IPageCache cache = view.getPageCache();
            String currentFocus = cache.get("current_focus");
            // 判断是否发生切换焦点卡片
            if (!key.equals(currentFocus)) {
                // The new key is stored before handleCardFocusChange runs, because both it and the
                // later "map-init" callback read the focus from the cache; clicking the card that
                // already has focus does nothing.
                cache.put("current_focus", key);
                this.handleCardFocusChange();
            }
        }

        if (key.startsWith("yem_boxinfo_")) { // 集装箱信息
            // The bill number is the cached card title, e.g. key "yem_boxinfo_1" reads
            // "PREFIX_yem_card_title_1"; before any search that cache entry is absent.
            String idx = key.substring(key.lastIndexOf("_") + 1);
            String bol = this.get("yem_card_title_"+idx);
            Map<String, String> data = Maps.newHashMap();
            data.put("bol", bol);
            this.openForm("yem_gs_sea_boxinfo", data);
        }

        if (key.startsWith("yem_a_relayinfo_")) { // 中转信息
            String idx = key.substring(key.lastIndexOf("_") + 1);
            String bol = this.get("yem_card_title_"+idx);
            Map<String, String> data = Maps.newHashMap();
            data.put("bol", bol);
            this.openForm("yem_gs_sea_relayinfo", data);
        }
    }

    /**
     * Opens formId as a modal in add-new status, passing each entry of params as a custom
     * parameter.
     */
    private void openForm(String formId, Map<String, String> params) {
        IFormView view = getView();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(formId);
        for (Map.Entry<String, String> e : params.entrySet()) {
            parameter.setCustomParam(e.getKey(), e.getValue());
        }
        view.showForm(parameter);
    }

    /**
     * Refreshes the step bar for the bill on the newly focused card, then queues "map-init" so the
     * map is redrawn from that card's cached box numbers.
     */
    private void handleCardFocusChange() {
        IFormView view = getView();

        int value = this.getCurrentFocusIdx();
        String bol = this.get("yem_card_title_" + value);

        this.updateBillStepStatusDataByBOL(bol); // 步骤条状态
        view.addClientCallBack("map-init"); // 对图点轨迹更新
    }

    /**
     * Parses the number after the last underscore of the cached focus key, e.g. "yem_card_1" gives
     * 1; an absent focus key throws, so handleInit must have run.
     */
    public int getCurrentFocusIdx() {
        IFormView view = getView();

        IPageCache cache = view.getPageCache();
        String currentFocus = cache.get("current_focus");
        return Integer.parseInt(currentFocus.substring(currentFocus.lastIndexOf("_")+1));
    }

    /**
     * Resolves which bill numbers to show, then fills the card. A contract gives a set of bills,
     * and a typed bill number narrows that set to itself if it is a member. If nothing remains,
     * the typed number alone is used; with neither, an error is shown and the method returns.
     */
    private void handleSearch() {
        IDataModel model = getModel();

        IFormView view = getView();
        IPageCache cache = view.getPageCache();

        // The page switches to search mode before the inputs are checked, so a rejected search
        // still leaves the search layout and back button visible.
        view.setVisible(true, "yem_timestep");
        view.setVisible(false, "yem_sumlist");
        view.setVisible(true, "yem_bollist");
        cache.put("current_page", "search");
        view.setVisible(true, "yem_btn_back");

        String contract = (String) model.getValue("yem_contract");
        LinkedHashSet<String> bol = Sets.newLinkedHashSet();
        if (YEM.isNotEmpty(contract)) {
            bol = this.queryLadingBillNoByContractNo(contract);
        }

        String inputBol = (String) model.getValue("yem_bol");
        // Example: contract bills {A, B} and typed B give {B}; typed C gives an empty set, which
        // the next step replaces with {C}.
        if (!bol.isEmpty() && YEM.isNotEmpty(inputBol)) {
            LinkedHashSet<String> filter = Sets.newLinkedHashSet();
            for (String s : bol) {
                if (s.equals(inputBol)) {
                    filter.add(inputBol);
                }
            }
            bol = filter;
        }

        if (bol.isEmpty() && YEM.isEmpty(inputBol)) {
            view.showErrorNotification("输入有效数据！");
            return;
        }

        if (bol.isEmpty() && YEM.isNotEmpty(inputBol)) {
            bol.add(inputBol);
        }

        // Shows one card per bill, but never more than bolCardMaxCapacity cards.
        for (int i = 1; i <= bol.size() && i <= bolCardMaxCapacity; i++) {
            view.setVisible(true, "yem_card_"+i);
        }

        // 进行接口查询工作
        if (!bol.isEmpty()) {
            // Order matters. fetchBillInfoByBOL caches the card titles that clicks and focus
            // changes read. The step bar uses the first bill in set order. fetchBoxDataByBOL
            // caches the box numbers that the queued "map-init" callback reads after this method
            // returns.
            this.fetchBillInfoByBOL(bol); // 通过提单号查询提单
            this.updateBillStepStatusDataByBOL(bol.iterator().next()); // 通过提单号显示流程条状态
            this.fetchBoxDataByBOL(bol); // 通过提单号去查询箱基本信息
            view.addClientCallBack("map-init");
        } else {
            view.showErrorNotification("未找到有效数据！");
        }

        String vesselname = (String) model.getValue("yem_vesselname");
        String voyage = (String) model.getValue("yem_voyage");
    }

    // 固定的示例提单号
    private LinkedHashSet<String> queryLadingBillNoByContractNo(String contract) {
        // Insertion order is kept, and it decides which bill becomes card 1 and which bill the
        // step bar shows.
        LinkedHashSet<String> set = Sets.newLinkedHashSet();
        set.add("COSU6426289040");
        set.add("257300165");
        set.add("TAUO50366300");
        set.add("SHHP50182100");
        return set;
    }


    /**
     * Fetches container records for all bills in one call and sends each bill's list to its card.
     * The response maps a bill number to its container list; bills beyond the card capacity, and
     * keys that were not requested, are ignored.
     */
    private void fetchBoxDataByBOL(LinkedHashSet<String> bol) {
        GsApiUtils api = new GsApiUtils();
        String resp = api.batchQueryBoxInfoByLadingBill(bol);
        if (api.validateResponse(resp)) {
            JSONObject responseObject = api.parseResponseObject(resp);
            // The response object is converted to a map from bill number to its list of container
            // objects.
            Map<String, List<JSONObject>> response =
                    responseObject.toJavaObject(new TypeReference<Map<String, List<JSONObject>>>() {
            });

            // 提单号与卡片索引的映射
            Map<String, Integer> map = new LinkedHashMap<>();
            // Cards are numbered from 1 in set order, e.g. bills [A, B] with capacity 1 map only A
            // to card 1.
            int index = 1;
            List<String> list = new ArrayList(bol);
            for (int i = 0; i < list.size() && i < this.bolCardMaxCapacity; i++) {
                String value = list.get(i);
                map.put(value, index++);
            }

            for (Map.Entry<String, List<JSONObject>> e : response.entrySet()) {
                String k = e.getKey();
                List<JSONObject> value = e.getValue();
                if (map.containsKey(k)) {
                    int i = map.get(k);
                    this.setBoxData(i, value);
                }
            }
        }
    }

    /**
     * Summarises one bill's containers on card i and adds one row per container to the shared
     * yem_entryentity grid: number, current status, status time and place. Each summary label
     * lists the distinct non-blank values, while the total count is the list size with duplicates
     * included.
     */
    private void setBoxData(int i, List<JSONObject> value) {
        // 处理六个字段
        Set<String> boxnum = Sets.newHashSet();
        Set<String> sealno = Sets.newHashSet();
        Set<String> size = Sets.newHashSet();
        Set<String> type = Sets.newHashSet();
        Set<String> qty = Sets.newHashSet();
        Set<String> gwgt = Sets.newHashSet();
        IDataModel model = getModel();
        // The grid is shared by all cards, so it is emptied on each call and ends up holding only
        // the containers of the last card processed.
        model.deleteEntryData("yem_entryentity");
        for (JSONObject data : value) {
            boxnum.add(this.get(data, "ctnrNo"));
            sealno.add(this.get(data, "sealNo"));
            size.add(this.get(data, "ctnrSize"));
            type.add(this.get(data, "ctnrType"));
            qty.add(this.get(data, "pkgs"));
            gwgt.add(this.get(data, "gwgt"));
            int row = model.createNewEntryRow("yem_entryentity");
            model.setValue("yem_poc_xh", data.getString("ctnrNo"), row);
            model.setValue("yem_poc_dqdt", data.getString("currentStatus"), row);
            // currentStatusTime is epoch milliseconds and must be present, since a null Long
            // cannot be unboxed for new Date.
            model.setValue("yem_poc_dqsj", new Date(data.getLong("currentStatusTime")), row);
            model.setValue("yem_poc_dqdd", data.getString("currentPlace"),row);
        }
        this.set(i, "yem_b_boxnum_", "箱号", join(boxnum));
        this.set(i, "yem_b_sealno_", "铅封号", join(sealno));
        this.set(i, "yem_b_size_", "尺寸", join(size));
        this.set(i, "yem_b_type_", "箱型", join(type));
        this.set(i, "yem_b_qty_", "件数", join(qty));
        this.set(i, "yem_b_gwgt_", "毛重", join(gwgt));
        this.set(i, "yem_b_totalqty_", "箱子总数", String.valueOf(value.size()));
    }

    /**
     * Drops null and blank values, then joins the rest with commas, or returns "暂无数据" when none
     * remain. The input is a HashSet, so the joined order does not follow the source records.
     */
    private String join(Set<String> set) {
        set = set.stream()
                .filter(StringUtils::hasText)
                .collect(Collectors.toSet());
        if (set.isEmpty())
            return "暂无数据";
        return String.join(",", set);
    }

    /**
     * Returns one trimmed entry of a comma-joined list. It returns "" for empty input, for the
     * no-data marker, or when only blanks remain. The entries pass through a HashSet, so with
     * several entries the one returned follows set iteration order rather than its position in the
     * string.
     */
    private String extractFirstItem(String joinedStr) {
        // 1. 处理空字符串或特殊标记
        if (StringUtils.isEmpty(joinedStr) || "暂无数据".equals(joinedStr)) {
            return "";
        }

        // 2. 按逗号分割并去除空格
        Set<String> set = Arrays.stream(joinedStr.split(","))
                .map(String::trim)
                .filter(StringUtils::hasText)
                .collect(Collectors.toSet());
        return set.isEmpty() ? "" : set.iterator().next();
    }

    /**
     * Returns the value of k as a string, or "" when the key is absent or YEM reports the value
     * empty, so the summary sets never receive null.
     */
    private String get(JSONObject data, String k) {
        if (data.containsKey(k) && YEM.isNotEmpty(data.get(k))) {
            return data.getString(k);
        }
        return "";
    }

    /**
     * Loads bill data for the whole set, orders it like the set, adds each bill's relay flag under
     * "isRelay", then writes the card labels and looks up the vessels. An invalid response stops
     * the search with a KDBizException, whereas the other lookups in this flow just skip their
     * output.
     */
    private void fetchBillInfoByBOL(LinkedHashSet<String> bol) {
        GsApiUtils api = new GsApiUtils();
        String resp = api.batchQueryBillInfoByBOLNo(bol);
        if (api.validateResponse(resp)) {
            JSONArray response = api.parseResponseArray(resp);
            List<JSONObject> responseList = response.toJavaList(JSONObject.class);

            // 对接口返回数据，进行排序
            sortByReferenceNo(responseList, bol);
            // 是否中转
            Map<String, Boolean> isRelay = this.fetchIsRelayTransport(bol);
            for (JSONObject resObj : responseList) {
                String referenceNo = resObj.getString("referenceNo");
                // Bills missing from the relay map get no "isRelay" key, and setBillInfo then
                // shows them as "否".
                if (isRelay.containsKey(referenceNo)) {
                    resObj.put("isRelay", isRelay.get(referenceNo));
                }
            }

            // 设置提单数据
            this.setBillInfo(responseList);
            // 船舶信息
            this.fetchAISInfo(responseList);
        } else {
            throw new KDBizException("接口调用失败！");
        }
    }

    /**
     * Returns the relay-transport flag per bill number, or an empty map when the response is
     * invalid, in which case every bill ends up shown as not relayed.
     */
    private Map<String, Boolean> fetchIsRelayTransport(LinkedHashSet<String> bol) {
        GsApiUtils api = new GsApiUtils();
        String responseData = api.queryIsRelayTransport(bol);
        if (api.validateResponse(responseData)) {
            JSONObject responseObject = api.parseResponseObject(responseData);
            Map<String, Boolean> map = responseObject.toJavaObject(new TypeReference<Map<String, Boolean>>() {
            });
            return map;
        }
        return Maps.newHashMap();
    }

    /**
     * Sorts responseList in place into the order of bol and returns the same list. Example: bol
     * [A, B] and responses [B, A] give [A, B]. A referenceNo not in bol makes the comparator throw
     * IllegalArgumentException, but a one-element list is never compared and so never throws.
     */
    public static List<JSONObject> sortByReferenceNo(List<JSONObject> responseList, LinkedHashSet<String> bol) {
        // 构建referenceNo的顺序映射（LinkedHashSet保证插入顺序）
        Map<String, Integer> orderMap = new HashMap<>();
        int index = 0;
        for (String key : bol) {
            orderMap.put(key, index++);
        }

        // 按照orderMap中的顺序对responseList进行排序
        responseList.sort((o1, o2) -> {
            String ref1 = o1.getString("referenceNo");
            String ref2 = o2.getString("referenceNo");
            Integer index1 = orderMap.get(ref1);
            Integer index2 = orderMap.get(ref2);

            // 如果两个元素都在orderMap中，按照orderMap中的顺序进行比较
            if (index1 != null && index2 != null) {
                return Integer.compare(index1, index2);
            }
            throw new IllegalArgumentException("referenceNo not found in bol: " + (index1 == null ? ref1 : ref2));
        });

        return responseList;
    }

    /**
     * Writes bill number, ship, ports, ETA, ETD and relay flag to the card labels in response
     * order, with card number idx+1, up to the card capacity. The yem_a_ labels carry a name
     * prefix; the yem_ac_ copies get an empty prefix, and their cached values are read back when
     * trajectories are drawn.
     */
    private void setBillInfo(List<JSONObject> data) {
        IFormView view = getView();
        for (int idx = 0; idx < data.size() && idx < this.bolCardMaxCapacity; idx++) {
            JSONObject response = data.get(idx);
            int i = idx + 1; // 切记idx+1

            String bol = response.getString("referenceNo");
            this.set(i, "yem_card_title_", "提单号", bol);
            this.set(i, "yem_a_shipname_", "船名", response.getString("vesselName"));
            this.set(i, "yem_a_pol_", "启运港", response.getString("pol"));
            this.set(i, "yem_a_pod_", "目的港", response.getString("pod"));
            // The ETA labels are filled from the "eta" field and the ETD labels from "etd";
            // initPresetTrajectory later reads the yem_ac_eta_ label.
            this.set(i, "yem_a_eta_", "ETA", DateUtils.getData(response.getDate("eta"), "yyyy-MM-dd HH:mm:ss"));
            this.set(i, "yem_a_etd_", "ETD", DateUtils.getData(response.getDate("etd"), "yyyy-MM-dd HH:mm:ss"));

            this.set(i, "yem_ac_pol_", "", response.getString("pol"));
            this.set(i, "yem_ac_pod_", "", response.getString("pod"));
            this.set(i, "yem_ac_eta_", "", DateUtils.getData(response.getDate("eta"), "yyyy-MM-dd HH:mm:ss"));
            this.set(i, "yem_ac_etd_", "", DateUtils.getData(response.getDate("etd"),"yyyy-MM-dd HH:mm:ss"));

            // 设置是中转
            String isRelay = Boolean.TRUE.equals(response.getBoolean("isRelay")) ? "是" : "否";
            this.set(i, "yem_a_relay_", "是否中转", isRelay);
            if ("是".equals(isRelay)) {
                view.setVisible(true, "yem_a_relayinfo_"+i);
            } else {
                view.setVisible(false, "yem_a_relayinfo_"+i);
            }
        }
    }



    /**
     * Looks up AIS data for the vessels on the cards, keyed back to card numbers by vessel name.
     * The result is cached as JSON under "ais_info" and written to the labels. If two cards shared
     * a vessel name, the later card number would win; an invalid response caches and shows an
     * empty map.
     */
    private void fetchAISInfo(List<JSONObject> data) {
        IFormView view = getView();
        IPageCache cache = view.getPageCache();

        Map<String, Integer> dataRelation = Maps.newHashMap();
        for (int idx = 0; idx < data.size() && idx < this.bolCardMaxCapacity; idx++) {
            JSONObject response = data.get(idx);
            dataRelation.put(response.getString("vesselName"), idx + 1);
        }

        Map<Integer, JSONObject> responseData = Maps.newHashMap();
        GsApiUtils api = new GsApiUtils();
        // Vessel names are sent as a set, so a name is queried once however many bills carry it.
        String response = api.batchQueryShipLocation(dataRelation.keySet());
        if (api.validateResponse(response)) {
            JSONArray array = api.parseResponseArray(response);
            List<JSONObject> list = array.toJavaList(JSONObject.class);
            for (JSONObject obj : list) {
                String vslName = obj.getString("vslName");
                if (dataRelation.containsKey(vslName)) {
                    responseData.put(dataRelation.get(vslName), obj);
                }
            }
        }
        cache.put("ais_info", JSON.toJSONString(responseData));
        this.setAISInfo(responseData);
    }

    /**
     * Writes each vessel's AIS fields to the labels of its card. shipType goes through
     * SHIP_TYPE_MAP, and unknown codes give "未知". naviStatus 0 reads as "在航" and any other value
     * as "靠泊"; a missing naviStatus throws on unboxing.
     */
    private void setAISInfo(Map<Integer, JSONObject> responseData) {
        // 处理响应数据
        for (Map.Entry<Integer, JSONObject> e : responseData.entrySet()) {
            Integer i = e.getKey();
            JSONObject data = e.getValue();

            Long shipTypeCode = data.getLong("shipType");
            String shipTypeName = SHIP_TYPE_MAP.getOrDefault(shipTypeCode, "未知"); // 默认值

            String naviStatus = 0L == (data.getLong("naviStatus")) ? "在航" : "靠泊";

            this.set(i, "yem_a_callno_", "呼号", data.getString("callSign"));
            this.set(i, "yem_a_imo_", "IMO", data.getString("imo"));
            this.set(i, "yem_a_mmsi_", "MMSI", data.getString("mmsi"));
            this.set(i, "yem_a_podn_", "下一港", data.getString("dest"));

            this.set(i, "yem_ac_shiptype_", "船舶类型", shipTypeName);
            this.set(i, "yem_ac_bdyear_", "建造年份", data.getString("builtYear"));
            this.set(i, "yem_ac_payload_", "载重", data.getString("dwt"));
            this.set(i, "yem_ac_length_", "船舶长度", data.getString("length"));
            this.set(i, "yem_ac_width_", "船舶宽度", data.getString("width"));
            this.set(i, "yem_ac_cog_", "航向", data.getString("cog"));
            this.set(i, "yem_ac_hdg_", "航艏向", data.getString("hdg"));
            this.set(i, "yem_ac_draught_", "船舶吃水", data.getString("draught"));
            this.set(i, "yem_ac_longitude_", "", data.getString("longitude"));
            this.set(i, "yem_ac_latitude_", "", data.getString("latitude"));
            this.set(i, "yem_ac_status_", "航行状态", naviStatus);
            this.set(i, "yem_ac_cstatus_", "", naviStatus);
            this.set(i, "yem_ac_sog_", "航速", data.getString("sog"));

        }
    }

    /**
     * Sets the label without a name prefix; v must be non-null because toString is called on it.
     */
    private void set(int idx, String key, Object v) {
        set(idx, key, null, v.toString());
    }

    /**
     * Writes v to label key+idx, shown as "prefix：v" when a prefix is given, and caches the raw v
     * under "PREFIX_"+key+idx. Example: set(1, "yem_a_pol_", "启运港", "X") shows "启运港：X" and caches
     * "X" for get("yem_a_pol_1"). A missing label throws KDBizException.
     */
    private void set(int idx, String key, String prefix, String v) {
        String k = key+idx;
        IFormView view = getView();
        IPageCache cache = view.getPageCache();
        Label label = this.getView().getControl(k);
        if (YEM.isEmpty(label))
            throw new KDBizException(String.format("不存在标签 %s ，请检查！", k));
        if (YEM.isNotEmpty(prefix)) {
            label.setText(value(prefix, v));
        } else {
            label.setText(v);
        }
        cache.put("PREFIX_"+k, v);
    }

    /**
     * Same as the indexed form, but takes the full label key and never adds a prefix.
     */
    private void set(String k, String v) {
        IFormView view = getView();
        IPageCache cache = view.getPageCache();
        Label label = this.getView().getControl(k);
        if (YEM.isEmpty(label))
            throw new KDBizException(String.format("不存在标签 %s ，请检查！", k));
        label.setText(v);
        cache.put("PREFIX_"+k, v);
    }

    /**
     * Reads back the raw value that set cached for a label key, or null when none was set.
     */
    private String get(String k) {
        IFormView view = getView();
        IPageCache cache = view.getPageCache();
        return cache.get("PREFIX_" + k);
    }

    private String value(String name, String val) {
        return name + "：" + val;
    }





    /**
     * Rebuilds the step bar from one bill's status nodes, one step per node in response order. A
     * node with an actual time is finished and shows its delay in whole days when late. A past
     * plan time with no actual time is in progress and marked delayed, and a future plan time is
     * in progress. A node with neither time is waiting.
     */
    private void updateBillStepStatusDataByBOL(String bol) {
        GsApiUtils api = new GsApiUtils();

        String resp = api.queryStatusNodeByRefNumber(bol);
        Wizard wizard = this.getControl("yem_wizardap");
        List<StepsOption> stepsOptions = wizard.getStepsOptions();

        // 清空现有步骤
        stepsOptions.clear();

        // 用于存储步骤条配置信息的Map，包含currentStep和currentStatus
        Map<String, Object> currentStepMap = new HashMap<>();

        // The current step ends up as the index of the last finished node, because each finished
        // node overwrites it with the list size before its own step is added.
        boolean hasSetCurrentStep = false; // 标记是否已设置currentStep

        if (api.validateResponse(resp)) {
            JSONArray response = api.parseResponseArray(resp);

            // 遍历节点数据，更新步骤状态
            for (Object o : response) {
                JSONObject data = (JSONObject) o;

                String stateDescCn = data.getString("stateDescCn");
                Date actualityTime = data.getDate("actualityTime");
                Date planTime = data.getDate("planTime");
                Date currentTime = new Date();

                String status;
                LocaleString describe;

                // 判断节点状态：已完成、进行中、待处理
                if (actualityTime != null) {
                    status = "finish";
                    // Example: nodes finished, finished, pending give currentStep 1, the
                    // zero-based index of the second node.
                    currentStepMap.put("currentStep", stepsOptions.size());
                    currentStepMap.put("currentStatus", "finish");
                    hasSetCurrentStep = true;
                    // 如果有实际时间，先计算实际延期情况，高于预计时间则提示延期
                    long delayDays = 0;
                    if (planTime != null && actualityTime.after(planTime)) {
                        // Whole days by integer division, e.g. 2.5 days late gives 2; under one
                        // day gives 0, and only the date is shown.
                        delayDays = (actualityTime.getTime() - planTime.getTime()) / (1000 * 60 * 60 * 24);
                    }
                    if (delayDays > 0) {
                        describe = new LocaleString(
                                DateUtil.formatDate(actualityTime) + "延" + delayDays + "天"
                        );
                    } else {
                        describe = new LocaleString(
                                DateUtil.formatDate(actualityTime)
                        );
                    }
                } else if (planTime != null && currentTime.after(planTime)) {
                    status = "process";
                    describe = new LocaleString(
                            "预计：" + DateUtil.formatDate(planTime) + "（延误）"
                    );
                } else if (planTime != null) {
                    status = "process";
                    describe = new LocaleString(
                            "预计：" + DateUtil.formatDate(planTime)
                    );
                } else {
                    status = "wait";
                    describe = null;
                }

                // 添加步骤
                stepsOptions.add(new StepsOption(
                        new LocaleString(stateDescCn),
                        describe,
                        status
                ));
            }
        }

        // 如果没有任何步骤已完成，则将当前步骤设为1并置为等待状态
        if (!hasSetCurrentStep) {
            // With no finished node, or an invalid response that leaves the step list empty, step
            // 1 is set with status "wait".
            currentStepMap.put("currentStep", 1);
            currentStepMap.put("currentStatus", "wait");
        }

        // 更新wizard
        wizard.setWizardStepsOptions(stepsOptions);
        wizard.setWizardCurrentStep(currentStepMap);
    }

    /**
     * Points the iframe at the map address; throws KDBizException when the yem_iframe control is
     * missing.
     */
    private void loadEmptyMap() {
        IFrame map = this.getMap();
        IFormView view = getView();

        if (YEM.isEmpty(map))
            throw new KDBizException("未找到IFrame控件！");

        map.setSrc(MAP);
    }

    private IFrame getMap() {
        return this.getControl("yem_iframe");
    }

    /**
     * Stamps the page id on the message and wraps it in an IFrameMessage whose type is the enum
     * name, whose content is the message itself and whose origin is the map address.
     */
    private void sendPostMessage(MapMessage mapMessage) {
        mapMessage.setPageId(this.getView().getPageId());

        // 消息发送
        IFrameMessage message = new IFrameMessage();
        MapMessageType type = mapMessage.getType();
        message.setType(type.name());
        message.setContent(mapMessage);
        message.setOrigin(MAP);

        IFrame map = this.getMap();
        map.postMessage(message);
    }

    /**
     * Loads the map page after data is bound; drawing waits for the page's "map-loaded" event in
     * customEvent.
     */
    @Override
    public void afterBindData(final EventObject e) {
        super.afterBindData(e);

        this.loadEmptyMap();
    }

    /**
     * Runs the actions queued with addClientCallBack. "map-init" redraws tracking for the focused
     * card, "search" runs handleSearch, and "clear" resets the map to its overview with statistics
     * and all on-way ships.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);

        String name = e.getName();
        IFormView view = getView();
        IPageCache cache = view.getPageCache();
        String currentFocus = cache.get("current_focus");
        if ("map-init".equals(name)) {
            // The focus index is parsed from the cached card key the same way getCurrentFocusIdx
            // does, and the map is cleared before anything is drawn.
            int value = Integer.parseInt(currentFocus.substring(currentFocus.lastIndexOf("_") + 1));
            this.clearExistData();
            String boxNumber = this.get("yem_b_boxnum_" + value);
            // Only one box number is tracked: the cached label value is a comma-joined list and
            // extractFirstItem picks one entry; with no box number the map stays empty.
            boxNumber = this.extractFirstItem(boxNumber);
            if (YEM.isNotEmpty(boxNumber)) {
                GsApiUtils api = new GsApiUtils();
                String responseData = api.queryBoxStatusByBoxNumber(boxNumber);
                if (api.validateResponse(responseData)) {
                    JSONArray data = api.parseResponseArray(responseData);
                    // trajectoryInfos holds one leg per vessel with at least two events, while
                    // allBoxStatusData holds one entry per event and is used to find the latest
                    // status.
                    List<TrajectoryInfo> trajectoryInfos = this.extractTrajectoryInfo(data);

                    List<TrajectoryInfo> allBoxStatusData = Lists.newArrayList();
                    for (Object datum : data) {
                        JSONObject obj = (JSONObject) datum;
                        allBoxStatusData.add(toTrajectoryInfo(obj));
                    }

                    List<TrajectoryPoint> endPoint = Lists.newArrayList();
                    for (TrajectoryInfo info : trajectoryInfos) {
                        List<TrajectoryPoint> points = this.initPresetTrajectory(info);
                        // A leg whose trajectory had fewer than two points returns an empty list
                        // and adds no end point.
                        if (!points.isEmpty()) {
                            endPoint.add(points.get(points.size()-1));
                        }
                    }

                    if (!allBoxStatusData.isEmpty()) {
                        // 使用Collections.max方法找出startTime最大的TrajectoryInfo对象
                        TrajectoryInfo maxEndTimeInfo = Collections.max(allBoxStatusData, Comparator.comparing(info -> {
                            try {
                                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(info.getStartTime());
                            } catch (Exception exp) {
                                throw new RuntimeException("时间格式解析错误", exp);
                            }
                        }));

                        // 如果在海上运输中，则绘制一下当前船舶位置
                        if (ShippingStatusConstants.isInShipping(maxEndTimeInfo.getStatusCd())) {
                            // The vessel's current position is drawn only while the latest status
                            // counts as in shipping.
                            this.initPresetShip(maxEndTimeInfo.getShipName()); // 初始化船舶实时信息
                        }

                        // 如果在海上运输中，且当前状态为BDAR，则绘制到目的港的虚线
                        if (ShippingStatusConstants.isInShipping(maxEndTimeInfo.getStatusCd()) && maxEndTimeInfo.getStatusCd() == ShippingStatusConstants.BDAR) {
                            // For status BDAR, the dashed line runs from the end of the last drawn
                            // leg to the destination port of the latest event's box.
                            this.drawADottedLine(maxEndTimeInfo.getBoxNumber(), endPoint); // 绘制一个虚线
                        }
                    }
                }
            }
        }
        if ("search".equals(name)) {
            this.handleSearch();
        }
        if ("clear".equals(name)) {
            // View and bounds are sent first, then the clear, then statistics and every on-way
            // ship are drawn again.
            this.initMapCenter();
            this.initMapBoard();
            this.clearExistData();
            this.initStatisticsInfo();
            this.initAISShip();
        }
    }

    /**
     * Sends SET_VIEW with zoom 3 and the fixed centre coordinates below.
     */
    private void initMapCenter() {
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.SET_VIEW);
        SetViewData data = new SetViewData();
        data.setZoom(3);
        data.setLatitude(8.564447003325578);
        data.setLongitude(84.24720286769);
        message.setPayload(data);
        this.sendPostMessage(message);
    }

    /**
     * Sends FIT_BOUNDS with the fixed left, bottom, right and top values below.
     */
    private void initMapBoard() {
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.FIT_BOUNDS);
        FitBoundsData data = new FitBoundsData();
        data.setLeft(-85.0);
        data.setBottom(-1000000.0);
        data.setRight(85.0);
        data.setTop(1000000.0);
        message.setPayload(data);
        this.sendPostMessage(message);
    }

    /**
     * Builds a dashed line from the last point of the last leg to the box's destination port, and
     * draws it only when the list holds at least two points. Without a valid port response only
     * the start point is present, so nothing is drawn.
     */
    private void drawADottedLine(String boxNumber, List<TrajectoryPoint> endPoint) {

        GsApiUtils api = new GsApiUtils();
        String descPort = api.queryDescPortInfoByBoxNumber(boxNumber);


        // 添加虚线
        List<TrajectoryPoint> dashPoint = Lists.newArrayList();
        if (!endPoint.isEmpty()) {
            TrajectoryPoint latestPoint = endPoint.get(endPoint.size() - 1);
            TrajectoryPoint start = new TrajectoryPoint();
            start.setLatitude(latestPoint.getLatitude());
            start.setLongitude(latestPoint.getLongitude());
            dashPoint.add(start);
        }
        if (api.validateResponse(descPort)) {
            JSONObject port = api.parseResponseObject(descPort);
            Double longitude = port.getDouble("longitude");
            Double latitude = port.getDouble("latitude");

            TrajectoryPoint end = new TrajectoryPoint();
            end.setLongitude(String.valueOf(longitude));
            end.setLatitude(String.valueOf(latitude));
            dashPoint.add(end);


            dashPoint.add(end);

            // The end point is already in the list, so the popup data and style set on it
            // afterwards still reach the sent message.
            HashMap<String, String> endKVB = Maps.newHashMap();
            endKVB.put("目的港", port.getString("name"));
            endKVB.put("国家", port.getString("countryName"));
            end.setPopupData(endKVB);

            end.setPointType("end");
            end.setPopupTitle("目的港");
            end.setMarkerStyle(new MarkerStyle("red", 15));
        }

        if (dashPoint.size() >= 2) {
            this.initDashedTrajectory(dashPoint);
        }
    }

    /**
     * Draws a marker for every on-way ship in the response with the SHIP_LOCATE icon, which
     * createShip never rotates.
     */
    private void initAISShip() {
        GsApiUtils api = new GsApiUtils();
        String response = api.queryAllOnWayShipInfo();
        if (api.validateResponse(response)) {
            JSONArray array = api.parseResponseArray(response);
            for (Object o : array) {
                JSONObject item = (JSONObject) o;
                this.createShip(item, MapIconEnums.SHIP_LOCATE);
            }
        }
    }


    /**
     * Turns box status events into one leg per vessel. Events with a blank vessel name are
     * dropped, the rest are grouped by trimmed vessel name, and groups of fewer than two events
     * are skipped. Each leg spans the earliest to the latest eventTime. Voyage comes from the
     * earliest event, and status and box number from the latest.
     */
    public List<TrajectoryInfo> extractTrajectoryInfo(JSONArray data) {
        // 过滤vesselName为空、null或仅空白字符的对象
        List<JSONObject> filteredData = data.stream()
                .filter(obj -> {
                    JSONObject jsonObject = (JSONObject) obj;
                    return StringUtils.hasText(jsonObject.getString("vesselName"));
                })
                .map(obj -> (JSONObject) obj)
                .collect(Collectors.toList());

        // 按vesselName分组
        Map<String, List<JSONObject>> groupedByVessel = filteredData.stream()
                .collect(Collectors.groupingBy(obj -> obj.getString("vesselName").trim()));

        List<TrajectoryInfo> result = new ArrayList<>();

        for (Map.Entry<String, List<JSONObject>> entry : groupedByVessel.entrySet()) {
            List<JSONObject> list = entry.getValue();

            // 忽略少于2个单证的分组
            if (list.size() >= 2) {
                // 找到eventTime最小和最大的对象
                JSONObject minTimeObj = Collections.min(list,
                        Comparator.comparing(obj -> obj.getLong("eventTime"))
                );
                JSONObject maxTimeObj = Collections.max(list,
                        Comparator.comparing(obj -> obj.getLong("eventTime"))
                );

                // 构建目标对象
                TrajectoryInfo info = new TrajectoryInfo();
                info.setShipName(entry.getKey()); // 船名
                info.setStartTime(DateUtil.formatDateHms(new Date(minTimeObj.getLong("eventTime")))); // 最小eventTime
                info.setEndTime(DateUtil.formatDateHms(new Date(maxTimeObj.getLong("eventTime")))); // 最大eventTime
                info.setVoyage(minTimeObj.getString("voyage")); // 航次

                // statusCd 简写转换为状态码
                info.setStatusCd(ShippingStatusConstants.fromShortCode(maxTimeObj.getString("statusCd")));
                info.setBoxNumber(maxTimeObj.getString("ctnrNo"));

                result.add(info);
            }
        }

        // 按startTime升序排序
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        // Legs are ordered by start time so the relay flags follow the route; a startTime not
        // matching yyyy-MM-dd HH:mm:ss throws on parsing.
        result.sort(Comparator.comparing(t -> LocalDateTime.parse(t.getStartTime(), formatter)));

        // Example with legs L1, L2, L3 in time order: L1 gets only relayEnd, L3 only relayStart,
        // L2 both. A single leg gets neither flag, so its ends are labelled as a plain start and
        // end.
        if (result.size() >= 2) {
            for (int i = 0; i < result.size(); i++) {
                TrajectoryInfo info = result.get(i);
                if (i == 0) {
                    // 第一个对象
                    info.setRelayStart(false);
                    info.setRelayEnd(true);
                } else if (i == result.size() - 1) {
                    // 最后一个对象
                    info.setRelayStart(true);
                    info.setRelayEnd(false);
                } else {
                    // 中间的对象
                    info.setRelayStart(true);
                    info.setRelayEnd(true);
                }
            }
        } else {
            for (TrajectoryInfo r : result) {
                r.setRelayEnd(false);
                r.setRelayStart(false);
            }
        }

        return result;
    }

    /**
     * Maps one event to a TrajectoryInfo: startTime from eventTime and endTime from
     * dateUpdateTime, both epoch milliseconds that must be present; statusCd is converted only
     * when present.
     */
    public static TrajectoryInfo toTrajectoryInfo(JSONObject json) {
        TrajectoryInfo info = new TrajectoryInfo();
        info.setShipName(json.getString("vesselName"));
        info.setVoyage(json.getString("voyage"));
        info.setBoxNumber(json.getString("ctnrNo"));
        info.setStartTime(DateUtil.formatDateHms(new Date(json.getLong("eventTime"))));
        info.setEndTime(DateUtil.formatDateHms(new Date(json.getLong("dateUpdateTime"))));

        // statusCd 简写转换为状态码
        String status = json.getString("statusCd");
        if (status != null) {
            info.setStatusCd(ShippingStatusConstants.fromShortCode(status));
        }
        return info;
    }

    /**
     * Sends CLEAR_ALL with no payload, removing what earlier messages drew.
     */
    private void clearExistData() {
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.CLEAR_ALL);
        message.setPayload(null);
        this.sendPostMessage(message);
    }

    /**
     * Draws one leg: queries the ship's positions between the leg's start and end times, sorts
     * them by utc, marks waypoints and styles the first and last points by the relay flags. It
     * then sends a DRAW_TRAJECTORY message and returns the points. Fewer than two points returns
     * an empty list without sending, while an invalid response sends an empty trajectory.
     */
    private List<TrajectoryPoint> initPresetTrajectory(TrajectoryInfo info) {
        String shipname = info.getShipName();
        String startTime = info.getStartTime();
        String endTime = info.getEndTime();
        String voyage = info.getVoyage();

        int idx = this.getCurrentFocusIdx();
        String pod = this.get("yem_ac_pod_"+idx);
        // Waypoint popups take the destination port and arrival time cached for the focused card,
        // so they follow whichever card has focus when map-init runs.
        String etd = this.get("yem_ac_eta_"+idx);

        GsApiUtils api = new GsApiUtils();
        String traResp = api.shipTrajectory(shipname, startTime, endTime);

        MapMessage message = new MapMessage();
        message.setType(MapMessageType.DRAW_TRAJECTORY);
        TrajectoryData payload = new TrajectoryData();
        payload.setTrajectoryId(UUID.randomUUID().toString());
        payload.setName(shipname);
        payload.setColor("blue");
        payload.setWeight(2);
        payload.setOpacity(100.0);
        payload.setAutoAdjustCenter(true);

        // 船舶轨迹
        List<TrajectoryPoint> trajectory = new ArrayList<>();
        if (api.validateResponse(traResp)) {
            JSONArray data = api.parseResponseArray(traResp);

            // 返回的轨迹点少于2个，则不绘制了
            if(data.isEmpty() || data.size() < 2) return trajectory;
            try {
                // Points are built after sorting, so index i means the same position in data and
                // in trajectory, which the waypoint and end-point lookups rely on.
                data = sortByUtc(data); // 按utc时间对轨迹点排序
            } catch (ParseException exception) {
                throw new RuntimeException(exception);
            }

            for (Object datum : data) {
                JSONObject p = (JSONObject) datum;
                trajectory.add(new TrajectoryPoint(p.getString("latitude"), p.getString("longitude")));
            }

            // 将轨迹均分为10段，在第1至第8个分段点上标注途经点
            int total = data.size();
            int parts = 10;
            // step = total / 10 and k runs from 1 to 8, so the marked indexes are step, 2*step …
            // 8*step; 25 points give step 2 and indexes 2 to 16. Under 10 points step is 0, every
            // k marks index 0, and the start styling below then overwrites that point.
            int step = total / parts;

            for (int k = 1; k < parts - 1; k++) {
                int i = k * step;
                JSONObject p = (JSONObject) data.get(i);
                TrajectoryPoint point = trajectory.get(i);

                MarkerStyle markerStyle = new MarkerStyle();
                markerStyle.setColor("blue");
                markerStyle.setSize(12);
                point.setMarkerStyle(markerStyle);

                point.setPointType("waypoint_time");

                HashMap<String, String> popupData = Maps.newHashMap();
                popupData.put("船名", shipname);
                popupData.put("航次", voyage);
                popupData.put("预抵时间", etd);
                popupData.put("预抵目的港", pod);
                point.setPopupData(popupData);
                point.setShowType(ShowTypeEnums.HOVER);
                point.setTimestamp(p.getString("utc"));

            }

            // A leg that starts at a relay port shows ship, voyage and departure time with an
            // orange marker; otherwise the start shows time and coordinates with a larger green
            // marker.
            TrajectoryPoint startPoint = trajectory.get(0);
            JSONObject startP = (JSONObject) data.get(0);
            HashMap<String, String> startKVA = Maps.newHashMap();
            if (info.getRelayStart()) {
                startKVA.put("船名", info.getShipName());
                startKVA.put("航次", info.getVoyage());
                startKVA.put("离港时间(UTC)", startP.getString("utc"));
                startPoint.setPopupData(startKVA);
                startPoint.setPointType("start");
                startPoint.setPopupTitle("离港");
                startPoint.setMarkerStyle(new MarkerStyle("orange", 15));
            } else {
                startKVA.put("时间(UTC)", startP.getString("utc"));
                startKVA.put("坐标", startP.getDouble("latitude").toString() + ", " + startP.getDouble("longitude").toString());
                startPoint.setPopupData(startKVA);
                startPoint.setPointType("start");
                startPoint.setPopupTitle("起点");
                startPoint.setMarkerStyle(new MarkerStyle("green", 20));
            }

            // A leg that ends at a relay port shows ship, voyage and arrival time with a red
            // marker; otherwise the end shows time and coordinates with an orange marker.
            TrajectoryPoint endPoint = trajectory.get(trajectory.size() - 1);
            HashMap<String, String> endKVB = Maps.newHashMap();
            JSONObject endP = (JSONObject) data.get(trajectory.size() - 1);
            if (info.getRelayEnd()) {
                endKVB.put("船名", info.getShipName());
                endKVB.put("航次", info.getVoyage());
                endKVB.put("到港时间(UTC)", endP.getString("utc"));
                endPoint.setPopupData(endKVB);
                endPoint.setPointType("start");
                endPoint.setPopupTitle("到港");
                endPoint.setMarkerStyle(new MarkerStyle("red", 15));
            } else {
                endKVB.put("时间(UTC)", endP.getString("utc"));
                endKVB.put("坐标", endP.getDouble("latitude").toString() + ", " + endP.getDouble("longitude").toString());
                endPoint.setPopupData(endKVB);
                endPoint.setPointType("end");
                endPoint.setPopupTitle("终点");
                endPoint.setMarkerStyle(new MarkerStyle("orange", 20));
            }
        }
        payload.setData(trajectory);
        message.setPayload(payload);
        this.sendPostMessage(message);
        return payload.getData();
    }

    /**
     * Sends the points as a gray, half-opaque dashed line of weight 5 that leaves the map centre
     * where it is.
     */
    private void initDashedTrajectory(List<TrajectoryPoint> dashPoint) {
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

        this.sendPostMessage(message);
    }

    /**
     * Queries one ship's position and draws it with the LARGE_SHIP icon turned to its heading; an
     * invalid response draws nothing.
     */
    private void initPresetShip(String shipname) {
        GsApiUtils api = new GsApiUtils();
        String resp = api.shipLocation(shipname);
        if (api.validateResponse(resp)) {
            JSONObject data = api.parseResponseObject(resp);
            this.createShip(data, MapIconEnums.LARGE_SHIP);
        }
    }

    /**
     * Builds a DRAW_SHIP marker with a fresh id at the ship's coordinates and posts it. The marker
     * carries popup field groups for identity, size, motion and next port, plus a business tab,
     * icon settings and preview data. A null ship does nothing.
     */
    private void createShip(JSONObject data, MapIconEnums icon) {
        if (data == null)
            return;
        MapMessage message = new MapMessage();
        message.setType(MapMessageType.DRAW_SHIP);
        MarkData mark = new MarkData();


        mark.setMarkId(UUID.randomUUID().toString());
        mark.setMarkName(data.getString("vslName")); // 标记名
        mark.setLatitude(data.getString("latitude")); // 纬度
        mark.setLongitude(data.getString("longitude"));


        List<Map<String, String>> fields = Lists.newArrayList();
        Map<String, String> group1 = Maps.newHashMap();
        group1.put("船名", data.getString("vslName"));
        group1.put("建造年份", data.getString("builtYear"));
        group1.put("船舶呼号", data.getString("callSign"));
        group1.put("船舶IMO代码", data.getString("imo"));
        group1.put("船舶MMSI代码", data.getString("mmsi"));
        Long shipTypeCode = data.getLong("shipType");
        String shipTypeName = SHIP_TYPE_MAP.getOrDefault(shipTypeCode, "未知"); // 默认值
        group1.put("船舶类型", shipTypeName);
        group1.put("船籍二字码", data.getString("nationality"));
        fields.add(group1);
        Map<String, String> group2 = Maps.newHashMap();
        // String.valueOf on a null Long yields the text "null", so missing sizes show that text
        // instead of throwing.
        group2.put("船舶长度(米)", String.valueOf(data.getLong("length")));
        group2.put("船舶宽度(米)", String.valueOf(data.getLong("width")));
        group2.put("船舶吃水(毫米)", String.valueOf(data.getLong("draught")));
        group2.put("装载量(TEU)", data.getString("capacity"));
        group2.put("载重(KG)", data.getString("dwt"));
        fields.add(group2);
        Map<String, String> group3 = Maps.newHashMap();
        group3.put("纬度(度)", String.valueOf(data.getDouble("latitude")));
        group3.put("经度(度)", String.valueOf(data.getDouble("longitude")));
        group3.put("航速(节*10)", data.getString("sog"));
        group3.put("航向(度*10)", data.getString("cog"));
        group3.put("航艏向(度)", data.getString("hdg"));
        // Same naviStatus rule as setAISInfo; a missing value throws on unboxing.
        String naviStatus = 0L == (data.getLong("naviStatus")) ? "在航" : "靠泊";
        group3.put("航行状态", naviStatus);
        fields.add(group3);
        Map<String, String> group4 = Maps.newHashMap();
        group4.put("下一港", data.getString("dest"));
        group4.put("下一港预计到达时间(UTC)", data.getString("eta"));
        group4.put("更新时间(UTC+8)", data.getString("lastTime"));
        fields.add(group4);
        mark.setPopupData(fields); // 气泡栏的信息

        List<Map<String, String>> tabData = Lists.newArrayList();
        // 业务信息标题字段
        Map<String, String> titleField = Maps.newHashMap();
        titleField.put("title", "业务信息");
        tabData.add(titleField);
        
        // 合同信息
        Map<String, String> contractInfo = Maps.newHashMap();
        contractInfo.put("合同号", "HT-2025-0089");
        contractInfo.put("销售组织", "远洋物流集团");
        contractInfo.put("销售部门", "海运部");
        contractInfo.put("销售员", "王五");
        contractInfo.put("订货客户", "Global Trade Inc.");
        tabData.add(contractInfo);
        
        // 贸易条款
        Map<String, String> tradeTerms = Maps.newHashMap();
        tradeTerms.put("价格条款", "FOB");
        tradeTerms.put("贸易国别", "新加坡");
        tradeTerms.put("贸易商品", "电子产品");
        tradeTerms.put("本位币", "人民币");
        tradeTerms.put("结算币", "美元");
        tabData.add(tradeTerms);
        
        // 数量金额
        Map<String, String> quantityAmount = Maps.newHashMap();
        quantityAmount.put("数量", "500.0吨");
        quantityAmount.put("金额", "$85000");
        tabData.add(quantityAmount);
        
        // 箱子信息
        Map<String, String> containerInfo = Maps.newHashMap();
        containerInfo.put("箱号", "PCIU1923152,PCIU9283792");
        containerInfo.put("铅封号", "SL123456,SL654321");
        containerInfo.put("箱型", "GP,HQ");
        containerInfo.put("尺寸", "40,20");
        containerInfo.put("件数", "150,200");
        containerInfo.put("箱子总数", "2");
        containerInfo.put("毛重", "25000,28000");
        tabData.add(containerInfo);
        mark.setTabData(tabData);

        mark.setIconUrl(icon.getUrl()); // 图标url
        mark.setIconWidth(icon.getIconWidth());
        mark.setIconHeight(icon.getIconHeight());
        mark.setIconScale(icon.getIconScale());
        mark.setIconOffsetX(icon.getIconOffsetX());
        mark.setIconOffsetY(icon.getIconOffsetY());

        // Heading defaults to 0 when absent; a non-numeric heading throws NumberFormatException.
        double hdg = YEM.isEmpty(data.getString("hdg")) ? 0.0 : Double.parseDouble(data.getString("hdg"));
        // The locate icon stays at angle 0, while other icons turn by the heading plus the icon's
        // own angle offset.
        if (icon == MapIconEnums.SHIP_LOCATE) {
            mark.setIconAngle(0.0);
        } else {
            mark.setIconAngle(hdg + icon.getIconAngle()); // 正北的偏移量
        }

        mark.setDefaultOpenPopup(false);
        mark.setPreviewShowType(ShowTypeEnums.ALWAYS); // 气泡显示时机

        // 添加标记的预览数据
        List<Map<String, String>> previewData = Lists.newArrayList();
        Map<String, String> shipInfo = Maps.newHashMap();
        
        // 船名
        shipInfo.put("船名", data.getString("vslName"));
        
        // 提单号 - 随机生成一个7位数的编码
        Random random = new Random();
        int num = 1000000 + random.nextInt(9000000);
        String randomBlNo = "SHHP" + num;
        shipInfo.put("提单号", randomBlNo);
        
        previewData.add(shipInfo);
        mark.setPreviewData(previewData);

        message.setPayload(mark);
        sendPostMessage(message);
    }

    // 参考数据字典—船舶类型
    private static final Map<Long, String> SHIP_TYPE_MAP = new HashMap<>();
    static {
        // Codes not listed here, and a missing shipType, fall back to "未知" through getOrDefault.
        SHIP_TYPE_MAP.put(60L, "客轮");
        SHIP_TYPE_MAP.put(70L, "货轮");
        SHIP_TYPE_MAP.put(80L, "油轮");
        SHIP_TYPE_MAP.put(90L, "其他");
    }

    /**
     * Returns a new array of the points ordered by their utc text parsed in yyyy-MM-dd HH:mm:ss
     * form; the input array keeps its order. List.sort is stable, so points with equal times stay
     * in their input order.
     */
    public static JSONArray sortByUtc(JSONArray data) throws ParseException {
        // 创建一个列表来存储带有时间戳的JSONObject对象
        List<Map.Entry<Long, JSONObject>> list = new ArrayList<>(data.size());
        // 轨迹时间格式
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        for (int i = 0; i < data.size(); i++) {
            JSONObject obj = data.getJSONObject(i);
            String utc = obj.getString("utc");
            // SimpleDateFormat holds mutable parse state, so each call uses its own instance.
            // A "utc" value that is missing
            // or not in "yyyy-MM-dd HH:mm:ss" form throws ParseException, and the caller turns
            // that into a RuntimeException.
            long time = format.parse(utc).getTime();
            list.add(new AbstractMap.SimpleEntry<>(time, obj));
        }

        // 根据时间戳对列表进行排序
        list.sort(Comparator.comparingLong(Map.Entry::getKey));

        // 构建结果JSONArray
        JSONArray result = new JSONArray();
        for (Map.Entry<Long, JSONObject> entry : list) {
            result.add(entry.getValue());
        }

        return result;
    }

    /**
     * Handles events the map page posts back. Only an "invokeCustomEvent" keyed with this page id,
     * whose content event is "map-loaded", triggers drawing. It then sends the default view,
     * bounds and statistics, and draws all on-way ships only when the form was opened without
     * "params".
     */
    @Override
    public void customEvent(final CustomEventArgs e) {
        super.customEvent(e);

        IFormView view = getView();
        String pageId = view.getPageId();

        String eventName = e.getEventName();
        String key = e.getKey();
        String eventArgs = e.getEventArgs();

        if (pageId.equals(key) && "invokeCustomEvent".equals(eventName)) {
            JSONObject args = JSON.parseObject(eventArgs);
            if (args.containsKey("content")) {
                JSONObject content = args.getJSONObject("content");
                if (content.containsKey("event") && "map-loaded".equals(content.getString("event"))) {
                    FormShowParameter fsp = view.getFormShowParameter();
                    Map<String, Object> data = fsp.getCustomParams();
                    this.initMapCenter();
                    this.initMapBoard();
                    this.initStatisticsInfo();
                    if (!data.containsKey("params")) {
                        this.initAISShip();
                    }
                }
            }
        }
    }

}
