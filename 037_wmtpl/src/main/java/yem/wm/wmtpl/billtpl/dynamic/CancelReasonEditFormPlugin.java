/*
 * Collects a cancellation reason and, once the dialog's yem_btno operation finishes, runs the
 * "bizcancel" operation on the bills the parent passed in. The parent supplies the bill ids and
 * form key as the custom parameters "formids" and "formkey", and the reason is passed as the
 * operation variable yem_reason. On success the dialog closes and notifies the parent. On failure
 * the error messages are shown and the dialog stays open.
 */
package yem.wm.wmtpl.billtpl.dynamic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import yem.base.common.utils.YEM;

/**
 * @描述: 作废原因编辑界面提交按钮事件
 */
public class CancelReasonEditFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            // Only the yem_btno operation triggers the cancellation, and any other operation key
            // is ignored.
            case "yem_btno":
                this.callbackReason();
                break;
        }
    }

    private void callbackReason() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String cancelreason = (String) model.getValue("yem_cancelreason");
        // An empty reason stops the operation and shows a prompt instead.
        if (YEM.isNotEmpty(cancelreason)) {
            Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
            // "formids" must be present and must hold one id or a comma-separated list of ids that
            // parse as longs. For example, "101,102" gives [101, 102] and "101" gives [101].
            String formids = (String) customParams.get("formids");
            List<Long> list = new ArrayList<>();
            if (formids.contains(",")) {
                String[] split = formids.split(",");
                for (String s : split) {
                    list.add(Long.valueOf(s));
                }
            } else {
                list.add(Long.valueOf(formids));
            }
            OperateOption operateOption = OperateOption.create();
            // 把作废原因赋值进去
            operateOption.setVariableValue("yem_reason", cancelreason);
            String formkey = (String) customParams.get("formkey");
            // All listed bills are cancelled in a single call against the form named by "formkey".
            OperationResult operationResult = OperationServiceHelper.executeOperate("bizcancel", formkey, list.toArray(), operateOption);
            if (!operationResult.isSuccess()) {
                view.showTipNotification(YEM.getOpErrorMsgNoTitle(operationResult));
            } else {
                view.invokeOperation("close");

                IFormView parentView = view.getParentView();
                if (parentView != null) {
                    parentView.showSuccessNotification("作废成功");
                    // sendFormAction pushes the success notice to the parent's client view.
                    view.sendFormAction(parentView);
                }
            }
        } else {
            view.showTipNotification("请输入作废原因");
        }
    }
}
