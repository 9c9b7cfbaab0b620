/*
 * Drives the yem_lg_shipmentwb bill, where each yem_lg_materialinfo row holds a
 * yem_lg_ysrwgzt_ysrw sub-entry of vehicle task rows. The ysrwgzt_rwxf operation pushes each
 * selected material row into its own yem_lg_transportation bill and stores the new bill number on
 * that row. It then copies the row's vehicles onto the source yem_lg_logistics plan and marks the
 * vehicles in transit. Entry import runs in two phases: beforeImportEntry works out arrival data
 * and parks it in a static map keyed by page id, with a page-cache flag set. afterBindData then
 * replays that data onto the plan and the linked transportation bills and clears both. The
 * yem_carno F7 list is filtered by vehicle status.
 */
package yem.wm.lg.trade.shipmentwb.from;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.lg.common.utils.VehicleUtils;
import yem.wm.lg.trade.transportation.form.TransportationBillPlugin;

public class ShipmentwbBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {


    /**
     * 用于导入数据回写，按页面区分
     */
    private static final Map<String, List<TransportationBillPlugin.WriteBackData>> writeBackDataMap = new ConcurrentHashMap<>();

    /**
     * Second phase of entry import. It runs only when the page cache holds import =
     * yem_lg_materialinfo and the static map has queued WriteBackData for this page id. Entries
     * are replayed through importWriteBackInfo in the order beforeImportEntry queued them, and
     * then this bill is saved. The map is static and shared by all pages, so only this page's key
     * is removed afterwards.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        String s = getPageCache().get("import");
        List<TransportationBillPlugin.WriteBackData> writeBackDataList = writeBackDataMap.get(getView().getPageId());
        if ("yem_lg_materialinfo".equals(s) && writeBackDataList != null && !writeBackDataList.isEmpty()) {
            for (TransportationBillPlugin.WriteBackData writeBackData : writeBackDataList) {
                importWriteBackInfo(model, writeBackData);
            }
            // Saves the shipment bill itself so the sub-entry values set during import are stored.
            // The plan and transportation bills were already saved inside importWriteBackInfo.
            getView().invokeOperation("save", YEM.getOptionNoMsg());
            // 回写完成后清除导入标识和待回写数据，避免下次导入时重复回写
            getPageCache().remove("import");
            writeBackDataMap.remove(getView().getPageId());
        }
    }

    /**
     * Registers this plugin as the F7 listener of the yem_carno base-data field so that
     * beforeF7Select can filter its list. A form without that control is skipped.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit yem_carno = this.getView().getControl("yem_carno");
        if (yem_carno != null) {
            yem_carno.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Handles the ysrwgzt_rwxf push after the operation has run. Selected indexes come from the
     * grid and are used directly as positions in the yem_lg_materialinfo collection.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        IFormView view = this.getView();
        String key = e.getOperateKey();
        DynamicObject entity = this.getModel().getDataEntity(true);
        switch (key) {
            // 下推按钮
            case "ysrwgzt_rwxf": {
                //获取明细信息
                EntryGrid materialinfo = view.getControl("yem_lg_materialinfo");
                int[] selectRowIds = materialinfo.getSelectRows();
                int rowCount = this.getModel().getEntryRowCount("yem_lg_materialinfo");
                // The push must come first. pushGenerateTransportation throws KDBizException when
                // a selected row already has a yem_shippingnumber or when a push or save fails,
                // which skips the write-back and the save below. The save keeps yem_status B, set
                // on the vehicle rows during write-back.
                if (rowCount > 0 && selectRowIds.length > 0) {
                    // 验证当前行是否已存在运输单，有的话，中断提示，没有就下推
                    pushGenerateTransportation(entity, selectRowIds, "yem_lg_materialinfo");
                    // 回写关联单据，再保存并刷新
                    writeBackRelatedInfo(selectRowIds);
                    view.invokeOperation("save", YEM.getOptionNoMsg());
                    view.invokeOperation("refresh");
                } else {
                    // Reached when the entry is empty or no row is selected; nothing is pushed.
                    view.showMessage("请至少选择一行！！！");
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * First phase of entry import. The map returned by VehicleUtils.getEntryImportData is looked
     * up by each existing vehicle row's id. Each matching row gets its damage worked out from the
     * imported arrival quantity. Rows with a positive quantity and an arrival time are marked C
     * and collected per material row. The collected data is queued in the static map and the
     * page-cache flag is set, because the write-back to other bills happens later in
     * afterBindData.
     */
    @Override
    public void beforeImportEntry(BeforeImportEntryEventArgs e) {
        super.beforeImportEntry(e);

        Map<Long, JSONObject> entryImportData = VehicleUtils.getEntryImportData(e, "yem_lg_materialinfo", "yem_lg_ysrwgzt_ysrw");
        // With no import data nothing is queued and the page-cache flag is not set, so
        // afterBindData does nothing.
        if (entryImportData == null || entryImportData.isEmpty()) {
            return;
        }
        DynamicObjectCollection materialinfo = this.getModel().getEntryEntity("yem_lg_materialinfo");

        for (DynamicObject materialRow : materialinfo) { // 物料信息一级体
            long srcbillid = materialRow.getLong("yem_srcbillid");
            long srcentryid = materialRow.getLong("yem_srcentryid");

            DynamicObjectCollection ysrw = materialRow.getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");
            Map<Long, HashMap<String, Object>> infoMap = new HashMap<>();
            for (DynamicObject ysrwRow : ysrw) { // 物理信息一级体下的运输任务跟踪表二级体
                long id = ysrwRow.getLong("id");
                if (entryImportData.containsKey(id)) {
                    JSONObject rowData = entryImportData.get(id);
                    BigDecimal vehicleweight = ysrwRow.getBigDecimal("yem_vehicleweight");
                    BigDecimal qty = rowData.getBigDecimal("yem_actualarrivalqty");
                    Date date = rowData.getDate("yem_actualarrivaltime");
                    // 差异卸货量(载量，到货量)
                    if (qty != null) {
                        // Example: vehicleweight 30 and imported qty 28 give yem_landdamage 2. A
                        // negative result means more arrived than was loaded.
                        ysrwRow.set("yem_landdamage", vehicleweight.subtract(qty));
                    }

                    // Only a strictly positive quantity together with an arrival time completes a
                    // row. A qty of 0 or a missing date still updates the damage above, but leaves
                    // the status and infoMap unchanged, so that row is not written back.
                    if (qty != null && qty.compareTo(BigDecimal.ZERO) > 0 && date != null) {
                        HashMap<String, Object> map = new HashMap<>();
                        ysrwRow.set("yem_status", "C");// 完成
                        map.put("qty", qty);
                        map.put("date", date);
                        infoMap.put(id, map);

                    }
                }
            }
            // One WriteBackData is queued per material row, even when infoMap is empty. It carries
            // the row's source plan bill id and source entry id, which importWriteBackInfo uses to
            // find the plan row.
            writeBackDataMap.computeIfAbsent(getView().getPageId(), k -> new ArrayList<>())
                    .add(new TransportationBillPlugin.WriteBackData(srcbillid, srcentryid, infoMap));
        }
        // 修改参数，用于导入回写
        this.getPageCache().put("import", "yem_lg_materialinfo");
    }

    /**
     * Only the first added row entity is read. Its parent row index picks the material row whose
     * data is copied into the new vehicle row.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        IFormView view = this.getView();
        IDataModel model = view.getModel();
        switch (e.getEntryProp().getName()) {
            case "yem_lg_ysrwgzt_ysrw": {
                // 获取点击的行
                int insertRow = e.getRowDataEntities()[0].getRowIndex();
                int parentRowIndex = e.getRowDataEntities()[0].getParentRowIndex();

                carryMaterialEntryInfo(model, insertRow, parentRowIndex);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * F7展示之前事件
     *
     * @param e
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Chooses by the property that opened the F7. Only yem_carno gets a filter; other fields
        // show their list unchanged.
        String key = e.getProperty().getName();
        switch (key) {
            case "yem_carno": {
                carnoFilter(e);
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * 车牌号控制（车辆状态：不等于 运输中 待卸 检修 审验 事故）
     *
     * @param e
     */
    public static void carnoFilter(BeforeF7SelectEvent e) {
        // Builds a filter on the status name reached through yem_vehiclearchive.yem_vehiclestatus.
        // The second condition also drops records whose status name is null, so the list shows
        // only vehicles with a named status outside the five listed ones.
        List<String> statusList = new ArrayList<>();
        statusList.add("运输中");
        statusList.add("待卸");
        statusList.add("检修");
        statusList.add("审验");
        statusList.add("事故");
        QFilter filter = new QFilter("yem_vehiclearchive.yem_vehiclestatus.name", "not in", statusList);
        filter.and(new QFilter("yem_vehiclearchive.yem_vehiclestatus.name", "!=", null));
        // The cast expects the F7 to open a list form; the filter is set on that list's filter
        // parameter.
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        showParameter.getListFilterParameter().setFilter(filter);
    }

    /**
     * 获取数据，填充至运输任务跟踪单
     *
     * @param model
     * @param insertRow
     * @param parentRowIndex
     */
    private void carryMaterialEntryInfo(IDataModel model, int insertRow, int parentRowIndex) {
        //// 获取物料明细一级体信息
        DynamicObject wlmxRow = model.getEntryRowEntity("yem_lg_materialinfo", parentRowIndex);
        // 材料名称
        DynamicObject material = wlmxRow.getDynamicObject("yem_material");
        // 单位
        DynamicObject measureunit = wlmxRow.getDynamicObject("yem_baseunit");

        // A new vehicle row starts in status A. It takes the material and base unit of its parent
        // material row as its cargo name and unit, written through the model by row index.
        model.setValue("yem_status", "A", insertRow);
        // 货物名称
        model.setValue("yem_cargoname", material, insertRow);
        // 单位
        model.setValue("yem_unit", measureunit, insertRow);
    }

    /**
     * 验证单据状态 返回 车辆状态
     *
     * @param view
     * @return
     */
    private boolean vehicleStatusVerify(IFormView view) {
        // 获取运输任务分录Grid
        EntryGrid ysrw = view.getControl("yem_lg_ysrwgzt_ysrw");
        // With no sub-entry row selected, a tip is shown and false is returned.
        int[] selectRows = ysrw.getSelectRows();
        if (selectRows.length == 0) {
            view.showTipNotification("请选择一行数据！");
            return false;
        }
        // 获取单据Model
        IDataModel model = view.getModel();
        List<Integer> errIndexs = new ArrayList<>();
        for (int selectRow : selectRows) {
            // 获取运输任务分录行数据
            DynamicObject ysrwRow = model.getEntryRowEntity("yem_lg_ysrwgzt_ysrw", selectRow);
            // 判断车辆状态
            String carStatus = ysrwRow.getString("yem_status");
            if (!"D".equals(carStatus)) {
                errIndexs.add(selectRow);
            }
        }
        if (!errIndexs.isEmpty()) {
            // Failing indexes are turned into 1-based row numbers joined with a full-width comma.
            // For example, indexes 0 and 2 give 1，3 in the tip, and the method returns false.
            String errInfo = errIndexs.stream().map(e -> String.valueOf(e + 1)).collect(Collectors.joining("，"));
            view.showTipNotification(String.format("运输任务分录第%s行，车辆状态不是在途或者回单，不能进行车辆返回操作！", errInfo));
            return false;
        }
        return true;
    }


    /**
     * 车辆返回
     */
    private void carToBack(IFormView view) {
        // 获取运输任务分录Grid
        EntryGrid ysrw = view.getControl("yem_lg_ysrwgzt_ysrw");
        int[] selectRows = ysrw.getSelectRows();
        // 获取单据Model
        IDataModel model = view.getModel();
        // The current bill id is later matched against yem_sourcebillid to find the transportation
        // bill pushed from this bill.
        long entityId = (long) model.getValue("id");

        // 获取运输任务分录行数据
        DynamicObjectCollection ysrwEntry = model.getEntryEntity("yem_lg_ysrwgzt_ysrw");

        // The parent of the sub-entry collection is taken as the material row. Its id is matched
        // against yem_srcentryid on the transportation bill.
        DynamicObject materialRow = (DynamicObject) ysrwEntry.getParent();
        long materialRowId = materialRow.getLong("id");

        Set<Long> ysrwRowIds = new HashSet<>();
        List<DynamicObject> vehicleprofileList = new ArrayList<>();
        // Each selected vehicle row is set to D (回单) and its id is collected. Its vehicle profile
        // is reloaded in full so its status can be set to the 待运输 status object.
        for (int selectRow : selectRows) {
            DynamicObject ysrwRow = ysrwEntry.get(selectRow);
            ysrwRow.set("yem_status", "D"); // 车辆状态设置  “回单 D”
            ysrwRowIds.add(ysrwRow.getLong("id"));
            // 修改车辆档案状态
            DynamicObject vehicleprofile = ysrwRow.getDynamicObject("yem_vehicleprofile");
            vehicleprofile = BusinessDataServiceHelper.loadSingle(vehicleprofile.getPkValue(), vehicleprofile.getDynamicObjectType().getName());
            DynamicObject carStatus = VehicleUtils.getCarStatus("待运输");
            vehicleprofile.set("yem_vehiclestatus", carStatus);
            vehicleprofileList.add(vehicleprofile);
        }

        // 保存单据
        SaveServiceHelper.save(new DynamicObject[]{model.getDataEntity(true)});
        // The shipment bill is saved and the view updated first, and then the reloaded vehicle
        // profiles are saved in one batch.
        view.updateView();
        SaveServiceHelper.save(vehicleprofileList.toArray(new DynamicObject[0]));


        //// 状态处理
        QFilter filter = new QFilter("yem_sourcebillid", "=", entityId).and(new QFilter("yem_lg_materialinfo.yem_srcentryid", "=", materialRowId));
        // Finds the transportation bill whose yem_sourcebillid is this bill and whose material
        // entry carries this material row's id. Only the first material row's yem_lg_ysd_ysrw
        // sub-entry is scanned. Rows whose yem_srcentrytryid is among the collected vehicle row
        // ids are set to D.
        DynamicObject ysdEntity = BusinessDataServiceHelper.loadSingle("yem_lg_transportation", new QFilter[]{filter});
        DynamicObjectCollection materialEntry = ysdEntity.getDynamicObjectCollection("yem_lg_materialinfo");
        DynamicObjectCollection ysdYsrwEntry = materialEntry.get(0).getDynamicObjectCollection("yem_lg_ysd_ysrw");
        ysdYsrwEntry.forEach(row -> {
            long yemSrcentrytryid = row.getLong("yem_srcentrytryid");
            if (ysrwRowIds.contains(yemSrcentrytryid)) {
                row.set("yem_status", "D");
            }
        });

        SaveServiceHelper.save(new DynamicObject[]{ysdEntity});
    }

    /**
     * 执行下推后，回写关联单据信息
     *
     * @param selectRowIds
     */
    private void writeBackRelatedInfo(int[] selectRowIds) {
        // 获取当前单据
        IDataModel model = this.getModel();
        // 查询发运计划单
        QFilter filter = new QFilter("id", "=", model.getValue("yem_sourcebillid"));
        // Loads the source plan by this bill's yem_sourcebillid. It also loads the id of the
        // yem_lg_carstatus record named 在途, which updateVehicleArchiveData assigns to each vehicle
        // archive.
        DynamicObject logistics = BusinessDataServiceHelper.loadSingle("yem_lg_logistics", new QFilter[]{filter});
        DynamicObject inTransitStatus = BusinessDataServiceHelper.loadSingle("yem_lg_carstatus", "id", new QFilter[]{new QFilter("name", "=", "在途")});

        // 获取物流计划的物料明细一级体
        DynamicObjectCollection srcMaterialinfo = logistics.getDynamicObjectCollection("yem_lg_materialinfo");
        // 获取当前单据的物料明细一级体
        DynamicObjectCollection materialinfo = model.getEntryEntity("yem_lg_materialinfo");
        // Maps each selected row's yem_srcentryid to its vehicle sub-entry. If two selected rows
        // share a source entry id, the later row wins.
        Map<Long, DynamicObjectCollection> ysrwSelectEntryInfo = new HashMap<>();
        for (int selectRowId : selectRowIds) {
            DynamicObject materialRow = materialinfo.get(selectRowId);
            DynamicObjectCollection ysrwSonEntry = materialRow.getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");
            long srcentryid = materialRow.getLong("yem_srcentryid");
            ysrwSelectEntryInfo.put(srcentryid, ysrwSonEntry);
        }


        // 循环赋值
        for (DynamicObject srcMaterialRow : srcMaterialinfo) {
            // 物流计划物料信息主键ID
            long rowId = srcMaterialRow.getLong("id");
            // Plan rows whose id matches a selected row's source entry id get their yem_lg_wlwt_cl
            // entry rebuilt. Clearing it first means the entry ends up holding exactly the current
            // vehicle rows, with none left from earlier writes.
            if (ysrwSelectEntryInfo.containsKey(rowId)) { // 过滤出下推选中的信息
                // 清空物料明细-车量信息
                DynamicObjectCollection clEntry = srcMaterialRow.getDynamicObjectCollection("yem_lg_wlwt_cl");
                clEntry.clear();
                // 获取运输跟踪单的物料信息的车辆信息
                DynamicObjectCollection ysrwSonEntry = ysrwSelectEntryInfo.get(rowId);
                for (DynamicObject ysrwRow : ysrwSonEntry) { // 遍历赋值车辆信息
                    // 回写运输跟踪单车辆状态!!!!!!!!!  B在途
                    ysrwRow.set("yem_status", "B");
                    // Each vehicle row loads and saves its own vehicle archive separately, and
                    // appends a trailer row there when both profiles are present.
                    DynamicObject vehicleprofile = ysrwRow.getDynamicObject("yem_vehicleprofile");
                    DynamicObject trailerprofile = ysrwRow.getDynamicObject("yem_trailerprofile");
                    // 操作车辆信息 ！！！！！
                    updateVehicleArchiveData(vehicleprofile, trailerprofile, inTransitStatus);

                    // 添加明细
                    DynamicObject clNewRow = clEntry.addNew();
                    // yem_service takes the current bill's supplier, so every vehicle row written
                    // here shares it.
                    clNewRow.set("yem_service", model.getValue("yem_suppliers"));
                    clNewRow.set("yem_vehicle", ysrwRow.get("yem_carno"));
                    clNewRow.set("yem_vehiclefile", ysrwRow.get("yem_vehicleprofile"));
                    clNewRow.set("yem_statuscar", "B"); // 在途 B
                    clNewRow.set("yem_driver", ysrwRow.getDynamicObject("yem_driverprofile"));
                    // 载量
                    BigDecimal yemVehicleweight = ysrwRow.getBigDecimal("yem_vehicleweight");
                    clNewRow.set("yem_carqty", yemVehicleweight);

                    // 预到时间
                    clNewRow.set("yem_estimatedate", ysrwRow.getDate("yem_estimatedate"));
                    // 到货量
                    BigDecimal yemActualarrivalqty = ysrwRow.getBigDecimal("yem_actualarrivalqty");
                    // Example: a load (yem_carqty) of 30 and an arrival qty of 28 give yem_injure
                    // 2.
                    clNewRow.set("yem_arrcarqty", yemActualarrivalqty);

                    // 实际到货时间
                    clNewRow.set("yem_actualdate", ysrwRow.getDate("yem_actualarrivaltime"));
                    // 差异卸货量
                    clNewRow.set("yem_injure", yemVehicleweight.subtract(yemActualarrivalqty));

                    // 运输跟踪GUID
                    clNewRow.set("yem_srcentrytryid", ysrwRow.getLong("id"));
                }
            }
        }
        // The plan status is set to B and the plan is saved once, after all selected rows are
        // written, even when none of its rows matched.
        logistics.set("yem_logisticsstatus", "B");// B发运中
        SaveServiceHelper.save(new DynamicObject[]{logistics});
    }


    /**
     * 修改车辆档案数据
     * 1.修改车辆档案-车辆管理-车辆状态（在途）
     * 2.修改车辆档案-车辆管理-挂靠车信息（将挂车信息添加挂车明细）
     */
    private void updateVehicleArchiveData(DynamicObject vehicleprofile, DynamicObject trailerprofile, DynamicObject inTransitStatus) {
        // Both profiles are required. When either one is missing the archive is left unchanged, so
        // a vehicle row without a trailer does not move its vehicle to 在途.
        if (vehicleprofile == null || trailerprofile == null) {
            return;
        }
        long vId = vehicleprofile.getLong("id");
        long tId = trailerprofile.getLong("id");
        // The full yem_lg_vehiclefile record is reloaded by the vehicle profile id instead of
        // changing the reference held on the row.
        DynamicObject vehicleArchive = BusinessDataServiceHelper.loadSingle("yem_lg_vehiclefile", new QFilter[]{new QFilter("id", "=", vId)});

        // 车辆状态
        vehicleArchive.set("yem_vehiclestatus", inTransitStatus);
        // 挂车明细
        DynamicObjectCollection glgcxxEntry = vehicleArchive.getDynamicObjectCollection("yem_lg_cldagl_glgcxx");
        // 添加  添加挂车明细
        DynamicObject addNewRow = glgcxxEntry.addNew();
        addNewRow.set("yem_trailerno", trailerprofile);
        // The trailer card number is the yem_lg_carno record linked to the trailer's archive. When
        // there is none, the new row keeps only the trailer and the date.
        DynamicObject trailerNo = BusinessDataServiceHelper.loadSingle("yem_lg_carno", new QFilter[]{new QFilter("yem_vehiclearchive.id", "=", tId)});
        if (trailerNo != null) {
            addNewRow.set("yem_trailercardnum", trailerNo);
        }
        // 挂靠日期
        addNewRow.set("yem_associateddate", new Date());
        // Each call appends another trailer row dated now, even when that trailer is already
        // listed.
        SaveServiceHelper.save(new DynamicObject[]{vehicleArchive});
    }

    /**
     * 导入，回写信息
     *
     * @param writeBackData
     */
    private void importWriteBackInfo(IDataModel model, TransportationBillPlugin.WriteBackData writeBackData) {
        // Applies one queued WriteBackData, first to the source plan and then to each
        // transportation bill pushed from a shipment material row with the same source entry id.
        // srcentryid is a boxed Long and is unboxed in each comparison with the long row ids.
        Long srcbillid = writeBackData.getSrcbillid();
        Long srcentryid = writeBackData.getSrcentryid();
        Map<Long, HashMap<String, Object>> infoMap = writeBackData.getInfoMap();
        // 发运计划
        QFilter filter = new QFilter("id", "=", srcbillid);
        DynamicObject logistics = BusinessDataServiceHelper.loadSingle("yem_lg_logistics", new QFilter[]{filter});
        // 物理信息
        DynamicObjectCollection srcMaterialEntry = logistics.getDynamicObjectCollection("yem_lg_materialinfo");

        for (DynamicObject srcMaterialRow : srcMaterialEntry) {
            long srcRowId = srcMaterialRow.getLong("id");
            // Only the plan material row whose id equals the queued source entry id is updated.
            if (srcRowId != srcentryid) {
                continue;
            }
            // 物理信息一级体
            DynamicObjectCollection wlwtSonEntry = srcMaterialRow.getDynamicObjectCollection("yem_lg_wlwt_cl");

            for (DynamicObject wlwtSonRow : wlwtSonEntry) {
                long gztId = wlwtSonRow.getLong("yem_srcentrytryid");
                // Plan vehicle rows are matched to imported rows through yem_srcentrytryid, the
                // sub-entry id written there by writeBackRelatedInfo. infoMap holds only rows that
                // beforeImportEntry found complete.
                if (infoMap.containsKey(gztId)) {
                    HashMap<String, Object> map = infoMap.get(gztId);
                    BigDecimal qty = (BigDecimal) map.get("qty");
                    Date date = (Date) map.get("date");


                    // Example: yem_carqty 30 and qty 28 give yem_injure 2, and with a date present
                    // the row becomes C.
                    wlwtSonRow.set("yem_arrcarqty", qty); // 到货量
                    wlwtSonRow.set("yem_actualdate", date); // 实际到货时间
                    // 差异卸货量
                    wlwtSonRow.set("yem_injure", wlwtSonRow.getBigDecimal("yem_carqty").subtract(qty));
                    if (!YEM.isEmpty(qty) && Objects.nonNull(date)) {
                        wlwtSonRow.set("yem_statuscar", "C");
                    }
                }

            }
        }

        // Saved through saveOperate, which runs the entity's save operation, unlike the plain save
        // used in writeBackRelatedInfo.
        SaveServiceHelper.saveOperate("yem_lg_logistics", new DynamicObject[]{logistics}, OperateOption.create());


        // 同步运输单
        // 获取当前单据的物料明细一级体
        DynamicObjectCollection materialEntry = model.getEntryEntity("yem_lg_materialinfo");
        // A material row whose yem_shippingnumber is empty has not been pushed yet, so it has no
        // transportation bill to sync and is skipped.
        for (DynamicObject materialRow : materialEntry) {
            long verifyId = materialRow.getLong("yem_srcentryid");
            if (verifyId != srcentryid) {
                continue;
            }
            String transportationNo = materialRow.getString("yem_shippingnumber");
            if (YEM.isEmpty(transportationNo)) {
                continue;
            }

            // The transportation bill is looked up by its bill number, and only the first material
            // row's yem_lg_ysd_ysrw sub-entry is updated.
            DynamicObject transportation = BusinessDataServiceHelper.loadSingle("yem_lg_transportation", new QFilter[]{new QFilter("billno", "=", transportationNo)});
            DynamicObjectCollection ysdMaterialEntry = transportation.getDynamicObjectCollection("yem_lg_materialinfo");
            if (ysdMaterialEntry.isEmpty()) {
                continue;
            }
            DynamicObjectCollection ysdYsrwEntry = ysdMaterialEntry.get(0).getDynamicObjectCollection("yem_lg_ysd_ysrw");

            for (DynamicObject ysdYsrwRow : ysdYsrwEntry) {
                long gztEntryId = ysdYsrwRow.getLong("yem_srcentrytryid");
                if (infoMap.containsKey(gztEntryId)) {
                    HashMap<String, Object> map = infoMap.get(gztEntryId);
                    BigDecimal qty = (BigDecimal) map.get("qty");
                    Date date = (Date) map.get("date");

                    ysdYsrwRow.set("yem_actualarrivalqty", qty); // 到货量
                    ysdYsrwRow.set("yem_actualarrivaltime", date); // 实际到货时间
                    // 差异卸货量
                    ysdYsrwRow.set("yem_landdamage", ysdYsrwRow.getBigDecimal("yem_vehicleweight").subtract(qty));
                    if (!YEM.isEmpty(qty) && Objects.nonNull(date)) {
                        ysdYsrwRow.set("yem_status", "C");
                    }
                }
            }

            // Each transportation bill is saved on its own as soon as its rows are updated.
            SaveServiceHelper.saveOperate("yem_lg_transportation", new DynamicObject[]{transportation}, OperateOption.create());
        }

    }

    /**
     * 作业执行-下推生成
     *
     * @param dataEntity
     * @param selectRows
     * @param entryKey
     */
    private void pushGenerateTransportation(DynamicObject dataEntity, int[] selectRows, String entryKey) {
        // Pushes each selected material row on its own, one entry row per PushArgs, so each row
        // makes its own transportation bill. The shipment bill is saved at the end of every pass,
        // so numbers stored for earlier rows stay stored when a later row throws.
        Long billId = dataEntity.getLong("id");
        DynamicObjectCollection materialEntry = dataEntity.getDynamicObjectCollection(entryKey);
        for (int selectRowId : selectRows) {
            DynamicObject materialRow = materialEntry.get(selectRowId);
            // A row that already has a transportation bill number stops the whole loop with an
            // exception.
            if (!YEM.isEmpty(materialRow.getString("yem_shippingnumber"))) {
                throw new KDBizException("当前行已存在运输单");
            }
            // 此处封装下推参数
            ListSelectedRow srcBillRows = new ListSelectedRow(billId);
            srcBillRows.setEntryPrimaryKeyValue(materialRow.getPkValue());
            srcBillRows.setEntryEntityKey(entryKey);
            List<ListSelectedRow> comp_selectedRows = new ArrayList<>();
            comp_selectedRows.add(srcBillRows);

            PushArgs pushArgs = new PushArgs();
            // 设置原单标识
            pushArgs.setSourceEntityNumber("yem_lg_shipmentwb");
            // 设置目标单标识
            pushArgs.setTargetEntityNumber("yem_lg_transportation");
            pushArgs.setHasRight(false);
            // 下推运输单转换规则ID
            pushArgs.setRuleId("2273983445187196928");
            pushArgs.setBuildConvReport(true);
            // 设置下推的单据数据行
            pushArgs.setSelectedRows(comp_selectedRows);

            // 下推
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

            // 下推失败提示异常
            if (!pushResult.isSuccess()) {
                String message = pushResult.getMessage();
                throw new KDBizException("下推失败：" + message);
            }
            // 保存下推结果
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType("yem_lg_transportation");
            // The converted bills are loaded from the push result with reference data filled in by
            // BusinessDataReader.loadRefence, and are then saved one by one.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(BusinessDataReader::loadRefence, targetMainType);
            // 保存参数设置
            OperateOption saveOption = OperateOption.create();
            // These options ignore warnings and interactive prompts and turn on strict validation
            // for the target save.
            saveOption.setVariableValue("ignorewarn", String.valueOf(true));
            saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            saveOption.setVariableValue("strictvalidation", String.valueOf(true));

            for (DynamicObject target : targetBillObjs) {
                OperationResult saveResult = SaveServiceHelper.saveOperate("yem_lg_transportation", new DynamicObject[]{target}, saveOption);
                // A failed save throws and stops the remaining rows. On success the target billno
                // is written onto the material row, which later marks the row as pushed for both
                // this method and importWriteBackInfo.
                if (!saveResult.isSuccess()) {
                    throw new KDBizException("生成的运输单保存失败：" + saveResult.getMessage());
                } else {
                    materialRow.set("yem_shippingnumber", target.getString("billno"));
                    this.getView().showMessage("生成成功！！");
                }
            }
            // 先保存
            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
        }
    }

}
