/*
 * Drives purchase-sales matching on a bill form: it shows or hides the match toolbar item and
 * quantity field, opens modal forms for manual matching and inventory selection, writes matched
 * quantities back, and cancels match relations row by row. Platform events carry the control flow:
 * beforeDoOperation checks a cancel, afterDoOperation runs it or opens a form, and closedCallBack
 * takes the modal's result by action id. The match entry's key is not fixed; it is read each time
 * from the bill's match configuration through MatchInventoryUtils.getMatchBillConfig. Changing the
 * stock type cancels all matches by invoking the same cancel operation with a noMessage option.
 */
package yem.wm.pa.shmjs.purSalmatch.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.utils.GetFieldMappingUtils;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

/**
 * @Description 采销匹配功能插件
 */
public class PurchaseSalesMatchBillPlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("yem_tbmainentry");
    }


    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Runs after every data bind, so visibility of the match controls is worked out again
        // whenever the bill is loaded or refreshed.
        matchFunctionInit();
    }

    /**
     * 执行平台动作按钮前的操作
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation key picks the pre-check; only the cancel-match key has one here.
        AbstractOperate formOperate = (AbstractOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = getView();
        IDataModel model = view.getModel();
        switch (operateKey) {
            // Setting cancel on args in the pre-check stops the operation, so the relations are
            // only removed if every selected row passes.
            case "cxpp_cxpp":
                //采销匹配-撤销前校验
                this.cancelMatchVerify(args, view, model);
                break;
            default:
        }
    }

    /**
     * 执行平台动作按钮后的操作
     *
     * @param e 事件参数
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A null result counts as success here; only an explicit failed result skips the follow-up
        // work.
        if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
            return;
        }
        AbstractOperate formOperate = (AbstractOperate) e.getSource();
        String operateKey = formOperate.getOperateKey();
        IFormView view = getView();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);
        String formId = model.getDataEntityType().getName();
        switch (operateKey) {
            case "cxpp_cxpp":
                //采销匹配-撤销
                List<Integer> successedRows = this.cancelMatch(view, model, formId, dataEntity);
                SalesdeliverBillPlugin.DeleteMatchEntry(view, successedRows);
                break;
            case "spmx_xskykc":
                //商品明细-选择组织库存商品
                this.showInventorySelectForm(view, dataEntity);
                break;
            case "submit":
                getView().updateView();
                break;
            case "cxpp_sgpp":
                //下达页面后进行的操作
                this.matchOp(e);
                break;
            default:
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IFormView view = getView();
        IDataModel model = view.getModel();
        // Only the first change in the set is read; its old value is kept so the stock type can be
        // restored if the cancel fails.
        ChangeData changeData = e.getChangeSet()[0];
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            case "yem_stocktype":
                //货存状态改变清除掉已匹配的商品
                DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(view.getEntityId());
                if (YEM.isEmpty(matchConfig)) {
                    break;
                }
                String entryName = matchConfig.getString("yem_matchentry");
                // The grid and the entry both come from the match configuration's entry key.
                EntryGrid entryGrid = this.getView().getControl(entryName);
                DynamicObjectCollection entry = model.getEntryEntity(entryName);
                int entrySize = entry.size();
                if (entrySize > 0) {
                    // Selects every row so the cancel operation, which reads the grid selection,
                    // covers the whole entry; with 3 rows the indices are 0, 1, 2.
                    entryGrid.selectRows(IntStream.range(0, entrySize).toArray(), 0);
                    OperateOption operateOption = OperateOption.create();
                    // cancelMatchVerify checks this variable and shows no per-row tip when it is
                    // present; cancelMatch still shows its own notices.
                    operateOption.setVariableValue("noMessage", "true");
                    OperationResult result = view.invokeOperation("cxpp_cxpp", operateOption);
                    // If any selected row has no match relation or a zero match quantity, the
                    // whole cancel is rejected. The stock type is then set back to its old value
                    // so it stays consistent with the matches that still exist. The restore is
                    // done without firing propertyChanged again.
                    if (!result.isSuccess()) {
                        model.beginInit();
                        model.setValue("yem_stocktype", changeData.getOldValue());
                        model.endInit();
                        view.updateView("yem_stocktype");
                    }
                }
                break;
            default:
        }
    }

    /**
     * @Description 弹框CallBack
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = getView();
        String name = view.getEntityId();
        IDataModel model = view.getModel();
        // The action id is the callback id given to showForm; only the manual-match form's id is
        // handled here.
        switch (actionId) {
            case "cxpp_sgpp":
                //调用匹配单据
                backMatchQty(closedCallBackEvent, model, view);
                // Only the sales delivery bill also rebuilds its match record entry from the new
                // quantities.
                if ("yem_fwb_salesdeliver".equals(name)) {
                    //发货通知单生成匹配记录表
                    SalesdeliverBillPlugin.BackfillMatchEntry(view);
                }
                break;
            default:
        }
    }

    /**
     * @param closedCallBackEvent 闭包事件对象
     * @param model               数据模型
     * @param view                界面视图
     * @Description 添加匹配数量
     */
    private void backMatchQty(ClosedCallBackEvent closedCallBackEvent, IDataModel model, IFormView view) {
        @SuppressWarnings("unchecked")
        Map<Long, BigDecimal> returnData = (Map<Long, BigDecimal>) closedCallBackEvent.getReturnData();
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(view.getEntityId());
        String entryName = matchConfig.getString("yem_matchentry");
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        // Quantities are set on the row objects directly rather than through model.setValue, so no
        // propertyChanged fires; the save that follows stores them. For a map {101 → 5}, only the
        // row with id 101 gets 5.
        for (DynamicObject entryRow : entryEntity) {
            long rowId = entryRow.getLong("id");
            if (returnData.containsKey(rowId)) {
                BigDecimal matchQty = returnData.get(rowId);
                entryRow.set("yem_matchqty", matchQty);
            }
        }
        // Saves with the no-message option and then refreshes the whole view so the grid shows the
        // stored quantities.
        view.invokeOperation("save", YEM.getOptionNoMsg());
        view.updateView();
    }

    //页面初始化

    /**
     * @Description 匹配功能初始化
     */
    private void matchFunctionInit() {
        //控制匹配字段默认隐藏
        this.controlDisplayHide(false);
        // Matching stays off unless the app parameter is exactly a Boolean true; any other value
        // or null leaves the controls hidden.
        boolean isEnable = false;
        Object param = SystemParamUtil.getAppParam("yem_pa", 100000L, "yem_enabled");
        if (param instanceof Boolean) {
            isEnable = (Boolean) param;
        }
        if (!isEnable) {
            return;
        }
        IDataModel model = this.getView().getModel();
        // No configuration, or one with the function switched off, leaves the controls hidden as
        // set just above.
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(model.getDataEntityType().getName());
        if (YEM.isEmpty(matchConfig)) {
            return;
        }
        boolean isOpenFunction = matchConfig.getBoolean("yem_openfunction");
        if (!isOpenFunction) {
            return;
        }
        this.controlDisplayHide(true);
        DynamicObject group = matchConfig.getDynamicObject("group");
        // The smart-match button is only managed for a sales-side configuration (group number XS),
        // and shown only when yem_smartmatch is "A".
        if ("XS".equals(group.getString("number"))) {
            this.getView().setVisible("A".equals(matchConfig.getString("yem_smartmatch")), "yem_cxpp_znpp"); // 智能匹配-销售侧进行控制
        }
    }

    /**
     * Shows or hides the match toolbar item and the match quantity field together, so they are
     * never visible apart.
     */
    private void controlDisplayHide(boolean isVisible) {
        //控制匹配字段默认隐藏
        this.getView().setVisible(isVisible, "yem_fw_cxpp");
        this.getView().setVisible(isVisible, "yem_matchqty");
    }

    /**
     * Loads the single inventory-bill configuration that is enabled, has status C and whose number
     * equals this bill's entity name.
     */
    private DynamicObject judgeConfigIsCompleted() {
        IDataModel model = getView().getModel();
        String name = model.getDataEntityType().getName();
        //加载按钮配置表单据状态为已启用的单据
        QFilter qFilter = new QFilter("enable", "=", "1");
        qFilter.and("status", "=", "C");
        qFilter.and("number", "=", name);
        return BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills", qFilter.toArray());
    }

    /**
     * Loads every configuration record passing the filter and collects the number of each one's
     * node document, in load order.
     */
    private List<String> queryDispositionReceipt(QFilter qFilter) {
        List<String> logotypelist = new ArrayList<>();
        DynamicObject[] yemPaInventorybills = BusinessDataServiceHelper.load("yem_pa_inventorybills", DynamicObjectUtil.getSelectfields("yem_pa_inventorybills", false), qFilter.toArray());
        for (DynamicObject yemPaInventorybill : yemPaInventorybills) {
            DynamicObject yemNodedoc = (DynamicObject) yemPaInventorybill.get("yem_nodedoc");
            String number = yemNodedoc.getString("number");
            logotypelist.add(number);
        }
        return logotypelist;
    }

    //撤销采销匹配关系

    /**
     * @param args  参数
     * @param view  视图
     * @param model 模型
     * @Description 撤销采销匹配关系前校验
     */
    private void cancelMatchVerify(BeforeDoOperationEventArgs args, IFormView view, IDataModel model) {
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(view.getEntityId());
        String entryName = matchConfig.getString("yem_matchentry");
        EntryGrid entryPpxx = this.getControl(entryName);
        int[] selectRows = entryPpxx.getSelectRows();
        // With no row selected the cancel is stopped at once and no rows are checked.
        if (selectRows.length == 0) {
            view.showTipNotification("请选择商品信息！");
            args.setCancel(true);
            return;
        }
        // The loop does not stop at the first bad row, so each failing row sets cancel and,
        // without noMessage, shows its own tip; the shown row number is the index plus one.
        for (int rowSeq : selectRows) {
            DynamicObject materialRow = model.getEntryRowEntity(entryName, rowSeq);
            BigDecimal matchqty = materialRow.getBigDecimal("yem_matchqty");
            List<DynamicObject> cxppEntity = MatchInventoryUtils.queryMatchRelation(false,view.getEntityId(), model.getDataEntity().getLong("id"), materialRow.getLong("id"));
            // A row fails if its quantity is zero or no match relation is found for this bill and
            // row id.
            if (matchqty.compareTo(BigDecimal.ZERO) == 0 || cxppEntity.isEmpty()) {
                FormOperate formOperate = (FormOperate) args.getSource();
                OperateOption option = formOperate.getOption();
                Map<String, String> variables = option.getVariables();
                if (!variables.containsKey("noMessage")) {
                    view.showTipNotification(String.format("撤销失败！第%S行暂无采销匹配关系", rowSeq + 1));
                }
                args.setCancel(true);
            }
        }
    }

    //撤销采销匹配关系

    /**
     * @param view    视图
     * @param model   模型
     * @param name    单据标识
     * @param dataEntity 单据对象
     */
    private List<Integer> cancelMatch(IFormView view, IDataModel model, String name, DynamicObject dataEntity) {
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(view.getEntityId());
        String entryName = matchConfig.getString("yem_matchentry");
        EntryGrid entryPpxx = this.getControl(entryName);
        int[] selectRows = entryPpxx.getSelectRows();
        DynamicObject group = matchConfig.getDynamicObject("group");
        // Any group number other than XS is handled as the purchase side.
        boolean isPur = !"XS".equals(group.getString("number"));
        List<Integer> failList = new ArrayList<>();
        List<Integer> successList = new ArrayList<>();
        for (int rowSeq : selectRows) {
            DynamicObject materialRow = model.getEntryRowEntity(entryName, rowSeq);
            List<DynamicObject> cxppEntity = MatchInventoryUtils.queryMatchRelation(false, name, dataEntity.getLong("id"), materialRow.getLong("id"));
            // Rows without a relation are skipped and go into neither list, so they are neither
            // reported nor returned.
            if (cxppEntity.isEmpty()) {
                continue;
            }
            Boolean result = MatchInventoryUtils.unMatchRelation(isPur,view.getEntityId(), dataEntity.getLong("id"), materialRow.getLong("id"));
            if (!result) {
                failList.add(rowSeq);
            } else {
                // The quantity is reset through the model only for rows whose relation was
                // removed.
                model.setValue("yem_matchqty", BigDecimal.ZERO, rowSeq);
                successList.add(rowSeq);
            }
        }
        if (!failList.isEmpty()) {
            // Row indices are made one-based and joined; failed indices [0, 2] give "1,3".
            view.showTipNotification(String.format("撤销失败！第%S行撤销失败！", failList.stream().map(i -> i + 1).map(String::valueOf).collect(Collectors.joining(","))));
        } else {
            view.showSuccessNotification("撤销成功！");
        }
        // The bill is saved and refreshed whether or not some rows failed, so the zeroed
        // quantities of the successful rows are stored.
        view.invokeOperation("save", YEM.getOptionNoMsg());
        view.updateView();
        return successList;
    }

    //弹出framework

    /**
     * 显示库存选择表单
     *
     * @param view          视图对象
     * @param dataEntity 单据对象
     */
    private void showInventorySelectForm(IFormView view, DynamicObject dataEntity) {
        // The mapping gives the organisation field key at index 0 and the department field key at
        // index 1; if any key is null or empty the form is not opened and no message is shown.
        String[] fields = GetFieldMappingUtils.INSTANCE.getFieldMapping(view.getEntityId());
        if (Arrays.stream(fields).anyMatch(field -> null == field || field.isEmpty())) {
            return;
        }
        DynamicObject org = (DynamicObject) dataEntity.get(fields[0]);
        if (YEM.isEmpty(org)) {
            view.showTipNotification("组织为空，请填写组织！");
            return;
        }
        DynamicObject bizdept = (DynamicObject) dataEntity.get(fields[1]);
        if (YEM.isEmpty(bizdept)) {
            view.showTipNotification("部门为空，请填写组织部门！");
            return;
        }
        // Opens the inventory selection form only after both the organisation and department are
        // filled in.
        showForm("yem_pa_inventoryselect", "spmx_xskykc");
    }

    /**
     * 调用配置界面
     */
    private void matchOp(AfterDoOperationEventArgs e) {
        OperationResult operationResult = e.getOperationResult();
        // A null result counts as success, the same as in afterDoOperation.
        boolean success = operationResult == null || operationResult.isSuccess();
        if (success) {
            IFormView view = getView();
            IDataModel model = this.getView().getModel();
            model.getDataEntity(true);
            String name = model.getDataEntityType().getName();
            // A bill counts as a match bill only if some configuration that is enabled, has status
            // C and has the function switched on has a node document whose number equals this
            // entity name.
            QFilter qFilter = new QFilter("enable", "=", "1");
            qFilter.and("status", "=", "C");
            qFilter.and("yem_openfunction", "=", true);
            List<String> logotypelist = queryDispositionReceipt(qFilter);
            if (!logotypelist.contains(name)) {
                view.showTipNotification("当前单据不是匹配单据，请先进行配置！");
            } else {
                // The bill is saved first; if that save fails the distribution form is not opened
                // and a tip is shown instead.
                OperationResult saveResult = getView().invokeOperation("save", YEM.getOptionNoMsg());
                if (!saveResult.isSuccess()) {
                    view.showTipNotification("保存失败，请检查单据数据！");
                    return;
                }
                showForm("yem_pa_distribution", "cxpp_sgpp");
            }
        }
    }

    /**
     * @param formKey  表单FormId
     * @param callback 回调标识
     * @Description 弹框
     **/
    public void showForm(String formKey, String callback) {
        // Each form opens modal in add-new status; the callback id comes back as the action id in
        // closedCallBack once the form closes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(formKey);
        showParameter.setCloseCallBack(new CloseCallBack(this, callback));
        this.getView().showForm(showParameter);
    }

}
