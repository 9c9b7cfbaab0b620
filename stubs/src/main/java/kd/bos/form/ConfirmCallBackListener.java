// Stand-in for the host platform: says which plug-in answers a confirmation, with which callback id.
package kd.bos.form;

public class ConfirmCallBackListener {
    private String callBackId;
    private Object plugin;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, Object plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getPlugin() {
        return plugin;
    }

    @Override
    public String toString() {
        return "ConfirmCallBackListener(" + callBackId + ")";
    }
}
