/*
 * Drives purchase-sales matching from a bill form by showing tools, checking and undoing matches,
 * and opening dialogs. After data binds, the matching button group and the matched-quantity field
 * are shown only when the app parameter and this bill's match configuration both allow it.
 * Operation hooks dispatch by operate key. "cxpp_cxpp" is checked before it runs and then undoes
 * relations for the selected rows. "cxpp_sgpp" saves the bill and opens a modal distribution
 * dialog. "spmx_xskykc" opens an inventory selection dialog once organization and department are
 * filled. When the distribution dialog closes, its returned quantities are written back into the
 * entry rows and the bill is saved again.
 */
package yem.wm.pa.common.purSalmatch.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;
import yem.wm.pa.common.utils.GetFieldMappingUtils;
import yem.wm.pa.common.utils.MatchInventoryUtils;

/**
 * PurchaseSalesMatchBill 表单类.</br>
 *
 * @Description: 匹配单据form
 **/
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
        // Runs the visibility rules on every data bind, so reopening or refreshing the bill
        // re-applies the current parameter and configuration.
        matchFunctionInit();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The operation source is cast to AbstractOperate to read its key; the switch below
        // depends on that key.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        IFormView view = getView();
        IDataModel model = view.getModel();
        switch (operateKey) {
            case "cxpp_cxpp":
              // This case has no break and falls into default, which only breaks, so no other
              // branch runs.
              this.cancelMatchVerify(args, view, model);
            default: break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // A null result counts as success; only an explicit failure skips all post-operation
        // handling.
        if (e.getOperationResult() != null && !e.getOperationResult().isSuccess()) {
            return;
        }

        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();
        IFormView view = getView();
        IDataModel model = view.getModel();
        DynamicObject dataEntity = model.getDataEntity(true);

        String name = model.getDataEntityType().getName();
        switch (operateKey) {
            case "cxpp_cxpp":
                this.cancelMatch(view, model, name, dataEntity);
                break;
            case "spmx_xskykc":
                this.showInventorySelectForm(view, dataEntity);
                break;
            case "submit":
                this.getView().updateView();
                break;
            case "cxpp_sgpp":
                // matchOp receives the event and checks its result again on its own.
                this.matchOp(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        IFormView view = getView();
        IDataModel model = view.getModel();

        // The action id is the button key that showForm put into the CloseCallBack, so "cxpp_sgpp"
        // identifies the distribution dialog.
        switch (actionId) {
            case "cxpp_sgpp":
                this.backMatchQty(closedCallBackEvent, model, view);
            default:
                break;
        }

    }


    /**
     * 回写单据匹配数量
     */
    @SuppressWarnings("unchecked")
    private void backMatchQty(ClosedCallBackEvent closedCallBackEvent, IDataModel model, IFormView view) {
        // The dialog is expected to return entry row id mapped to matched quantity.
        Map<Long, BigDecimal> returnData = (Map<Long, BigDecimal>)closedCallBackEvent.getReturnData();
        // Closing the dialog without data, whether null or an empty map, leaves the bill untouched
        // and unsaved.
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        // 回写明细表匹配数量

        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(view.getEntityId());
        // The entry key comes from the match configuration field yem_matchentry, so the write-back
        // follows whatever entry the configuration names.
        String entryName = matchConfig.getString("yem_matchentry");
        DynamicObjectCollection entryEntity = model.getEntryEntity(entryName);
        for (DynamicObject entryRow : entryEntity) {
            long rowId = entryRow.getLong("id");
            // Rows missing from the map keep their current quantity; for example, returned
            // {1001→5} sets only row 1001 to 5.
            if (returnData.containsKey(rowId)) {
                BigDecimal matchQty = returnData.get(rowId);
                entryRow.set("yem_matchqty", matchQty);
            }
        }
        // The save uses the option from YEM.getOptionNoMsg and is followed by updateView to
        // refresh the form.
        view.invokeOperation("save", YEM.getOptionNoMsg());
        view.updateView();
    }


    /**
     * 匹配功能控制
     */
    private void matchFunctionInit() {
        // 通过单据名称查看是否该功能开启
        this.controlDisplayHide(false);
        // 参数控制是否影藏
        boolean isEnable = false;
        // Both controls were hidden just above, so every early return below leaves them hidden; a
        // missing or non-Boolean "yem_enabled" value counts as disabled.
        Object param = SystemParamUtil.getAppParam("yem_pa", 100000L, "yem_enabled");
        if (param instanceof Boolean) {
            isEnable = (Boolean)param;
        }
        if (isEnable) {
            IDataModel model = this.getView().getModel();
            DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(model.getDataEntityType().getName());
            // A bill with no match configuration keeps the matching controls hidden.
            if (YEM.isEmpty(matchConfig)) {
                return;
            }
            boolean isOpenFunction = matchConfig.getBoolean("yem_openfunction");
            if (!isOpenFunction) {
                return;
            }
            // Controls become visible only when the parameter is on, a configuration exists and
            // yem_openfunction is true.
            this.controlDisplayHide(true);
            DynamicObject group = matchConfig.getDynamicObject("group");
            // For group "XS", yem_cxpp_znpp is shown only when yem_smartmatch equals "A"; for
            // other groups its visibility is left unchanged.
            if ("XS".equals(group.getString("number"))) {
                boolean isAIMatch = "A".equals(matchConfig.getString("yem_smartmatch"));
                this.getView().setVisible(isAIMatch, "yem_cxpp_znpp");
            }
        }
    }



    /**
     * 控制按钮是否影藏
     * @param isVisible 是否显示
     */
    private void controlDisplayHide(boolean isVisible) {
        // The button group and the matched-quantity field are always toggled together.
        this.getView().setVisible(isVisible, "yem_fw_cxpp");
        this.getView().setVisible(isVisible, "yem_matchqty");
    }

    /**
     * @title：判断界面数据是否配置完成
     * @return DynamicObject
     */
    private DynamicObject judgeConfigIsCompleted() {
        IDataModel model = this.getView().getModel();
        String name = model.getDataEntityType().getName();
        // Selects the configuration with enable "1", status "C" and a number equal to this bill's
        // entity name.
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        qFilter.and("status", QCP.equals, "C");
        qFilter.and("number", QCP.equals, name);
        return BusinessDataServiceHelper.loadSingle("yem_pa_inventorybills", qFilter.toArray());
    }

    /**
     * Loads every configuration matching the filter and collects the number of each one's
     * yem_nodedoc reference, keeping duplicates and load order.
     */
    private List<String> queryDispositionReceipt(QFilter qFilter) {
        List<String> logotypelist = new ArrayList<>();

        DynamicObject[] yemPaInventorybills = BusinessDataServiceHelper.load("yem_pa_inventorybills",
            DynamicObjectUtil.getSelectfields("yem_pa_inventorybills", false), qFilter.toArray());
        for (DynamicObject yemPaInventorybill : yemPaInventorybills) {
            DynamicObject yemNodedoc = (DynamicObject)yemPaInventorybill.get("yem_nodedoc");
            String number = yemNodedoc.getString("number");
            logotypelist.add(number);
        }
        return logotypelist;
    }

    /**
     * 撤销匹配前校验所选明细行是否存在采销匹配关系
     */
    private void cancelMatchVerify(BeforeDoOperationEventArgs args, IFormView view, IDataModel model) {
        // Selection is read from the yem_materialentry grid; its indices are zero-based and are
        // shown to the user as index+1.
        EntryGrid entryPpxx = this.getControl("yem_materialentry");
        int[] selectRows = entryPpxx.getSelectRows();
        if (selectRows.length == 0) {
            view.showTipNotification("请选择商品信息！");
            args.setCancel(true);
            return;
        }

        // 通过明细获取当前匹配的关系，查找匹配数量
        for (int rowSeq : selectRows) {
            DynamicObject materialRow = model.getEntryRowEntity("yem_materialentry", rowSeq);
            BigDecimal matchqty = materialRow.getBigDecimal("yem_matchqty");
            MatchInventoryUtils mutils = new MatchInventoryUtils();
            List<DynamicObject> cxppEntity = mutils.queryMatchRelation(false,
                view.getEntityId(), model.getDataEntity().getLong("id"), materialRow.getLong("id"));
            // A row fails when its matched quantity is zero or no relation is found. The loop
            // keeps going, so each failing row raises its own tip and cancel. For example,
            // selecting rows 0 and 2 where row 2 has quantity 0 reports row 3.
            if (matchqty.compareTo(BigDecimal.ZERO) == 0 || cxppEntity.isEmpty()) {
                view.showTipNotification(String.format("撤销失败！第%S行暂无采销匹配关系", rowSeq+1));
                args.setCancel(true);
            }
        }
    }


    /**
     * 撤销采销匹配关系
     */
    private void cancelMatch(IFormView view, IDataModel model, String name, DynamicObject dataEntity) {
        EntryGrid entryPpxx = this.getControl("yem_materialentry");
        int[] selectRows = entryPpxx.getSelectRows();

        // Configuration lookup by entity id; any group number other than "XS" is passed to
        // unMatchRelation as the purchase side.
        DynamicObject matchConfig = MatchInventoryUtils.getMatchBillConfig(view.getEntityId());
        DynamicObject group = matchConfig.getDynamicObject("group");
        boolean isPur = !"XS".equals(group.getString("number"));
        // 检索分录下是否有匹配的明细行
        for (int rowSeq : selectRows) {
            // 通过明细获取当前匹配的关系，查找匹配数量
            DynamicObject materialRow = model.getEntryRowEntity("yem_materialentry", rowSeq);
            MatchInventoryUtils mutils = new MatchInventoryUtils();
            List<DynamicObject> cxppEntity =
                mutils.queryMatchRelation(false, name, dataEntity.getLong("id"), materialRow.getLong("id"));
            // Rows without an existing relation are skipped without any message.
            if (!cxppEntity.isEmpty()) {
                Boolean result = MatchInventoryUtils.unMatchRelation(isPur, view.getEntityId(), dataEntity.getLong("id"), materialRow.getLong("id"));
                if (!result) {
                    view.showTipNotification("撤销失败!");
                } else {
                    view.showSuccessNotification("撤销成功！");
                    // On success the row's matched quantity is reset to zero and the bill is saved
                    // and refreshed once per undone row.
                    model.setValue("yem_matchqty", BigDecimal.ZERO, rowSeq);
                    view.invokeOperation("save", YEM.getOptionNoMsg());
                    view.updateView();
                }
            }
        }
    }


    /**
     * showInventorySelectForm 显示库存选择弹框
     *
     */
    private void showInventorySelectForm(IFormView view, DynamicObject dataEntity) {
        // The mapping for this entity gives the organization field at index 0 and the department
        // field at index 1.
        String[] fields = GetFieldMappingUtils.INSTANCE.getFieldMapping(view.getEntityId());
        // Any null or empty mapping entry stops the action without notifying the user.
        if (Arrays.stream(fields).anyMatch(field -> field == null || field.isEmpty())) {
            return;
        }
        DynamicObject org = dataEntity.getDynamicObject(fields[0]);
        if (YEM.isEmpty(org)) {
            view.showTipNotification("组织为空，请填写组织！");
            return;
        }
        DynamicObject bizdept = dataEntity.getDynamicObject(fields[1]);
        if (YEM.isEmpty(bizdept)) {
            view.showTipNotification("部门为空，请填写组织部门！");
            return;
        }
        // 组织 部门不为空
        this.showForm("yem_pa_inventoryselect", "spmx_xskykc");
    }


    /**
     * 匹配采销逻辑的处理函数
     * @param e
     */
    private void matchOp(AfterDoOperationEventArgs e) {
        OperationResult operationResult = e.getOperationResult();
        // A null result is treated as success, matching the check in afterDoOperation.
        boolean success = operationResult == null || operationResult.isSuccess();
        if (success) {
            IFormView view = this.getView();
            IDataModel model = this.getView().getModel();
            DynamicObject entity = model.getDataEntity(true);
            String name = model.getDataEntityType().getName();
            // 判断是否配置主数据
            QFilter qFilter = new QFilter("enable",  QCP.equals, "1");
            qFilter.and("status", QCP.equals, "C");
            qFilter.and("yem_openfunction", QCP.equals, true);
            List<String> logotypelist = this.queryDispositionReceipt(qFilter);
            if (!logotypelist.contains(name)) {
                view.showTipNotification("当前单据不是匹配单据，请先进行配置！");
            } else {
                // 先保存单据，再打开分配界面
                OperationResult saveResult = OperationServiceHelper.executeOperate("save", view.getEntityId(),
                    new Object[] {entity.getPkValue()}, OperateOption.create());
                if (!saveResult.isSuccess()) {
                    view.showTipNotification("保存失败，请检查单据数据！");
                    return;
                }
                this.showForm("yem_pa_distribution", "cxpp_sgpp");
            }
        }
    }

    /**
     * Opens the form modally in add-new status; the button key becomes the close callback's action
     * id, which closedCallBack dispatches on.
     */
    public void showForm(String formKey, String button) {
        FormShowParameter showParameter = new FormShowParameter();
        // 设置操作状态为新增态
        showParameter.setStatus(OperationStatus.ADDNEW);
        // 窗口打开类型
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 设置打开页面标识
        showParameter.setFormId(formKey);
        // 回调函数
        showParameter.setCloseCallBack(new CloseCallBack(this, button));
        // 打开页面
        this.getView().showForm(showParameter);
    }

}
