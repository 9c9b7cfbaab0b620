package yem.wm.cn.weboffice.weboffice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

import kd.bos.openapi.common.result.CustomApiResult;
import stubs.host.WebApiHost;
import yem.wm.cn.weboffice.weboffice2.webapi.model.ResultModel;

/** J15 WPS回调接口：文件信息、带会话令牌的下载地址、文件权限。 */
public class J15WpsApiTest {

    private static ResultModel call(String path) {
        CustomApiResult<?> r = (CustomApiResult<?>) WebApiHost.call("yem.wm.cn.weboffice.weboffice2.webapi.WPSWebOfficeAPI", path, new HashMap<>());
        return (ResultModel) r.getData();
    }

    @Test
    public void theCallbacksDescribeTheFileItsAddressAndItsPermissions() {
        ResultModel file = call("/v3/3rd/files/att-1");
        assertEquals("0", file.getCode());
        assertEquals("att-1", file.getData().getString("id"));

        String url = call("/v3/3rd/files/att-1/download").getData().getString("url");
        assertTrue(url, url.contains("path=att-1") && url.contains("kdedcba="));

        assertEquals(1, call("/v3/3rd/files/att-1/permission").getData().getIntValue("update"));
    }
}
