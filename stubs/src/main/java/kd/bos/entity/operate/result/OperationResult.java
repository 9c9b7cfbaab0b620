// Stand-in for the host platform: result of running an operation.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {
    private boolean success = true;
    private String message;
    private String operateKey;
    private int billCount;
    private boolean showMessage;
    private List<Object> successPkIds = new ArrayList<>();
    private List<IOperateInfo> infos = new ArrayList<>();
    private InteractionContext interactionContext = new InteractionContext();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    /** Every error, validation and warning message, in the order they were added. */
    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return new ArrayList<>(infos);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        return new ArrayList<>(infos);
    }

    public void addErrorInfo(OperateErrorInfo info) {
        infos.add(info);
    }

    public void addErrorInfo(IOperateInfo info) {
        infos.add(info);
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    public void setInteractionContext(InteractionContext interactionContext) {
        this.interactionContext = interactionContext;
    }

    public String toString() {
        return "OperationResult{" + operateKey + ", success=" + success + ", message=" + message
                + ", successPkIds=" + successPkIds + ", infos=" + infos + "}";
    }
}
