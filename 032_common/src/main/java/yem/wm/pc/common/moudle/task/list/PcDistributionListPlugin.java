/*
 * Runs the toolbar operations of a task-list page once the platform has executed them, then opens
 * the matching modal form or pushes the selection into a task-pool change bill. afterDoOperation
 * first requires a non-empty list selection and a successful operation result, and refuses closed
 * rows for any listed key. It then routes by operation key and, for allocation, forwarding and
 * rejection, by the user role that PcRequestTaskUtil derives from the list's entity type. Each
 * route runs a validation helper that shows its own tip and stops on failure, then calls showForm
 * with an "OpKey" parameter. The push branch may first ask for confirmation, and confirmCallBack
 * finishes it by reloading the selection.
 */
package yem.wm.pc.common.moudle.task.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.StringUtils;
import yem.wm.pc.common.utils.Enum.PcDemandStateEnum;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * 汇总任务管理列表插件：
 */
public class PcDistributionListPlugin extends AbstractListPlugin implements Plugin {
    // 弹窗表单标识
    public final static String KEY_ALLOCATE = "yem_pc_taskallocate";
    /**
     * Fallback form keys. Forwarding falls back to KEY_ALLOCATE when no role-specific form
     * applies, rejection falls back to KEY_REJECT, and merging opens KEY_SPLIT.
     */
    public final static String KEY_REJECT = "yem_pc_taskreject";
    public final static String KEY_SPLIT = "yem_pc_tasksplit";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers item-click listening on the "tbmain" toolbar. The business logic itself runs
        // in afterDoOperation, after the platform has executed the operation.
        this.addItemClickListeners("tbmain");
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // An empty selection returns before the operation key is read, so no branch below ever
        // runs without selected rows.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if(selectedRows == null || selectedRows.isEmpty()) {
            return;
        }

        // selectDatas holds the loaded records for the selection. Every validation helper below
        // iterates over this array rather than over the raw selected rows.
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(getView());
        Map<String, Object> map = new HashMap<>();
        String itemKey = args.getOperateKey();

        // 若操作key为空则直接返回，不执行下方逻辑
        if(StringUtils.isEmpty(itemKey)) {
            return;
        }

        // 若选中数据有已关闭的数据则提示，不允许其操作
        if("yem_distribution".equals(itemKey) || "yem_newdistribution".equals(itemKey)
                || "yem_forward".equals(itemKey) || "yem_merge".equals(itemKey)
                || "yem_split".equals(itemKey) || "yem_oversplit".equals(itemKey)
                || "yem_rejectop".equals(itemKey) || "yem_planadjusturgency".equals(itemKey)
                || "yem_pushtaskcg".equals(itemKey)) {
            // A failed operation result stops these keys before the closed-row check. The first
            // row with yem_taskclose set shows one tip and blocks the whole batch.
            if (!operationExcuteIsSuccesss(args)) {
                return;
            }

            for(DynamicObject selectData : selectDatas) {
                boolean isClose = selectData.getBoolean("yem_taskclose");
                if(isClose) {
                    this.getView().showTipNotification(ResManager.loadKDString("不允许操作已关闭数据", "PscDistributionListPlugin_0", "yem-pur"));
                    return;
                }
            }
        }
        
        switch (itemKey) {
            case "yem_distribution":
                if (!operationExcuteIsSuccesss(args)) {
                    return;
                }
                map.put("OpKey", "distribution");
                //向下分配
                String targetForm = "";
                // The role comes from the list's entity type id. A null role stops the branch, and
                // any role without a case leaves targetForm empty, so no form opens.
                String entryEntityKey = ((ListView)this.getView()).getEntityTypeId();
                String role = PcRequestTaskUtil.getUserRole(entryEntityKey);
                if(role == null) {
                    return;
                }

                switch(role) {
                    case "A":
                        // judgeIsAllocate returns true to block. Each role accepts only rows in
                        // its own "waiting" state or in the next state, so rows already passed
                        // further down are refused.
                        if(judgeIsAllocate(selectDatas, PcDemandStateEnum.REQ_WAIT_DISTRIBUTED
                                .getStatus(), PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus())) {
                            return;
                        }
                        targetForm = "yem_pc_controltoplan";

                        break;
                    case "B":
                        if(judgeIsAllocate(selectDatas, PcDemandStateEnum.PLANNER_WAIT_DIS_PUR
                                .getStatus(), PcDemandStateEnum.PUR_WAIT_DIS_BUYER.getStatus())) {
                            return;
                        }
                        targetForm = "yem_pc_plantopur";

                        break;
                    case "C":
                        if(judgeIsAllocate(selectDatas, PcDemandStateEnum.PUR_WAIT_DIS_BUYER
                                .getStatus(), PcDemandStateEnum.PUR_WAIT_EXECU.getStatus())) {
                            return;
                        }
                        targetForm = "yem_pc_purleaderto";
                }

                if(targetForm.isEmpty()) {
                    return;
                }
                showForm(map, targetForm);

                break;
            case "yem_newdistribution":
                if (!operationExcuteIsSuccesss(args)) {
                    return;
                }
                map.put("OpKey", "distribution");
                //新版分配
                String targetFormOld = "";
                String entryEntityKeyOld = ((ListView)this.getView()).getEntityTypeId();
                String roleOld = PcRequestTaskUtil.getUserRole(entryEntityKeyOld);
                if(roleOld == null) {
                    return;
                }

                // The new allocation flow handles only roles A and B. Role B accepts rows up to
                // PUR_WAIT_EXECU, skipping the separate buyer-distribution state used by the older
                // flow.
                switch(roleOld) {
                    case "A"://控制岗分配到采购计划岗
                        if(judgeIsAllocate(selectDatas, PcDemandStateEnum.REQ_WAIT_DISTRIBUTED
                                .getStatus(), PcDemandStateEnum.PLANNER_WAIT_DIS_PUR.getStatus())) {
                            return;
                        }
                        targetFormOld = "yem_pc_controltoplannew";

                        break;
                    case "B"://采购计划岗向下分配
                        if(judgeIsAllocate(selectDatas, PcDemandStateEnum.PLANNER_WAIT_DIS_PUR
                                .getStatus(), PcDemandStateEnum.PUR_WAIT_EXECU.getStatus())) {
                            return;
                        }
                        targetFormOld = "yem_pc_purleadertonew";

                        break;
                }

                if(targetFormOld.isEmpty()) {
                    return;
                }
                showForm(map, targetFormOld);

                break;
            case "yem_forward":
                if (!operationExcuteIsSuccesss(args)) {
                    return;
                }
                //转发
                map.put("OpKey", "forward");

                String forwardForm = "";
                // forwardRole may be null, and equals on the constant side keeps that from
                // throwing. Role D gets its own form only while the "yem_toallocate" tab is
                // active. A missing or empty current tab counts as "yem_pending", so it falls back
                // to KEY_ALLOCATE.
                String entityTypeId = ((ListView)this.getView()).getEntityTypeId();
                String forwardRole = PcRequestTaskUtil.getUserRole(entityTypeId);
                if("C".equals(forwardRole)) {
                    forwardForm = "yem_pc_plantopur";
                }
                if("D".equals(forwardRole)) {
                    Tab tab = this.getView().getControl("tabap");
                    String currentTab = tab.getCurrentTab();
                    String defaultTabKey = currentTab == null || currentTab.isEmpty() ? "yem_pending" : currentTab;
                    if("yem_toallocate".equals(defaultTabKey)) {//待分配页签
                        forwardForm = "yem_pc_mypurforward";
                    }
                }

                if(forwardForm.isEmpty()) {
                    showForm(map, KEY_ALLOCATE);
                } else {
                    showForm(map, forwardForm);
                }

                break;
            case "yem_merge":
                if (!operationExcuteIsSuccesss(args)) {
                    return;
                }
                //合并
                map.put("OpKey", "merge");
                // Size 1 and size 0 both fail this test, although an empty selection has already
                // returned earlier. verifyCanMerge then adds the rules on row type and on the
                // shared unique code.
                if(selectedRows.size() <= 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("最少选择两条数据进行合并操作", "PscDistributionListPlugin_2", "yem-pur"));
                    return;
                }

                if(!verifyCanMerge(selectDatas)) {
                    return;
                }
                showForm(map, KEY_SPLIT);

                break;
            case "yem_split":
                if (!operationExcuteIsSuccesss(args)) {
                    return;
                }
                //非超额拆分
                if(!verifyCanSplit(selectDatas)) {
                    return;
                }
                map.put("OpKey", "split");
                showForm(map, "yem_pc_taskoversplit");

                break;
            case "yem_oversplit":
                if (!operationExcuteIsSuccesss(args)) {
                    return;
                }
                //超额拆分
                map.put("OpKey", "oversplit");
                showForm(map, "yem_pc_taskoversplit");

                break;
            case "yem_rejectop":
                if (!operationExcuteIsSuccesss(args)) {
                    return;
                }
                //驳回操作，需找上级信息填入并展示
                String rejectEntityTypeId = ((ListView)this.getView()).getEntityTypeId();
                String rejectRole = PcRequestTaskUtil.getUserRole(rejectEntityTypeId);
                String rejectForm = "";
                if(rejectRole == null) {
                    return;
                }

                // Each role checks a different superior field: B checks the overall controller, C
                // the plan user and D the purchase team leader. A selected row with an empty
                // collection blocks the rejection.
                switch(rejectRole) {
                    case "B":
                        if(juedgeCanReject(selectDatas, "yem_overallcontroln")) {
                            return;
                        }

                        break;
                    case "C":
                        if(juedgeCanReject(selectDatas, "yem_planusern")) {
                            return;
                        }

                        break;
                    case "D":
                        if(juedgeCanReject(selectDatas, "yem_purteamleadern")) {
                            return;
                        }
                        Tab tab = this.getView().getControl("tabap");
                        String currentTab = tab.getCurrentTab();
                        String defaultTabKey = currentTab == null || currentTab.isEmpty() ? "yem_pending" : currentTab;
                        if("yem_toallocate".equals(defaultTabKey)) {//待分配页签
                            rejectForm = "yem_pc_mypurreject";
                        }

                        break;
                    default:
                }
                map.put("OpKey", "rejectop");
                // Roles B, C and any other role keep rejectForm empty and open KEY_REJECT. Only
                // role D on the "yem_toallocate" tab opens its own form.
                showForm(map, rejectForm.isEmpty() ? KEY_REJECT : rejectForm);

                break;
            case "yem_planadjusturgency":
                if (!operationExcuteIsSuccesss(args)) {
                    return;
                }
                map.put("OpKey", "planadjusturgency");
                map.put("type", "pool");

                showForm(map, "yem_pc_planadjusturgency");
                break;
            case "yem_pushtaskcg":
                // Groups the selection by yem_number and lists every code that appears on more
                // than one selected row. For example, rows with codes X, X and Y give "X、", and
                // the trailing separator is then removed, giving "X". If no code repeats, the
                // branch pushes at once without asking.
                Map<String, List<DynamicObject>> yemNumber = Arrays.stream(selectDatas)
						.collect(Collectors.groupingBy(s -> s.getString("yem_number")));
                StringBuilder sb = new StringBuilder();
                for(Map.Entry<String, List<DynamicObject>> stringListEntry : yemNumber.entrySet())
                {
                    String key = stringListEntry.getKey();
                    List<DynamicObject> value = stringListEntry.getValue();
                    if(value.size() > 1)
                    {
                        sb.append(key).append("、");
                    }
                }
                if(sb.length() > 0)
                {
                    sb.deleteCharAt(sb.length() - 1);
                    // The callback id "srcDemandOrder" ties this confirmation to confirmCallBack,
                    // which performs the push only when the user answers Yes.
                    ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("srcDemandOrder", this);
                    this.getView().showConfirm(String.format("需求唯一码：%s存在拆分情况，请确认是否全部变更要求到货时间？", sb), MessageBoxOptions.YesNo, confirmCallBackListener);
                }
                else
                    // 下推
                    pushPoolTaskChgData(selectDatas);
                break;
            default:
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        if("srcDemandOrder".equals(callBackId))
        {
            MessageBoxResult result = e.getResult();
            if(result == MessageBoxResult.Yes)
            {
                // The selection is read again from the view here, because selectDatas from
                // afterDoOperation is not kept between the two events.
                pushPoolTaskChgData(PcRequestTaskUtil.getSelectDatas(getView()));
            }
        }
    }

    /**
     * 下推数据逻辑
     * @param selectDatas 选中数据
     */
    private void pushPoolTaskChgData(DynamicObject[] selectDatas)
    {
        IFormView view = getView();
        PushArgs pushArgs = new PushArgs();
        // Push options: permission checking is switched off, the target bill is not saved
        // automatically, and a conversion report records the result of each row so it can be shown
        // when the push fails.
        pushArgs.setHasRight(false);
        pushArgs.setAutoSave(false);
        pushArgs.setBuildConvReport(true); // 设置是否生成转换报告，报告内包含了每条数据的转换结果
        pushArgs.setSourceEntityNumber("yem_pc_reqpooltpl"); // 设置源单标识
        pushArgs.setTargetEntityNumber("yem_pc_pooltaskchg"); // 设置目标单标识
        pushArgs.setRuleId("2218343949054009344"); // 设置转化规则的id 非必填

        // 设置选中数据
        List<ListSelectedRow> selectedRowList = new ArrayList<>(8);
        // Each selected record contributes only its "id" as the primary key. The conversion then
        // reads the source data from yem_pc_reqpooltpl through the configured rule.
        for(DynamicObject row : selectDatas)
        {
            ListSelectedRow listSelectedRow = new ListSelectedRow();
            listSelectedRow.setPrimaryKeyValue(row.getLong("id"));
            selectedRowList.add(listSelectedRow);
        }
        pushArgs.setSelectedRows(selectedRowList);

        // 执行下推操作
        ConvertOperationResult result;
        try {
            // Any exception from the conversion is reduced to a generic tip and the method
            // returns, so result is never read when it was not assigned.
            result = ConvertServiceHelper.push(pushArgs);
        } catch (Exception ex) {
            getView().showTipNotification("生成任务池变更单发生了错误，请联系管理员处理。");
            return;
        }

        // 调用默认方式打开已下推成功的目标单据
        Map<String, String> cacheTargetObjStr = result.getCacheTargetObjStr();
        if (result.isSuccess()) {
            // When more than one target object is cached, the multi-bill viewer opens; otherwise
            // the single target bill opens. The list is refreshed only on success, and a failed
            // push shows the conversion report instead.
            if (cacheTargetObjStr.size() > 1) {
                Push.showMultiTargetBills(view, pushArgs, result, false);
            } else {
                Push.showTargetBill(view, pushArgs, result, false);
            }
            view.invokeOperation("refresh");
        } else {
            Push.showReport(view, pushArgs, result);
        }
    }

    /**
     * 操作是否成功标识
     * @param args 操作事件参数
     * @return 操作是否成功标识
     */
    private boolean operationExcuteIsSuccesss(AfterDoOperationEventArgs args) {
        // The other handlers read the success flag of the platform's own operation through this
        // method, rather than by checking the selection again.
        OperationResult operationResult = args.getOperationResult();
        return operationResult.isSuccess();
    }

    /**
     * 驳回操作前的判定
     * @param selectDatas 选中数据
     * @param collectionKey 判定的集合key
     * @return 是否不可驳回标识
     */
    private boolean juedgeCanReject(DynamicObject[] selectDatas, String collectionKey) {
        // Returns true, meaning "cannot reject", at the first row whose superior collection is
        // null or empty. An empty selection returns false.
        for(DynamicObject selectData : selectDatas) {
            DynamicObjectCollection controlCollection = selectData.getDynamicObjectCollection(collectionKey);
            if(controlCollection == null || controlCollection.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("无上级对应信息，无法驳回，请联系管理员检查数据！", "PscDistributionListPlugin_7", "yem-pur"));
                return true;
            }
        }

        return false;
    }

    /**
     * 数据是否已分配判定
     * @param selectDatas 选中数据
     * @param status 业务状态参数
     * @param reStatus 允许的另一业务状态参数
     * @return 是否已分配标识
     */
    private boolean judgeIsAllocate(DynamicObject[] selectDatas, String status, String reStatus) {
        // The row's demand state must equal one of the two given statuses. The first mismatch
        // shows the tip and returns true, so the caller stops without opening a form.
        for(DynamicObject selectData : selectDatas) {
            String yemDemandstate = selectData.getString("yem_demandstate");
            if(!status.equals(yemDemandstate) && !reStatus.equals(yemDemandstate)) {
                this.getView().showTipNotification(ResManager.loadKDString("选择数据已向下分配，无法修改分配", "PscDistributionListPlugin_3", "yem-pur"));
                return true;
            }
        }

        return false;
    }

    /**
     * 判定是否可进行拆分
     * @param selectDatas 选中数据
     * @return 是否可进行拆分标识
     */
    private boolean verifyCanSplit(DynamicObject[] selectDatas) {
        for(DynamicObject selectData : selectDatas) {
            // Any row flagged yem_trade, an excess-split row, blocks the split. The method returns
            // true only when no row carries the flag.
            boolean trade = selectData.getBoolean("yem_trade");
            if(trade) {
                this.getView().showTipNotification(ResManager.loadKDString("只能进行非超额拆分类型数据拆分！", "PscDistributionListPlugin_4", "yem-pur"));
                return false;
            }
        }

        return true;
    }

    /**
     * 判定是否可进行合并
     * @param selectDatas 选中数据
     * @return 是否可进行合并标识
     */
    private boolean verifyCanMerge(DynamicObject[] selectDatas) {
        // 采购唯一码是否一致的判定
        boolean isFirst = true;
        String unique = "";
        // The first row's yem_number becomes the reference code, and every later row must equal
        // it. The yem_trade flag is checked before the code on every row, so an excess-split row
        // is reported even when the codes differ.
        for(DynamicObject selectData : selectDatas) {
            String number = selectData.getString("yem_number");
            boolean trade = selectData.getBoolean("yem_trade");
            if(trade) {
                this.getView().showTipNotification(ResManager.loadKDString("只能进行非超额拆分类型数据合并！", "PscDistributionListPlugin_5", "yem-pur"));
                return false;
            }

            if(isFirst) {
                unique = number;
                isFirst = false;
            }
            else {
                if(!unique.equals(number)){
                    this.getView().showTipNotification(ResManager.loadKDString("只能合并采购唯一码相同的数据！", "PscDistributionListPlugin_6", "yem-pur"));
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * 显示请求任务页面
     * @param map 入参键值对
     * @param showFormKey 请求任务页面Key标识
     */
    private void showForm(Map<String, Object> map, String showFormKey) {
        // 打开弹窗，传递参数给弹窗
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        // The form opens modally in add-new state, with the map passed as custom parameters. The
        // form key is also the close-callback action id, so a closed dialog can be traced back to
        // the form that was opened.
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(showFormKey);
        showParameter.setCustomParams(map);
        CloseCallBack callBack = new CloseCallBack(this, showFormKey);
        showParameter.setCloseCallBack(callBack);
        view.showForm(showParameter);
    }
}
