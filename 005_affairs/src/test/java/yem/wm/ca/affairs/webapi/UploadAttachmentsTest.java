/*
 * Sends a Base64 PDF to the UploadAttachments web API and checks that the file lands on a local
 * upload server and is attached to the declaration found by billno. Each test starts its own
 * UploadServer, whose start returns the base URL that upload passes along, and tearDown stops it
 * after every test. Results are read from the server's stored files and from the bos_attachment
 * and yem_ca_apilog rows in the store.
 */
package yem.wm.ca.affairs.webapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yem.wm.ca.affairs.CaFixture.api;
import static yem.wm.ca.affairs.CaFixture.put;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import stubs.host.Store;
import stubs.service.UploadServer;
import yem.wm.ca.affairs.CaFixture;

/** 报关单附件：Base64 的PDF上传到文件服务，再把返回的文件挂到按单号找到的报关单上。 */
public class UploadAttachmentsTest {
    private static final String API = "yem.wm.ca.affairs.webapi.UploadAttachments";
    /**
     * The bytes are kept so the upload can be compared byte for byte with what the server stored.
     */
    private static final byte[] PDF = "%PDF-1.4\n报关单 220120240001\n%%EOF\n".getBytes(StandardCharsets.UTF_8);

    private UploadServer server;
    private String url;

    @Before
    public void setUp() throws Exception {
        CaFixture.reset();
        put("yem_ca_cusdec", "{\"id\": 61, \"billno\": \"220120240001\"}");
        // The token listed here is the accessToken that upload sends.
        server = new UploadServer(JSON.parseObject("{\"tokens\": [\"tok-5f2a\"]}"));
        url = server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private CustomApiResult<Object> upload(String billno) {
        return api(API, "/UploadAttachments", "{\"billno\": \"" + billno + "\", \"accessToken\": \"tok-5f2a\", \"url\": \"" + url
                + "\", \"entityNumber\": \"yem_ca_cusdec\", \"APPNUMBER\": \"yem_ca\", \"FileName\": \"报关单.pdf\", \"setmeal\": \"B\","
                + " \"Base64\": \"" + Base64.getEncoder().encodeToString(PDF) + "\"}");
    }

    @Test
    public void theFileIsUploadedAndAttachedToTheDeclaration() {
        CustomApiResult<Object> r = upload("220120240001");

        assertTrue(r.isStatus());
        // The first stored file has id 1, and the attachment's FFileId is the download link for
        // that id on the same base URL.
        UploadServer.Stored stored = server.files().get("1");
        assertArrayEquals(PDF, stored.bytes);
        List<DynamicObject> attachments = Store.rows("bos_attachment");
        assertEquals(1, attachments.size());
        // FInterID is the id of declaration 61, found through its billno.
        assertEquals("61", attachments.get(0).getString("FInterID"));
        assertEquals("报关单.pdf", attachments.get(0).getString("FAttachmentName"));
        assertEquals(url + "attachment/download.do?id=1", attachments.get(0).getString("FFileId"));
        assertEquals("success", Store.rows("yem_ca_apilog").get(0).getString("yem_issuccess"));
    }

    @Test
    public void anUnknownOrEmptyBillNumberFails() {
        // An unknown number fails and still writes a failed API log row. An empty one gets error
        // code 500 and nothing is attached.
        CustomApiResult<Object> unknown = upload("220199999999");
        assertFalse(unknown.isStatus());
        assertEquals("附件对应单据为空！\n", unknown.getMessage());
        assertEquals("fail", Store.rows("yem_ca_apilog").get(0).getString("yem_issuccess"));

        CustomApiResult<Object> empty = upload("");
        assertEquals("500", empty.getErrorCode());
        assertEquals("接收到报关单号未空,请检查!", empty.getMessage());
        assertTrue(Store.rows("bos_attachment").isEmpty());
    }
}
