/*
 * Obtains an access token from a login endpoint and records request outcomes on a bill. login
 * posts fixed credentials, returns the token, and reports any failure through setResult.
 * gatewayUrl lets a JVM property swap the host of a URL. setResult writes status fields on the
 * bill. For bills whose source code is "B", it also updates the linked upload row and closes the
 * upload bill once no row is left in status "B".
 */
package yem.wm.ocr.intel.voicedata.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;
import yem.base.common.utils.HttpHelper;

public class VoiceHttpHelpUtils {

    private final static String loginUrl = "https://gateway.example/admin-api/system/auth/login";

    private final static String username = "<USERNAME>";

    private final static String password = "<PASSWORD>";

    public final static String deepseekocrUrl = "https://gateway.example/admin-api/system/DeepSeekocr/";

    /**
     * token接口
     */
    public static String login(DynamicObject bill){
        // Posts the credentials as a JSON body with a tenant-id header of "1". On an empty
        // response or any exception, including a response without a data object, the failure is
        // written to the bill and null is returned.
        try {
            Map<String, String> header = new HashMap<>();
            header.put("tenant-id", "1");

            Map<String, Object> loginParam = new HashMap<>();
            loginParam.put("username", username);
            loginParam.put("password", password);

            String loginResult = HttpHelper.httpPost(gatewayUrl(loginUrl), header, JSON.toJSONString(loginParam));

            if (YEM.isEmpty(loginResult)) {
                VoiceHttpHelpUtils.setResult(bill, false, "token获取为空");
                return null;
            }
            JSONObject loginResultObj = JSONObject.parseObject(loginResult);
            return loginResultObj.getJSONObject("data").getString("accessToken");
        }
        catch (Exception e){
            VoiceHttpHelpUtils.setResult(bill, false, "任务执行异常，原因：\r\n" + YEM.exceptionToStr(e));
            return null;
        }
    }

    /**
     * OCR网关地址：JVM参数 yem.ocr.gateway.url 指定时替换地址中的协议与主机，路径不变，
     * 如 https://gateway.example/admin-api/system/auth/login -> http://127.0.0.1:8080/admin-api/system/auth/login
     */
    public static String gatewayUrl(String url) {
        String gateway = System.getProperty("yem.ocr.gateway.url");
        if (YEM.isEmpty(gateway)) {
            return url;
        }
        // The configured value is prepended as-is to the path after the host, so it should not end
        // with a slash.
        return gateway + url.substring(url.indexOf('/', url.indexOf("//") + 2));
    }

    public static void setResult(DynamicObject bill, boolean success, String msg) {


        // "C" marks success and "D" marks failure; the bill's fields are only set here, not saved.
        String status = success ? "C" : "D";

        bill.set("yem_status", status);

        bill.set("yem_apiresult", success ? "请求成功。" : "请求失败。");

        bill.set("yem_apiresult_tag", msg);

        String src = bill.getString("yem_src");

        // The upload row is found by this bill's id. Its status is copied, along with the elapsed
        // seconds on success, and the row is saved.
        if ("B".equals(src)) {

            long srcId = bill.getLong("yem_srcid");

            long pkId = bill.getLong("id");

            QFilter qFilter = new QFilter("yem_ocrdataid", "=", pkId);

            String selectFields = DynamicObjectUtil.getSelectfieldsFast("yem_ocr_fileuploadentryf7");

            DynamicObject srcBillRow = BusinessDataServiceHelper.loadSingle("yem_ocr_fileuploadentryf7", selectFields, qFilter.toArray());

            if (srcBillRow != null) {

                srcBillRow.set("yem_status", status);

                if ("C".equals(status)) {

                    srcBillRow.set("yem_seconds", bill.get("yem_seconds"));
                }

                SaveServiceHelper.update(srcBillRow);
            }

            // The upload bill is marked "C" once no entry row is still "B", and it is saved either
            // way.
            boolean finish = true;

            DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(srcId, "yem_ocr_fileupload");

            DynamicObjectCollection entry = srcBill.getDynamicObjectCollection("yem_entryentity");

            for (DynamicObject row : entry) {

                String rowStatus = row.getString("yem_status");

                if ("B".equals(rowStatus)) {

                    finish = false;
                }
            }

            if (finish) {
                //作为标识C结束执行
                srcBill.set("yem_billstatus", "C");
            }

            SaveServiceHelper.update(srcBill);
        }
    }
}
