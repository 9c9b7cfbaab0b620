/*
 * Drives a custom front-end control that hosts the YEM Office document page. iFrame logs in to the
 * office server with the configured app id and secret, reads data.accessToken from the reply, and
 * hands the control a bookmark-page URL that ends with that token. Every other public method
 * builds a message of the form {ActionId, Timestamp, Payload} through getPostMsg and sends it
 * through postMessage. These messages open a document, query or locate bookmarks, fill text
 * bookmarks, append table rows or save. All data goes through the one CustomControl given at
 * construction, and server settings come from the WebOfficeParam each instance creates.
 */
package yem.wm.cn.weboffice.yemoffice.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.IFrameMessage;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.model.WebOfficeMark;

import yem.base.common.utils.HttpHelper;
import yem.base.common.utils.YEM;
import yem.wm.cn.weboffice.weboffice2.common.WebOfficeParam;

public class YemOfficeCtrl {

    /**
     * Supplies the server address, app id and app secret that iFrame reads for login and for
     * building the URL.
     */
    private final WebOfficeParam param = new WebOfficeParam();

    private final CustomControl control;

    /**
     * Built into the page URL as server address + this path + access token.
     */
    private static final String iFrameUrl = "/infra/file/bookmark?token=";

    private static final String loginUrl = "/admin-api/system/auth/login";

    /**
     * 构造器
     */
    public YemOfficeCtrl(CustomControl control){
        this.control = control;
    }

    /**
     * 初始化控件模型
     * @param control 控件
     * @return YemOfficeCtrl
     */
    public static YemOfficeCtrl init(CustomControl control){
        return new YemOfficeCtrl(control);
    }

    /**
     * @param content 调用前端控件post，调用iframe内部的参数
     */
    private void postMessage(Object content){
        // Action messages are wrapped in an IFrameMessage with origin "*" before being set as
        // control data, unlike the bare {url} object that iFrame sets.
        IFrameMessage iFrameMessage = new IFrameMessage();
        iFrameMessage.setOrigin("*");
        iFrameMessage.setContent(content);

        control.setData(iFrameMessage);
    }

    /**
     * 用于打开YEMOffice
     */
    public void iFrame(){
        // 获取YEMOffice地址
        String officeAddr = param.getYemOfficeAddr();

        // 获取token
        String token;

        // 1、登录获取token
        try {
            // The login request carries a tenant-id header of "1" and a JSON body with the app id
            // as username and the secret as password.
            Map<String, String> header = new HashMap<>();
            header.put("tenant-id", "1");

            Map<String, Object> loginParam = new HashMap<>();
            loginParam.put("username", param.getYemOfficeAppId());
            loginParam.put("password", param.getYemOfficeAppSecret());

            String loginResult = HttpHelper.httpPost(officeAddr + loginUrl, header, JSON.toJSONString(loginParam));
            // The exception thrown for an empty reply is caught by the catch below and re-wrapped,
            // so its text ends up inside the "token获取异常" message.
            if(YEM.isEmpty(loginResult)){
                throw new KDBizException("token获取为空");
            }

            // 解析
            JSONObject loginResultObj = JSONObject.parseObject(loginResult);
            // A reply without a data object throws a NullPointerException here, which is also
            // re-wrapped as a KDBizException below.
            token = loginResultObj.getJSONObject("data").getString("accessToken");
        } catch (Exception e){
            throw new KDBizException(String.format("token获取异常，原因%s", YEM.exceptionToStr(e)));
        }

        // 拼接完整url
        String url = officeAddr + iFrameUrl + token;

        // 传递给前端
        JSONObject postObject = new JSONObject();
        postObject.put("url", url);

        // Sent as a plain {url} object rather than through postMessage, so it carries no ActionId.
        control.setData(postObject);
    }

    /**
     * 生成postMessage消息
     * @param actionId action ID
     * @param payload payload
     */
    private JSONObject getPostMsg(String actionId, JSONObject payload){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("ActionId", actionId);
        // Timestamp is the current time in milliseconds at the moment the message is built.
        jsonObject.put("Timestamp", System.currentTimeMillis());
        jsonObject.put("Payload", payload);

        return jsonObject;
    }

    /**
     * 将文件传递给前端
     */
    public void openFile(String fileName, int available, byte[] byteArray) {
        // 组装参数
        JSONObject payload = new JSONObject();
        payload.put("name", fileName);
        // The MIME type is always the .docx type whatever fileName says, and size comes from
        // available rather than byteArray.length, so the two agree only if the caller passes the
        // array length.
        payload.put("type", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        payload.put("size", available);
        payload.put("buffer", byteArray);

        postMessage(getPostMsg("OpenFile", payload));
    }

    /**
     * 获取所有书签
     */
    public void getAllBookmarks() {
        // Sends a null Payload; this method only issues the request and returns nothing.
        postMessage(getPostMsg("QueryAllWithJSON", null));
    }

    /**
     * 定位到指定书签
     * @param bookmark 书签
     */
    public void locateMark(String bookmark){
        JSONObject payload = new JSONObject();
        payload.put("bookmarkName", bookmark);

        postMessage(getPostMsg("LocateBookmark", payload));
    }

    /**
     * 更新简单书签
     * @param marks 书签
     */
    public void modifyMarks(List<WebOfficeMark> marks){
        JSONObject payload = new JSONObject();
        // Each mark becomes one field:value entry; when two marks share a field, the later value
        // overwrites the earlier one, and a null list throws.
        for(WebOfficeMark mark : marks){
            String field = mark.getField();
            String value = mark.getValue();

            payload.put(field, value);
        }

        postMessage(getPostMsg("ReplaceWithJSON", payload));
    }

    /**
     * 追加表格行
     * @param bookmark 书签
     * @param datas 待追加值
     */
    public void addTableRows(String bookmark, String[][] datas){
        JSONObject payload = new JSONObject();
        payload.put("bookmarkName", bookmark);
        // startRowIndex is always -1, both here and for each table in modifyAllMarks.
        payload.put("startRowIndex", -1);
        payload.put("data", datas);

        postMessage(getPostMsg("InsertRowWithJSON", payload));
    }

    /**
     * 同时更新文本书签并追加表格行
     */
    public void modifyAllMarks(List<WebOfficeMark> marks, Map<String, String[][]> tableRows){
        // Combines modifyMarks and addTableRows into one ReplaceTextAndInsertTableRow message:
        // payload.text holds the field:value map and payload.table holds one {bookmarkName,
        // startRowIndex, data} entry per key of tableRows. An empty map yields an empty table
        // list, and null for either argument throws.
        JSONObject payload = new JSONObject();
        JSONObject text = new JSONObject();
        for(WebOfficeMark mark : marks){
            String field = mark.getField();
            String value = mark.getValue();

            text.put(field, value);
        }
        payload.put("text", text);

        JSONArray tables = new JSONArray();
        for (Map.Entry<String, String[][]> entry: tableRows.entrySet()){
            String bookmark = entry.getKey();
            String[][] value = entry.getValue();
            // 存储书签和值
            JSONObject table = new JSONObject();
            table.put("bookmarkName", bookmark);
            table.put("startRowIndex", -1);
            table.put("data", value);
            // 加入到列表中
            tables.add(table);
        }
        payload.put("table", tables);

        postMessage(getPostMsg("ReplaceTextAndInsertTableRow",payload));
    }

    /**
     * 点击保存
     */
    public void saveFile(){
        // Sends a null Payload, as getAllBookmarks does.
        postMessage(getPostMsg("SaveFile", null));
    }


}
