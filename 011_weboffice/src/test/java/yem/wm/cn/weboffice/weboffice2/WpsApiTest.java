/*
 * Calls the WPS callback API by request path through WebApiHost and unwraps each CustomApiResult
 * into a ResultModel. The file id in the path is matched against the ffileid of bos_attachment
 * rows, so each file is described from its own attachment. The download callback returns a URL
 * carrying the file path, and the permission callback returns update rights.
 */
package yem.wm.cn.weboffice.weboffice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.openapi.common.result.CustomApiResult;
import stubs.host.Data;
import stubs.host.Store;
import stubs.host.WebApiHost;
import yem.wm.cn.weboffice.weboffice2.webapi.model.ResultModel;

/** WPS回调接口：文件信息、带会话令牌的下载地址、文件权限。 */
public class WpsApiTest {

    private static ResultModel call(String path) {
        // The API is called with an empty parameter map, so everything it uses comes from the
        // path.
        CustomApiResult<?> r = (CustomApiResult<?>) WebApiHost.call("yem.wm.cn.weboffice.weboffice2.webapi.WPSWebOfficeAPI", path, new HashMap<>());
        return (ResultModel) r.getData();
    }

    @Test
    public void eachFileIsDescribedByItsOwnAttachment() {
        Store.clear();
        Store.put(Data.fromJson("bos_attachment", JSON.parseObject("{\"id\": 9801, \"ffileid\": \"att-1\", \"fattachmentname\": \"采购合同.docx\", \"fattachmentsize\": 48213, \"fcreatetime\": \"2026-03-01\", \"fmodifytime\": \"2026-03-05\"}")));
        Store.put(Data.fromJson("bos_attachment", JSON.parseObject("{\"id\": 9802, \"ffileid\": \"att-2\", \"fattachmentname\": \"销售合同.docx\", \"fattachmentsize\": 73950, \"fcreatetime\": \"2026-04-01\", \"fmodifytime\": \"2026-04-09\"}")));
        // The two attachments differ in every field, so each result shows that the right
        // attachment was read.
        JSONObject first = call("/v3/3rd/files/att-1").getData();
        JSONObject second = call("/v3/3rd/files/att-2").getData();
        assertEquals("att-1 采购合同.docx 48213", first.getString("id") + " " + first.getString("name") + " " + first.getLongValue("size"));
        assertEquals("att-2 销售合同.docx 73950", second.getString("id") + " " + second.getString("name") + " " + second.getLongValue("size"));
        // modify_time is the stored fmodifytime in epoch milliseconds.
        assertEquals(Store.get("bos_attachment", 9802L).getDate("fmodifytime").getTime(), second.getLongValue("modify_time"));
    }

    @Test
    public void theCallbacksGiveTheFileAddressAndItsPermissions() {
        String url = call("/v3/3rd/files/att-1/download").getData().getString("url");
        // The download URL must carry the file id as path= and a kdedcba= parameter.
        assertTrue(url, url.contains("path=att-1") && url.contains("kdedcba="));

        // The permission callback grants update as 1.
        assertEquals(1, call("/v3/3rd/files/att-1/permission").getData().getIntValue("update"));
    }
}
