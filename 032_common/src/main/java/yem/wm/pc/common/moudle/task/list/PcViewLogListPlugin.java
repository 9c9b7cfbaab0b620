/*
 * Opens the operation record or approval record of one selected list row in a slide-out panel on
 * the right. beforeBindData registers the panel layout for both record forms through the client
 * view proxy. After a successful operation, afterDoOperation reads the selected rows, stops with a
 * message when more than one distinct id is selected, and sends a showSlideBill action carrying
 * the row id.
 */
package yem.wm.pc.common.moudle.task.list;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.wm.pc.common.utils.PcRequestTaskUtil;

/**
 * 在侧滑层中查看操作记录和审批记录。
 */
public class PcViewLogListPlugin extends AbstractListPlugin implements Plugin {
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);
        // Both record forms are registered before binding, so the later showSlideBill actions for
        // yem_pc_log and yem_pc_approvelog find their panel settings already sent.
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        // 设置侧滑出层
        this.setSlideBill(proxy, "yem_pc_log");
        this.setSlideBill(proxy, "yem_pc_approvelog");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // Only successful operations continue; a failed or missing result skips every case.
        if (null != operationResult && operationResult.isSuccess()){
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            IFormView view = this.getView();
            DynamicObject[] selectDatas = PcRequestTaskUtil.getSelectDatas(view);
            // The ids go into a Set, so several selected rows sharing an id count as one. Each
            // case below rejects more than one id before acting.
            Set<Long> idSet =  Arrays.stream(selectDatas).map(s -> s.getLong("id")).collect(Collectors.toSet());
            switch (operateKey){
                case "yem_viewreqflow":
                    // For this key only the size check is done; nothing is opened here.
                    if (idSet.size() > 1){
                        this.getView().showTipNotification("只能选择一条数据查看需求流程图。");
                        return;
                    }
                    break;
                case "logquery":
                    if (idSet.size() > 1){
                        this.getView().showMessage(ResManager.loadKDString("请选择一条数据查看操作记录。", "PscViewLogListPlugin_0", "yem-pur", new Object[0]));
                        return;
                    }
                    String billno = "";
                    for (Long appId:idSet){
                        // Loads the selected row as yem_pc_reqpooltpl to read its yem_prnum. With
                        // at most one id, this loop and the next run once or not at all.
                        DynamicObject reqTaskBill = BusinessDataServiceHelper.loadSingle(appId, "yem_pc_reqpooltpl");
                        billno = reqTaskBill.getString("yem_prnum");
                    }
                    String billId = "";
                    for (Long id:idSet){
                        billId = String.valueOf(id);
                    }

                    IClientViewProxy proxy = view.getService(IClientViewProxy.class);
                    Map<String, Object> actionParam = new HashMap<>(8);
                    actionParam.put("formId", "yem_pc_log");
                    Map<String, Object> params = new HashMap<String, Object>();
                    // 单据主键
                    params.put("pkId", billId);
                    params.put("billno", billno);
                    actionParam.put("params", params);
                    // Asks the client to open yem_pc_log in the slide panel registered in
                    // beforeBindData, passing the row id as pkId and the number read above as
                    // billno.
                    proxy.addAction("showSlideBill", actionParam);
                    break;
                case "reqapprovelog":
                    if (idSet.size() > 1){
                        this.getView().showMessage("请选择一条数据查看审批记录。");
                        return;
                    }
                    String approveId = "";
                    for (Long id:idSet){
                        approveId = String.valueOf(id);
                    }
                    IClientViewProxy approveProxy = view.getService(IClientViewProxy.class);
                    Map<String, Object> aParam = new HashMap<>(8);
                    aParam.put("formId", "yem_pc_approvelog");
                    Map<String, Object> approveParams = new HashMap<>();
                    // Only the row id is passed for approval records; no bill number is sent.
                    approveParams.put("pkId", approveId);
                    aParam.put("params", approveParams);
                    approveProxy.addAction("showSlideBill", aParam);
                    break;
                default:
                    break;
            }
        }
    }

    private void setSlideBill(IClientViewProxy proxy, String formId) {
        Map<String, Object> map = new HashMap<>(16);
        map.put("direction", "right");
        map.put("formId", formId);
        map.put("visualStyle", "newDesign");
        Map<String, Object> offset = new HashMap<>();
        // The 82px top offset matches the height calc below, so the panel fills the space under
        // the offset.
        offset.put("top", 82);
        map.put("offsetInAllDC", offset);
        Map<String, Object> style = new HashMap<>();
        style.put("borderRadius", "2px");
        style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
        style.put("height", "calc(100% - 82px)");
        map.put("style", style);
        proxy.addAction("setSlideBillFormId", map);
    }

}
