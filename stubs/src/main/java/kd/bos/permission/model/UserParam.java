// Stand-in for the host platform: data of a user to add, with the outcome.
package kd.bos.permission.model;

import java.util.Map;

public class UserParam {
    private Map<String, Object> dataMap;
    private boolean success;
    private String msg;

    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<String, Object> dataMap) {
        this.dataMap = dataMap;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
