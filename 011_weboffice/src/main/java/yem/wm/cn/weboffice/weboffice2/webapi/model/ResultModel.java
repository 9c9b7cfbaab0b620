/*
 * Holds a return code and a JSON payload, both set once by the constructor; there are no setters,
 * so neither field can be reassigned afterwards.
 */
package yem.wm.cn.weboffice.weboffice2.webapi.model;

import com.alibaba.fastjson.JSONObject;

/**
 * WPS回调接口返回结果
 */
public class ResultModel {

    private String code; //返回码，"0"为成功
    private JSONObject data; //返回数据

    public ResultModel(String code, JSONObject data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public JSONObject getData() {
        return data;
    }
}
