/*
 * Serves a web API that returns data for the bill type named by billKey. Given billId or billno,
 * it loads one bill and returns either its serialized JSON or its attachment list, optionally with
 * each attachment's content downloaded and Base64-encoded. Given neither, it runs
 * DataDictionaryRptListPlugin.queryDataBill and returns each row as a map of field name to value.
 * A missing billKey or an unmatched bill produces a failure result.
 */
package yem.base.common.de.meta.api;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.de.meta.report.DataDictionaryRptListPlugin;
import yem.base.common.utils.YEM;

/**
 * 通用单据指定单据查询
 */
public class BillDataGetApi extends AbstractBillWebApiPlugin implements Plugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        String billKey = (String)params.get("billKey");
        Long billId = (Long)params.get("billId");
        String billno = (String)params.get("billno");
        // These optional flags default to: no attachments, token true (passed on to
        // getAttachments), no Base64, and panel key "attachmentpanel".
        Boolean attach = (Boolean)params.getOrDefault("attach", false);
        Boolean token = (Boolean)params.getOrDefault("token", true);
        Boolean base64 = (Boolean)params.getOrDefault("base64", false);
        String attachKey = (String)params.getOrDefault("attachKey", "attachmentpanel");

        if (YEM.isEmpty(billKey)) {
            return ApiResult.fail("【billKey】单据标识参数未传");
        }

        if (YEM.isNotEmpty(billno) || YEM.isNotEmpty(billId)) {
            DynamicObject bill;
            // A positive billId takes priority; a billId of 0 or less falls back to the billno
            // lookup.
            if (YEM.isNotEmpty(billId) && billId > 0) {
                bill = BusinessDataServiceHelper.loadSingle(billId, billKey);
            } else {
                // This first query fetches only the id for the billno, and the bill is then fully
                // loaded by primary key so that all its fields are present.
                bill = BusinessDataServiceHelper.loadSingle(billKey, "id", new QFilter("billno", "=", billno).toArray());
                if (bill != null) {
                    bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), billKey);
                }
            }
            if (bill != null) {
                if (attach) {
                    // In attachment mode the bill fields themselves are not returned, only the
                    // list from the named attachment panel.
                    List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments(billKey, bill.getPkValue(), attachKey, token);
                    if (base64) {
                        for (Map<String, Object> attachment : attachments) {
                            String url = (String)attachment.get("url");
                            // Each attachment's url is downloaded in turn; a failed download
                            // stores an empty string under "base64".
                            String base64Str = getBase64Str(url);
                            attachment.put("base64", base64Str);
                        }
                    }
                    return ApiResult.success(attachments);
                } else {
                    String billJson = SerializationUtils.toJsonString(bill);
                    // The bill is serialized with SerializationUtils and parsed again, so the API
                    // result carries a JSON object rather than a string.
                    return ApiResult.success(JSONObject.parseObject(billJson));
                }
            } else {
                return ApiResult.fail("未查询到数据");
            }
        } else {
            DataSet dataSet = DataDictionaryRptListPlugin.queryDataBill(billKey);
            // The dataset is turned into plain objects, and every property of each row is then
            // copied into a map so the result serializes as a list of simple maps.
            DynamicObjectCollection dynamicObjects = ORM.create().toPlainDynamicObjectCollection(dataSet);
            List<Map<String, Object>> allData = new ArrayList<>();
            for (DynamicObject obj : dynamicObjects) {
                Map<String, Object> map = new HashMap<>();
                DataEntityPropertyCollection properties = obj.getDynamicObjectType().getProperties();
                for (IDataEntityProperty property : properties) {
                    String key = property.getName();
                    map.put(key, obj.get(key));
                }
                allData.add(map);
            }
            return ApiResult.success(allData);
        }
    }

    /**
     * Returns an empty string when the url is empty or on any IOException; otherwise it reads the
     * whole body into memory and encodes it, so a 3-byte file becomes 4 Base64 characters.
     */
    private String getBase64Str(String url) {
        String base64Str = "";
        if (YEM.isNotEmpty(url)) {
            try {
                //新建一个URL对象
                URL urls = new URL(url);
                //打开一个URLConnection
                URLConnection urlConnection = urls.openConnection();
                HttpURLConnection httpURLConnection = (HttpURLConnection) urlConnection;
                //设置该httpURLConnection的一些参数
                httpURLConnection.setConnectTimeout(5000);
                //设置输出,输入
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);
                httpURLConnection.setUseCaches(false);
                //设置请求头
                httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                httpURLConnection.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
                httpURLConnection.setRequestProperty("Charset", "UTF-8");
                httpURLConnection.connect();
                // For an HTTP error status, getInputStream throws an IOException, which ends in
                // the empty-string result.
                InputStream is = httpURLConnection.getInputStream();
                /*
                 * 多次调用InputStream类中的read(byte[] buffer)方法,每次读取定量的输入流buffer，
                 * 直到返回-1时所有内容读取完毕
                 */
                ByteArrayOutputStream outPut = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                // The body is read in 1024-byte chunks until read returns -1, and only the len
                // bytes actually read are written each time.
                while ((len = is.read(buffer)) != -1) {
                    outPut.write(buffer, 0, len);
                }
                byte[] content = outPut.toByteArray();
                base64Str = Base64.getEncoder().encodeToString(content);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return base64Str;
    }
}
