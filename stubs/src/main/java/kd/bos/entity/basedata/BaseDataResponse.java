// Stand-in for the host platform: result of a basedata assignment.
package kd.bos.entity.basedata;

public class BaseDataResponse {
    private boolean success = true;
    private String errorMsg;

    public BaseDataResponse() {
    }

    public BaseDataResponse(boolean success, String errorMsg) {
        this.success = success;
        this.errorMsg = errorMsg;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }
}
