/*
 * Runs the four recognition background tasks directly through TaskHost against record 5 and checks
 * what each one writes back. Each run puts a fresh yem_ocr_voicedata row with id 5 that points at
 * an uploaded file, passes the task a params map, and reads the row back from Store. Tasks reach
 * the local OcrServer through yem.ocr.gateway.url. Status C marks success and D failure, and the
 * failure reason goes into yem_apiresult_tag.
 */
package yem.wm.ocr.intel.voicedata.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import stubs.host.Data;
import stubs.host.Store;
import stubs.host.TaskHost;
import stubs.service.OcrServer;

/** 四个识别后台任务：登录OCR网关、上传图片、按返回结果回写识别记录（成功C/失败D）。 */
public class VoiceOcrTasksTest {
    private static final String TEXT = "/tenant/account/202406/ocr/tasks-发票.png";
    private OcrServer server;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        TaskHost.clear();
        // A text file holding two invoice blocks separated by a --- line. The batch and markdown
        // tests read them back as INV-1 and INV-2.
        upload(TEXT, "发票号码：INV-1\n开票方名称：杭州明达五金\n总金额：226.00\n---\n发票号码：INV-2\n开票方名称：宁波海通\n总金额：113.00\n"
                .getBytes(StandardCharsets.UTF_8));
        // Bytes stored under a .jpg name, from which the gateway reads no text.
        upload("/tenant/account/202406/ocr/tasks-scan.jpg", new byte[] {(byte) 0xff, (byte) 0xd8, (byte) 0xff, 0, 1, 2});
        // A .gif file that one task turns away on its format.
        upload("/tenant/account/202406/ocr/tasks-anim.gif", "发票号码：INV-3".getBytes(StandardCharsets.UTF_8));
        // The server accepts tenant 1 and two users.
        server = new OcrServer(JSON.parseObject("{\"tenantId\": \"1\", \"users\": ["
                + "{\"username\": \"YOUR_USERNAME\", \"password\": \"YOUR_PASSWORD\"}, {\"username\": \"<USERNAME>\", \"password\": \"<PASSWORD>\"}]}"));
        System.setProperty("yem.ocr.gateway.url", server.start());
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("yem.ocr.gateway.url");
    }

    /**
     * Every file gets the name f; the tasks find them by path.
     */
    private static void upload(String path, byte[] bytes) {
        FileServiceFactory.getAttachmentFileService().upload(new FileItem("f", path, new ByteArrayInputStream(bytes)));
    }

    private static DynamicObject run(String task, String picture, boolean batch, String template) {
        // Non-batch records carry no yem_recognize reference. Batch records point at config 1,
        // which the batch test stores itself.
        Store.put(Data.fromJson("yem_ocr_voicedata", JSON.parseObject("{\"id\": 5, \"billno\": \"SBJL-5\", \"yem_src\": \"A\","
                + " \"yem_apiresult_tag\": \"\", \"yem_idbatch\": " + batch + ", \"yem_picturefield\": \"" + picture + "\","
                + " \"yem_submitdate\": \"2024-06-03 10:00:00\"" + (batch ? ", \"yem_recognize\": {\"_entity\": \"yem_ocr_recognize\", \"id\": 1}" : "")
                + "}")));
        // pkId selects the record and yem_json carries the template (null in the markdown test).
        // yem_markdown is always true here.
        Map<String, Object> params = new HashMap<>();
        params.put("pkId", 5L);
        params.put("yem_json", template);
        params.put("yem_remark", "");
        params.put("yem_markdown", true);
        // The task runs to completion before the row is read back, so the row already holds the
        // result.
        TaskHost.run("yem.wm.ocr.intel.voicedata.task." + task, params);
        return Store.get("yem_ocr_voicedata", 5L);
    }

    @Test
    public void imageTaskFillsTheTemplateFromTheGateway() {
        DynamicObject bill = run("VoiceOcrImageTask", TEXT, false, "{\"发票号码\":\"\",\"币种\":\"CNY\"}");
        assertEquals("C", bill.getString("yem_status"));
        // The recognised 发票号码 fills the empty slot, the preset 币种 CNY stays, and extra keys are
        // appended after the template keys. Only the first invoice block is used.
        assertEquals("{\"发票号码\":\"INV-1\",\"币种\":\"CNY\",\"开票方名称\":\"杭州明达五金\",\"总金额\":\"226.00\"}", bill.getString("yem_json_tag"));
        // yem_seller is filled from 开票方名称.
        assertEquals("杭州明达五金", bill.getString("yem_seller"));
        // 没有商品货物项目明细时合计不回写
        assertEquals("", bill.getString("yem_totaltaxamt"));
        // requests() lists the method and path of each call the server received.
        assertTrue(server.requests().contains("POST /admin-api/system/DeepSeekocr/yemocr-image"));
    }

    @Test
    public void batchTemplateGivesOneEntryNodePerDocument() {
        // Config 1 has a single B container that maps 发票号码 to yem_invoiceno on yem_invoice.
        Store.put(Data.fromJson("yem_ocr_recognize", JSON.parseObject("{\"id\": 1, \"yem_ocr_sbmb_strq\": [{\"yem_entitytype\": \"B\","
                + " \"yem_entityformid\": \"yem_invoice\", \"yem_isdelete\": false, \"yem_splice\": true, \"yem_ocr_sbmb_shzd\": ["
                + "{\"yem_identifyname\": \"发票号码\", \"yem_erpfiledformid\": \"yem_invoiceno\", \"yem_filedtype\": \"text\","
                + " \"yem_subisdelete\": false, \"yem_subsplice\": true}]}]}")));
        DynamicObject bill = run("VoiceOcrTask", TEXT, true, "[{\"发票\":[{\"发票号码\":\"\"}]}]");
        assertEquals("C", bill.getString("yem_status"));
        DynamicObjectCollection tree = bill.getDynamicObjectCollection("yem_tree");
        // 容器 + 两张发票各一行（行 + 发票号码）
        assertEquals(5, tree.size());
        // Tree order: 0 container, 1 INV-1 row, 2 its 发票号码, 3 INV-2 row, 4 its 发票号码.
        assertEquals("INV-1", tree.get(2).getString("yem_actualvalue"));
        assertEquals("INV-2", tree.get(4).getString("yem_actualvalue"));
        // The second document's row hangs directly under the container.
        assertEquals(tree.get(0).get("id"), tree.get(3).get("pid"));
    }

    @Test
    public void unreadablePictureAndRefusedSignInFailTheRecord() {
        DynamicObject bill = run("VoiceOcrTask", "/tenant/account/202406/ocr/tasks-scan.jpg", false, "{}");
        assertEquals("D", bill.getString("yem_status"));
        assertEquals("请求失败。", bill.getString("yem_apiresult"));
        assertTrue(bill.getString("yem_apiresult_tag"), bill.getString("yem_apiresult_tag").contains("未识别到文字内容"));

        // Nothing listens on port 1, so sign-in fails. The task records the exception reason
        // behind a fixed prefix.
        server.stop();
        System.setProperty("yem.ocr.gateway.url", "http://127.0.0.1:1");
        bill = run("VoiceOcrTask", TEXT, false, "{}");
        assertEquals("D", bill.getString("yem_status"));
        assertTrue(bill.getString("yem_apiresult_tag").startsWith("任务执行异常，原因："));
    }

    @Test
    public void alibabaTaskSendsSupportedPicturesAsBase64() {
        DynamicObject bill = run("VoiceOcrAlbabaTask", "/tenant/account/202406/ocr/tasks-anim.gif", false, "{}");
        assertEquals("D", bill.getString("yem_status"));
        assertEquals("当前图片格式不支持，请修改后重试！", bill.getString("yem_apiresult_tag"));

        // A supported picture is sent as Base64 to the endpoint asserted below.
        bill = run("VoiceOcrAlbabaTask", TEXT, false, "{\"发票号码\":\"\"}");
        assertEquals("C", bill.getString("yem_status"));
        assertEquals("INV-1", JSON.parseObject(bill.getString("yem_json_tag")).getString("发票号码"));
        assertTrue(server.requests().contains("POST /admin-api/system/DeepSeekocr/yemalibabaocr"));
    }

    @Test
    public void runningAgainReplacesTheDetailRows() {
        String picture = "/tenant/account/202406/ocr/tasks-rows.png";
        upload(picture, "发票号码：INV-4\n总金额：226.00\n商品货物项目明细\n货物|数量|总价\n扳手|10|226.00\n".getBytes(StandardCharsets.UTF_8));
        // Each task runs twice on the same record, the second time with only pkId, yem_json and
        // yem_remark. A single 扳手 row afterwards means the rerun replaced the detail row instead
        // of adding one.
        for (String task : new String[] {"VoiceOcrTask", "VoiceOcrAlbabaTask", "VoiceOcrImageTask"}) {
            run(task, picture, false, "{}");
            // Map.of is immutable, so it is copied into a HashMap before being handed to the task.
            TaskHost.run("yem.wm.ocr.intel.voicedata.task." + task, new HashMap<>(Map.of("pkId", 5L, "yem_json", "{}", "yem_remark", "")));
            assertEquals(task, 1, Store.get("yem_ocr_voicedata", 5L).getDynamicObjectCollection("yem_entryentity").size());
        }
    }

    @Test
    public void markdownTaskStoresTheJsonAndTheMarkdown() {
        // With a null template, the task stores the documents as a JSON array and a markdown text
        // with bold keys.
        DynamicObject bill = run("VoiceOcrMarkdownTask", TEXT, false, null);
        assertEquals("C", bill.getString("yem_status"));
        assertEquals("INV-2", JSON.parseArray(bill.getString("yem_json_tag")).getJSONObject(1).getString("发票号码"));
        assertTrue(bill.getString("yem_markdown_tag").startsWith("**发票号码**：INV-1"));
    }
}
