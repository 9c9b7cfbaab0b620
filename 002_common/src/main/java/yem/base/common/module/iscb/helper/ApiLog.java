/*
 * Collects the outcome of one interface call and stores it as a yem_base_apilog record. Callers
 * set the request and response text, the message and the error detail, call setSuccess, and then
 * call write. write creates the record with the current user, the current time and the interface's
 * record, and saves it. setSuccess is the only place that fills the status code, so it must come
 * before write for yem_state to hold a value.
 */
package yem.base.common.module.iscb.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.YEM;

/**
 * 基础接口日志
 */
public class ApiLog {
    /* 日志单据标识 */
    private static final String KEY_APILOG = "yem_base_apilog";

    /* 成功 */
    private static final String SUCCESS = "success";
    /* 失败 */
    private static final String ERROR = "fail";

    private Api logApi;
    /* 是否成功 */
    private boolean success_s;
    /* 消息提示 */
    private String message;
    /* 状态码 */
    private String errorCode;
    /* 失败原因详细描述 */
    private String errorMsg;
    /* 源数据/请求数据 */
    private String requestData;
    /* 目标数据/响应数据 */
    private String responseData;

    /**
     * A null interface is replaced by a placeholder so that write can call getDyObj without a null
     * check; the log is then stored with no interface record.
     */
    public ApiLog(Api api) {
        if (api == null) {
            api = new Api(null);
        }
        this.logApi = api;
    }

    /**
     * 写日志
     */
    public void write() {
        DynamicObject logBill = BusinessDataServiceHelper.newDynamicObject(KEY_APILOG);
        logBill.set("yem_user", YEM.getCurrentUserId());
        logBill.set("yem_opdate", new Date());
        logBill.set("yem_iscb_api", logApi.getDyObj());
        logBill.set("yem_state", errorCode);
        // An empty message falls back to the status code, so a log that only had setSuccess(true)
        // shows "success" as its message.
        logBill.set("yem_message", YEM.isEmpty(message) ? errorCode : message);
        logBill.set("yem_message_tag", errorMsg);
        logBill.set("yem_source_data_tag", requestData);
        logBill.set("yem_target_data_tag", responseData);
        SaveServiceHelper.save(new DynamicObject[] {logBill});
    }

    /**
     * 查询结果是否成功
     * 
     * @return 是否成功 true/false
     */
    public boolean isSuccess() {
        return success_s;
    }

    /**
     * 设置是否成功，状态码为空时按结果填入
     * 
     * @param success 是否成功
     */
    public void setSuccess(boolean success) {
        // Only the first call sets the code. After setSuccess(false) and then setSuccess(true),
        // isSuccess() is true but the status code stays "fail".
        if (YEM.isEmpty(this.errorCode)) {
            if (success) {
                this.errorCode = SUCCESS;
            } else {
                this.errorCode = ERROR;
            }
        }

        this.success_s = success;
    }

    /**
     * 获取消息，写入日志表
     * 
     * @return 消息
     */
    public String getMessage() {
        return message;
    }

    /**
     * 设置消息，写入日志表
     * 
     * @param message 消息
     */
    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getRequestData() {
        return requestData;
    }

    public void setRequestData(String requestData) {
        this.requestData = requestData;
    }

    public String getResponseData() {
        return responseData;
    }

    public void setResponseData(String responseData) {
        this.responseData = responseData;
    }
}
