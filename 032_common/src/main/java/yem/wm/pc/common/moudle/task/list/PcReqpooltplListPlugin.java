/*
 * Backs the request pool template list: it checks selected rows before toolbar operations, opens
 * follow-up forms once they succeed, fills the contract number column from each row's material,
 * and turns contract number clicks into a filtered purchase contract list. beforeDoOperation and
 * afterDoOperation switch on the same operation keys, so a key added to one usually needs a
 * matching case in the other. For push_source, the page cache keys isConfirmCallBackYes and
 * operateKey let beforeDoOperation ask for confirmation, cancel, and have confirmCallBack re-run
 * the same operation. closedCallBack receives the result of the modal execution form opened by
 * showForm.
 */
package yem.wm.pc.common.moudle.task.list;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.YEM;
import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * @description: 采购请求池模板列表插件
 */
public class PcReqpooltplListPlugin extends AbstractListPlugin implements Plugin {
    /**
     * Used only to record failures while opening the contract list from a hyperlink.
     */
    private static final Log log = LogFactory.getLog(PcReqpooltplListPlugin.class);
    /**
     * 确认执行方式实体
     */
    private static final String PSC_EXECUTION = "yem_psc_execution";

    /**
     * Registers for item clicks on the control keyed yem_confirmexe.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("yem_confirmexe");
    }

    /**
     * 合同编号跳转页面
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        // Only clicks on the contract number column of the bill list are handled here; other
        // hyperlinks keep their default behaviour.
        if ("yem_contractnum".equals(args.getFieldName()) && args.getHyperLinkClickEvent() instanceof BillListHyperLinkClickEvent) {

            IFormView view = this.getView();
            // The default navigation is cancelled before any lookup, so nothing opens if the row,
            // its material or its JSON yields no contracts.
            args.setCancel(true);
            BillListHyperLinkClickEvent linkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
            // Assumes the list's primary key is a long; the whole pool row is then reloaded to
            // reach its material and purchase org references.
            long pkId = (long) linkClickEvent.getCurrentRow().getPrimaryKeyValue();
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, "yem_pc_reqpooltpl");
            if (bill != null) {
                DynamicObject material = bill.getDynamicObject("yem_material");
                DynamicObject purorg = bill.getDynamicObject("yem_purorg");
                if (purorg != null && material != null) {
                    // The row only carries a reference to the material, so it is reloaded by its
                    // own entity type to read the yem_contractnos_tag field.
                    material = BusinessDataServiceHelper.loadSingle(material.getPkValue(), material.getDynamicObjectType().getName());
                    purorg.getString("number");

                    // Expected to hold JSON with a framebillno array, e.g.
                    // {"framebillno":["HT001","HT002"]}; an empty or missing array opens nothing.
                    String jsonStr = material.getString("yem_contractnos_tag");

                    if (YEM.isNotEmpty(jsonStr)) {
                        try {
                            JSONObject jsonObject = JSON.parseObject(jsonStr);
                            JSONArray jsonArray = jsonObject.getJSONArray("framebillno");
                            if (jsonArray != null && !jsonArray.isEmpty()) {
                                // With the example above, the purchase contract list opens in a
                                // new main tab, read-only, showing only contracts whose billno is
                                // HT001 or HT002.
                                QFilter filter = new QFilter("billno", "in", jsonArray);
                                ListShowParameter showParameter = new ListShowParameter();
                                showParameter.setBillFormId("conm_purcontract");
                                showParameter.setFormId("bos_listf7");
                                showParameter.setStatus(OperationStatus.VIEW);
                                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                                showParameter.getListFilterParameter().getQFilters().add(filter);
                                view.showForm(showParameter);
                            }
                        } catch (Exception e) {
                            // Parse or display errors are only logged; the user gets no message
                            // and stays on the list.
                            log.error("合同跳转异常：", e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Swaps in a data provider so that each loaded page can be adjusted before it is shown.
     */
    @Override
    public void beforeCreateListDataProvider(final BeforeCreateListDataProviderArgs e) {
        super.beforeCreateListDataProvider(e);
        e.setListDataProvider(new ListDataProvider() {
            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Loads the normal page of rows (start offset, limit count), then patches each row
                // in place.
                DynamicObjectCollection dynObjs = super.getData(start, limit);
                dynObjs.forEach(v -> {
                    // Read through the dotted path of the material reference; when it is empty,
                    // the stored yem_contractnum value is left as it is.
                    String contractnos = v.getString("yem_material.yem_contractnos_t");
                    if (YEM.isNotEmpty(contractnos)) {
                        // 用物料上的合同编号文本填充列表的合同编号列
                        v.set("yem_contractnum", contractnos);
                    }
                });
                return dynObjs;
            }
        });
    }

    /**
     * Only a Yes on the srcDemandOrder confirm acts: it sets the flag and re-invokes the stored
     * operation key. Choosing No leaves the operation cancelled.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("srcDemandOrder".equals(callBackId) && result == MessageBoxResult.Yes) {
            // Must be set before invokeOperation, because the re-run beforeDoOperation reads this
            // flag to let push_source through.
            getPageCache().put("isConfirmCallBackYes", "Y");
            getView().invokeOperation(getPageCache().get("operateKey"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // 获取操作对象
        FormOperate operate = (FormOperate) args.getSource();
        // 操作唯一标识
        String operateKey = operate.getOperateKey();

        IFormView view = this.getView();
        view.getModel();

        // The selected rows, loaded by the utility, are the input for every check below.
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(this.getView());
        switch (operateKey) {
            case "yem_reqpoolcontract":     // 请求池。按合同汇总
            case "yem_reqordercontract":    // 请求池。按合同下单
            case "yem_reqorderbulkcon":     // 请求池。合同批量下单
            case "contractquery":           // 请求池。框架查询
            case "push_source":             // 下推寻源立项
                // Collects the unique codes of rows that have a source entry id and either no
                // material, or a material apply entry for that id whose confirm status is A. Rows
                // with an empty yem_srcentryid are never flagged.
                StringBuilder sb = new StringBuilder();
                for (DynamicObject entity : selectDatas) {
                    DynamicObject yemMaterial = entity.getDynamicObject("yem_material");
                    String yemNumber = entity.getString("yem_number");
                    String yemSrcentryid = entity.getString("yem_srcentryid");
                    if (YEM.isNotEmpty(yemSrcentryid)) {

                        // Long.parseLong throws NumberFormatException if the stored source entry
                        // id is not numeric.
                        QFilter filter = new QFilter("yem_src_wlsq_mxxx.yem_reqbillentryid", "=", Long.parseLong(yemSrcentryid));
                        filter.and("yem_src_wlsq_mxxx.yem_confrmstatus", "=", "A");  // 物料申请单 单据明细中 确认状态

                        DynamicObject[] srcMaterialApply = BusinessDataServiceHelper.load("yem_src_materialapply", "billno", filter.toArray());

                        // Example: row R1 with source entry 100 and a material set is flagged only
                        // if some yem_src_materialapply detail has entry id 100 and status A,
                        // giving "R1、".
                        if (yemMaterial == null || (srcMaterialApply != null && srcMaterialApply.length > 0)) {
                            sb.append(yemNumber).append("、");
                        }
                    }
                }
                // The trailing 、 separator is removed so that "R1、R2、" becomes "R1、R2" in the
                // message.
                if (sb.length() > 0) {
                    // 删除了最后的顿号
                    sb.deleteCharAt(sb.length() - 1);
                    // On the first push_source pass, the key is stored, a Yes/No confirm is shown
                    // and the operation is cancelled. On the pass re-invoked after Yes, the flag
                    // is Y and neither branch runs, so the push proceeds.
                    if ("push_source".equals(operateKey) && !"Y".equals(getPageCache().get("isConfirmCallBackYes"))) {
                        getPageCache().put("operateKey", operate.getOperateKey());
                        ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("srcDemandOrder", this);
                        view.showConfirm(String.format("任务需求唯一码%s，物料申请单 未申请/未确认，是否进行寻源立项？", sb), MessageBoxOptions.YesNo, confirmCallBackListener);
                        args.setCancel(true);
                    } else if (!"push_source".equals(operateKey)) {
                        view.showTipNotification(String.format("任务需求唯一码%s，物料申请单 未申请/未确认，请先进行物料申请！", sb));
                        args.setCancel(true);
                    }
                }
                // The flag is cleared on every pass, so each new push_source with flagged rows
                // asks again.
                getPageCache().remove("isConfirmCallBackYes");
                break;
            case "yem_confirmexe":          // 确认执行方式
                StringBuilder errors = new StringBuilder();
                for (DynamicObject selectBill : selectDatas) {

                    // A bill is rejected if any execution detail entry has a status other than B.
                    // With statuses [B, C] it is flagged; with no entries it passes.
                    DynamicObjectCollection collection = selectBill.getDynamicObjectCollection("yem_pc_rwc_zxmx");
                    List<DynamicObject> collect = collection.stream().filter(s -> !"B".equals(s.getString("yem_excutestatus"))).collect(Collectors.toList());
                    // 任务需求唯一码xxx，已有向下执行，无法修改执行方式！
                    if (YEM.isNotEmpty(collect)) {
                        errors.append(selectBill.getString("yem_number")).append("、");
                    }
                }
                if (errors.length() > 0) {
                    errors.deleteCharAt(errors.length() - 1);
                    view.showTipNotification(String.format("任务需求唯一码%s，已有向下执行，无法修改执行方式！", errors));
                    args.setCancel(true);
                }
                break;
            case "push_mall":

                // Counts the distinct purchase org keys across the selection. It must be exactly
                // 1, so an empty selection (count 0) or rows from two orgs cancel the push.
                long count = Arrays.stream(selectDatas).map(v -> v.getDynamicObject("yem_purorg").getPkValue()).distinct().count();
                if (count != 1) {
                    view.showTipNotification("选中数据有不同需求来源类型数据，无法下推生成电商合同");
                    args.setCancel(true);
                }
                break;
            case "yem_pushmallel":
                // Collects the codes of rows whose purchase method is not mall; any such row
                // blocks the whole operation.
                List<String> collect = Arrays.stream(selectDatas).filter(v -> !"mall".equals(v.getString("yem_purmethod"))).map(v -> v.getString("yem_number")).collect(Collectors.toList());
                if (YEM.isNotEmpty(collect)) {
                    view.showTipNotification(String.format("需求唯一码：%s，执行方式不为【电商】，执行失败，请重试！", String.join("、", collect)));
                    args.setCancel(true);
                }
                break;
            case "yem_frameorder":
                // Same rule as above, but the required purchase method is order.
                List<String> stringList = Arrays.stream(selectDatas).filter(v -> !"order".equals(v.getString("yem_purmethod"))).map(v -> v.getString("yem_number")).collect(Collectors.toList());
                if (YEM.isNotEmpty(stringList)) {
                    view.showTipNotification(String.format("需求唯一码：%s，执行方式不为【框架合同下单】，执行失败，请重试！", String.join("、", stringList)));
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs after the operation. Each handled key first calls isExcute, which stops on an empty
     * selection or a failed result, and only then opens its follow-up form.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        IFormView view = this.getView();
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        // The selection is read from the billlistap list control here, while the forms opened
        // below load their rows through PcRequestTaskUtil.
        BillList billList = getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        switch (operateKey) {
            case "yem_confirmexe":
                if (isExcute(selectedRows, view, operationResult)) break;
                // Opens the execution form as a modal with no parameters; its close callback uses
                // PSC_EXECUTION as the action id, which closedCallBack matches.
                showForm(new HashMap<>(), PSC_EXECUTION);

                break;
            case "yem_sourcing":
                if (isExcute(selectedRows, view, operationResult)) break;
                openPurchaseList();
                break;
            case "yem_reqpoolcontract":     // 请求池。按合同汇总
                if (isExcute(selectedRows, view, operationResult)) break;
                reqPoolContract("yem_psc_reqpoolcontract", false);
                break;
            case "yem_reqordercontract":    // 请求池。按合同下单
                if (isExcute(selectedRows, view, operationResult)) break;
                reqPoolContract("yem_psc_reqordercontract", false);
                break;
            case "yem_reqorderbulkcon":     // 请求池。合同批量下单
                if (isExcute(selectedRows, view, operationResult)) break;
                // Uses the same form as yem_reqordercontract; only the isBulk parameter differs
                // (true here).
                reqPoolContract("yem_psc_reqordercontract", true);
                break;
            case "contractquery":           // 请求池。框架查询
                if (isExcute(selectedRows, view, operationResult)) break;
                reqPoolContractExt();
                break;
            case "yem_pushmallel":
                if (isExcute(selectedRows, view, operationResult)) break;
                reqPoolContract("yem_psc_reqordereltype", false);
                break;
            case "yem_frameorder":
                if (isExcute(selectedRows, view, operationResult)) break;
                reqPoolContract("yem_psc_reqframeorder", false);
                break;
            default:
                break;
        }
    }

    /**
     * 未勾选数据或操作失败时返回true，不再继续执行
     */
    private boolean isExcute(ListSelectedRowCollection selectedRows, IFormView view, OperationResult operationResult) {
        // An empty selection shows a prompt and returns true, so the caller skips its follow-up
        // form.
        if (selectedRows == null || selectedRows.isEmpty()) {
            view.showTipNotification(ResManager.loadKDString("请勾选数据后再进行操作", "PscReqpooltplListPlugin_0", "yem-pur"));
            return true;
        } else {
            // A failed operation also returns true, but without any extra message from this
            // method. Returning false means the caller may go on.
            if (!operationResult.isSuccess()) return true;
        }
        return false;
    }

    /**
     * 请求池。框架查询
     */
    private void reqPoolContractExt() {
        // Differs from reqPoolContract in that it sets a caption and adds the custom parameter
        // xianshi to the same yem_psc_reqpoolcontract form.
        IFormView view = this.getView();
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(view);
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject selectData : selectDatas) {
            // The primary keys of the selected rows are passed as the selectIds JSON array; the
            // opened form gets keys only, not row data.
            jsonArray.add(selectData.getPkValue());
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCaption("按合同查询");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId("yem_psc_reqpoolcontract");
        showParameter.setCustomParam("selectIds", jsonArray);
        showParameter.setCustomParam("xianshi", "xianshi");
        view.showForm(showParameter);
    }

    /**
     * Opens the given form in a new main tab in add-new status, passing the selected primary keys
     * as selectIds and the isBulk flag.
     */
    private void reqPoolContract(String entityName, boolean isBulk) {
        IFormView view = this.getView();
        DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(view);
        JSONArray jsonArray = new JSONArray();
        for (DynamicObject selectData : selectDatas) {
            jsonArray.add(selectData.getPkValue());
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setFormId(entityName);
        showParameter.setCustomParam("selectIds", jsonArray);
        showParameter.setCustomParam("isBulk", isBulk);
        view.showForm(showParameter);
    }

    /**
     * 带关闭回调的模态弹窗
     *
     * @param map         參數
     * @param showFormKey 彈窗formKey
     */
    private void showForm(Map<String, Object> map, String showFormKey) {
        // The close callback's action id is the form key itself, which is why closedCallBack
        // switches on form keys such as PSC_EXECUTION.
        IFormView view = this.getView();
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId(showFormKey);
        showParameter.setCustomParams(map);
        CloseCallBack callBack = new CloseCallBack(this, showFormKey);
        showParameter.setCloseCallBack(callBack);
        view.showForm(showParameter);
    }

    /**
     * 打开寻源需求列表
     */
    private void openPurchaseList() {

        // Opens the sourcing demand list as a modal lookup with a selection checkbox; no close
        // callback is set, so nothing is received back here.
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("src_demand", false, 0, true);
        // 设置列表主实体类型
        listShowParameter.setBillFormId("src_demand");
        // 选中框
        listShowParameter.setLookUp(true);
        // 打开窗口形式
        listShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 打开列表
        this.getView().showForm(listShowParameter);
    }

    /**
     * Only the execution form's close is handled; every other action id is ignored.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // Unchecked cast: the execution form is expected to return a map.
        Map<String, Object> returnData = (Map<String, Object>) e.getReturnData();
        switch (actionId) {
            case PSC_EXECUTION:
                // A non-empty return map shows the processed task count taken from its number
                // entry, then refreshes the list so that updated rows appear.
                if (YEM.isNotEmpty(returnData)) {
                    this.getView().showSuccessNotification(String.format(ResManager.loadKDString("确认执行方式成功！处理任务数：%s", "PscReqpooltplListPlugin_1", "yem-pur"), returnData.get("number")));
                    this.getView().invokeOperation("refresh");
                }
                break;
            default:
                break;
        }
    }
}
