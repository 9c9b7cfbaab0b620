/*
 * Form plugin for the transport order. Its main flow imports arrival data into the transport-task
 * sub-entry. beforeImportEntry merges the imported rows with the current ones, computes land
 * damage and marks arrived rows C. It then queues each goods row's arrivals in writeBackDataMap
 * under the page id and sets an "import" page-cache flag. afterBindData drains that queue through
 * gztwlwtWriteBack, which writes the arrivals back to the shipment workbench and the logistics
 * order, then saves this bill. A toolbar button opens a modal transportation form through
 * dialogbox.
 */
package yem.wm.lg.trade.transportation.form;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;
import yem.wm.lg.common.utils.VehicleUtils;

public class TransportationBillPlugin extends AbstractBillPlugIn {

    /**
     * Holds one list per page, so forms open at the same time do not share their queued data.
     * beforeImportEntry fills a page's list and afterBindData drains it.
     */
    private static final Map<String, List<WriteBackData>> writeBackDataMap = new ConcurrentHashMap<>();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The flag set by beforeImportEntry, together with a non-empty queue for this page, keeps
        // an ordinary bind from triggering any write-back.
        String s = this.getPageCache().get("import");
        List<WriteBackData> writeBackDataList = writeBackDataMap.get(this.getView().getPageId());
        if("yem_lg_materialinfo".equals(s) && writeBackDataList != null && !writeBackDataList.isEmpty()){
            try {
                for (WriteBackData writeBackData : writeBackDataList) {
                Long srcbillid = writeBackData.srcbillid;
                Long srcentryid = writeBackData.srcentryid;
                Map<Long, HashMap<String, Object>> infoMap =  writeBackData.infoMap;
                gztwlwtWriteBack(srcbillid,srcentryid,infoMap);
                }
            } finally {
                this.getView().invokeOperation("save",YEM.getOptionNoMsg());
                this.getPageCache().remove("import");
                writeBackDataMap.remove(this.getView().getPageId());
            }
        }
    }


    /**
     * Carries one goods row's write-back: the workbench bill id and goods-entry id it came from,
     * plus a map from task-row yem_srcentrytryid to a map holding "qty" and "date".
     */
    public static class WriteBackData{
        private final Long srcbillid;
        private final Long srcentryid;
        private final Map<Long,HashMap<String,Object>> infoMap;

        public WriteBackData(Long srcbillid, Long srcentryid, Map<Long, HashMap<String, Object>> infoMap) {
            this.srcbillid = srcbillid;
            this.srcentryid = srcentryid;
            this.infoMap = infoMap;
        }

        public Long getSrcbillid() {
            return srcbillid;
        }

        public Long getSrcentryid() {
            return srcentryid;
        }

        public Map<Long,HashMap<String,Object>> getInfoMap() {
            return infoMap;
        }
    }

    //注册
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给单据体增加点击事件
        this.addItemClickListeners("yem_ysrw_ysrwtool");
    }

    /**
     * 操作监听器 *afterDoOperation*
     *
     * @param e 参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        switch (key) {
            case "yem_arrive":
            default:
                break;
        }

    }

    /***
     * 注册按钮点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String id = evt.getItemKey();
        switch (id) {
            case "yem_ysrw_backfillarrival":
                //后台开启运货任务单
                this.dialogbox("yem_lg_transportationform", "yem_ysrw_backfillarrival");
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeImportEntry(BeforeImportEntryEventArgs e) {
        super.beforeImportEntry(e);
        // ysrwMap holds imported task rows keyed by row id, as the lookup below uses it. When it
        // is null or empty, nothing is merged and the import flag is not set.
        Map<Long,JSONObject> ysrwMap = VehicleUtils.getEntryImportData(e,"yem_lg_materialinfo","yem_lg_ysd_ysrw");
        if (ysrwMap == null || ysrwMap.isEmpty()){
            return;
        }
        DynamicObjectCollection materialinfo = this.getModel().getEntryEntity("yem_lg_materialinfo");
        for (DynamicObject materialRow : materialinfo){
            long srcbillid = materialRow.getLong("yem_srcbillid");
            long srcentryid = materialRow.getLong("yem_srcentryid");
            Map<Long, HashMap<String,Object>> infoMap = new HashMap<>();
            DynamicObjectCollection ysrw = materialRow.getDynamicObjectCollection("yem_lg_ysd_ysrw");
            for (DynamicObject ysrwRow : ysrw){
                long id = ysrwRow.getLong("id");
                // Task rows absent from the import are left untouched.
                if (!ysrwMap.containsKey(id)){
                    continue;
                }
                JSONObject rowData = ysrwMap.get(id);
                // For rows already in status B, the imported row is overwritten with the row's
                // current weight, quantity and time, so the import carries the values the row
                // already has.
                if ("B".equals(ysrwRow.getString("yem_status"))){
                    rowData.put("yem_vehicleweight",ysrwRow.get("yem_vehicleweight"));
                    rowData.put("yem_actualarrivalqty",ysrwRow.get("yem_actualarrivalqty"));
                    rowData.put("yem_actualarrivaltime",ysrwRow.get("yem_actualarrivaltime"));
                }else {
                    BigDecimal vehicleweight = ysrwRow.getBigDecimal("yem_vehicleweight");
                    BigDecimal qty = rowData.getBigDecimal("yem_actualarrivalqty");
                    // Without an imported quantity, the row is skipped: no land damage, no status
                    // change, no write-back.
                    if (qty == null){
                        continue;
                    }
                    Date date = rowData.getDate("yem_actualarrivaltime");
                    // Land damage is vehicle weight minus arrived quantity; for example, weight 30
                    // and quantity 28.5 give 1.5.
                    ysrwRow.set("yem_landdamage",vehicleweight.subtract(qty));
                    // Only a positive quantity with a date counts as an arrival and sets status C.
                    // A quantity of 0 still updates land damage but is not queued.
                    if (qty.compareTo(BigDecimal.ZERO) > 0 && date != null){
                        HashMap<String,Object> map = new HashMap<>();
                        map.put("qty",qty);
                        map.put("date",date);
                        infoMap.put(ysrwRow.getLong("yem_srcentrytryid"),map);
                        ysrwRow.set("yem_status","C");
                    }
                }
            }
            // One entry is queued per material row that has at least one arrival.
            if (!infoMap.isEmpty()){
                writeBackDataMap.computeIfAbsent(this.getView().getPageId(), k -> new ArrayList<>())
                        .add(new WriteBackData(srcbillid, srcentryid, infoMap));
            }
        }
        // The flag is set even if nothing was queued. afterBindData then finds no list and leaves
        // the flag in the cache.
        this.getPageCache().put("import", "yem_lg_materialinfo");
    }

    /***
     *车辆到达操作
     */
    private void arrive(int[] selectRows) {
        //声明一个List集合获取选中行的车辆分录id
        List<Long> list = new ArrayList<>();
        // Each selected row is marked B with the current time, and its yem_srcentrytryid is
        // collected. Then every workbench task row whose id is in that list is also set to B,
        // before this bill is saved.
        if (selectRows.length > 0) {
            for (int selectRow : selectRows) {
                //调度运输任务界面到达时修改状态为B
                this.getModel().setValue("yem_status", "B", selectRow);
                //调度运输任务界面到达时修改到达时间为当前时间
                this.getModel().setValue("yem_arrivaltime", new Date(), selectRow);
                Long id = (Long) this.getModel().getValue("yem_srcentrytryid", selectRow);
                //变量赋值后放入List
                list.add(id);
            }
            DynamicObject gztEntity = BusinessDataServiceHelper.loadSingle("yem_lg_shipmentwb", new QFilter[]{new QFilter("id", "=",
                    this.getModel().getValue("yem_sourcebillid"))});
            if (gztEntity != null) {
                //循环商品明细row，拿到运货任务row
                DynamicObjectCollection spmxEntry = gztEntity.getDynamicObjectCollection("yem_lg_materialinfo");
                for (DynamicObject spmxRow : spmxEntry) {
                    DynamicObjectCollection ysrwEntry = spmxRow.getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");
                    //循环运输任务单据体row，拿到row的id跟List里的做对比，一致则运货任务row也把状态改为B
                    for (DynamicObject ysrwRow : ysrwEntry) {
                        long ysrwRowId = ysrwRow.getLong("id");
                        if (list.contains(ysrwRowId)) {
                            ysrwRow.set("yem_status", "B");
                        }
                    }
                }
                //保存运货工作台
                SaveServiceHelper.update(gztEntity);
            }
            //保存调度运输任务
            this.getView().invokeOperation("save");
        } else {
            this.getView().showMessage("请选择达到的分录行！！！");
        }

    }


    /**
     * Writes arrivals back in two steps. First, on workbench bill srcbillid, only the goods row
     * with id srcentryid is handled. Each of its task rows found in infoMap gets quantity, date,
     * land damage (vehicle weight minus quantity) and status C, and the bill is saved. Second, the
     * logistics order the goods row came from receives the same values on its matching vehicle
     * rows.
     */
    private void gztwlwtWriteBack(long srcbillid,long srcentryid,Map<Long, HashMap<String,Object>> infoMap){
        //运货工作台
        DynamicObject gztEntity = BusinessDataServiceHelper.loadSingle("yem_lg_shipmentwb", new QFilter[]{new QFilter("id", "=",srcbillid)});
        DynamicObjectCollection gztEntry = gztEntity.getDynamicObjectCollection("yem_lg_materialinfo");
        for (DynamicObject gztRow : gztEntry) {
            if (gztRow.getLong("id") != srcentryid) {
                continue;
            }
            //获取物流委托单id和分录id， 用于货物到达后反写完成状态
            srcbillid = gztRow.getLong("yem_srcbillid");
            srcentryid = gztRow.getLong("yem_srcentryid");
            DynamicObjectCollection gztSonEntry = gztRow.getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");
            gztSonEntry.forEach(row -> {
                HashMap<String,Object> map = infoMap.get(row.getLong("id"));
                if (map != null){
                    //实际到达数量
                    row.set("yem_actualarrivalqty",map.get("qty"));
                    //实际到达时间
                    row.set("yem_actualarrivaltime",map.get("date"));
                    row.set("yem_landdamage",row.getBigDecimal("yem_vehicleweight").subtract((BigDecimal)map.get("qty")));
                    //状态变C
                    if (!YEM.isEmpty(map.get("qty")) && Objects.nonNull(map.get("date"))) {
                        row.set("yem_status", "C");
                    }
                }
            });
            break;
        }

        OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_shipmentwb", new DynamicObject[]{gztEntity}, OperateOption.create());
        if (!result.isSuccess()){
            // Throwing ends afterBindData's loop over the remaining queued entries, while its
            // finally block still saves this bill.
            throw new KDBizException("反写运输任务工作台数据失败！");
        }
        //物流委托单
        DynamicObject wlwtEntity = BusinessDataServiceHelper.loadSingle("yem_lg_logistics",new QFilter[]{new QFilter("id","=",srcbillid)});
        // This check comes after the workbench save above has already run.
        if (YEM.isEmpty(wlwtEntity)){
            throw new KDBizException("上游不存在物流委托单！");
        }
        DynamicObjectCollection wlwtEntry = wlwtEntity.getDynamicObjectCollection("yem_lg_materialinfo");
        for (DynamicObject wlwtRow : wlwtEntry){
            if (wlwtRow.getLong("id") != srcentryid){
                continue;
            }
            DynamicObjectCollection wlwtSonEntry = wlwtRow.getDynamicObjectCollection("yem_lg_wlwt_cl");
            wlwtSonEntry.forEach(row -> {
                // The same infoMap keys are compared here with each vehicle row's
                // yem_srcentrytryid rather than its id.
                HashMap<String,Object> map = infoMap.get(row.getLong("yem_srcentrytryid"));
                if (map != null){
                    //实际到达数量
                    row.set("yem_arrcarqty",map.get("qty"));
                    //实际到达时间
                    row.set("yem_actualdate",map.get("date"));
                    //到达损耗
                    row.set("yem_injure",row.getBigDecimal("yem_carqty").subtract((BigDecimal)map.get("qty")));
                    //货物到达状态
                    row.set("yem_statuscar","C");
                }
            });
            break;
        }
        // The order header becomes C even if no vehicle row matched.
        wlwtEntity.set("yem_logisticsstatus","C");
        result = OperationServiceHelper.executeOperate("save", "yem_lg_logistics",new DynamicObject[]{wlwtEntity},OperateOption.create());
        if (!result.isSuccess()){
            throw new KDBizException("反写物流委托单数据失败！");
        }
    }

    /**
     * 后台自动新建运货任务单弹窗
     *
     * @param dynamicform 动态表单
     * @param button 回调标识
     */
    public void dialogbox(String dynamicform, String button) {
        //弹窗对象
        FormShowParameter showParameter = new FormShowParameter();
        //显示页面：新增
        showParameter.setStatus(OperationStatus.ADDNEW);
        //弹出页面：模态提示框
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        //打开表单所在页面
        showParameter.setFormId(dynamicform);
        //自定义参数
        Map<String, Object> map = new HashMap<>();
        //这里标识源单号和来源分录行id
        map.put("billno", this.getModel().getValue("billno"));
        // The task sub-entry's parent is the goods row that holds it. Its primary key is passed as
        // srcEntryRowId alongside billno, and the close callback is tagged with button so the
        // returning call can be told apart.
        DynamicObjectCollection ysrwSonEntry = this.getModel().getEntryEntity("yem_lg_ysd_ysrw");
        DynamicObject parentRow = (DynamicObject) ysrwSonEntry.getParent();
        map.put("srcEntryRowId", parentRow.getPkValue());
        showParameter.setCustomParams(map);
        //点击弹窗回调事件
        showParameter.setCloseCallBack(new CloseCallBack(this, button));
        //打开弹出窗体
        this.getView().showForm(showParameter);
    }
}
