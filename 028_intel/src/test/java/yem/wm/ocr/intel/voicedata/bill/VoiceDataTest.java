/*
 * Tests the OCR record bill end to end. A picture is uploaded to yem_ocr_voicedata, and save and
 * submit dispatch a background recognition task that calls an OCR gateway served by a local
 * OcrServer. The refreshed record then carries the result JSON, totals and a relation tree.
 * returndata writes that result into a new yem_cus_declare bill, into an already open one, or
 * through a custom plugin named in the recognition config. Every test starts from the world seeded
 * in setUp, and the gateway URL reaches the task through a system property that is set before each
 * test and cleared after it.
 */
package yem.wm.ocr.intel.voicedata.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import stubs.host.TaskHost;
import stubs.service.OcrServer;

/** 识别记录：上传图片、提交后后台作业调用OCR网关回填识别结果与关系树，返回数据生成业务单据。 */
public class VoiceDataTest {
    /**
     * Attachment path of the test picture. Its file name is the part after the last slash.
     */
    static final String PICTURE = "/tenant/account/202406/ocr/j3-报关单.png";
    /**
     * Result template: header fields 海关编号 and 币种 with empty values, plus a 商品明细 array whose single
     * element lists the line fields.
     */
    static final String TEMPLATE = "{\"海关编号\":\"\",\"币种\":\"\",\"商品明细\":[{\"商品名称\":\"\",\"数量\":\"\"}]}";
    private OcrServer server;

    @Before
    public void setUp() throws Exception {
        Store.clear();
        Operations.clear();
        TaskHost.clear();
        // Binds submit on the record to VoiceOcrOpPlugin, so submitting dispatches the task that
        // TaskHost.runDispatched later runs.
        Operations.register("yem_ocr_voicedata", "submit", "yem.wm.ocr.intel.voicedata.op.VoiceOcrOpPlugin");
        put("bos_entityobject", "{\"id\": \"yem_cus_declare\", \"number\": \"yem_cus_declare\", \"name\": \"报关单\"}");
        put("bd_currency", "{\"id\": 7, \"number\": \"USD\", \"name\": \"美元\"}");
        put("yem_ocr_recognize", recognize(false, TEMPLATE));
        // The file holds plain text, not image bytes. Its lines supply the values asserted later:
        // 海关编号 220120240001, currency USD, two goods rows, and two priced lines of 565.00 each at
        // rate 13.
        file(PICTURE, "海关编号：220120240001\n币种：USD\n总金额：1130.00\n\n商品明细\n商品名称|数量\n螺丝|100\n螺母|200\n\n"
                + "商品货物项目明细\n货物|数量|单位|单价|税率|总价\n螺丝|100|个|5.00|13|565.00\n螺母|200|个|2.50|13|565.00\n");
        // The server is configured with tenant 1 and one user. start() returns the base URL that
        // the tasks read from yem.ocr.gateway.url.
        server = new OcrServer(JSON.parseObject("{\"tenantId\": \"1\", \"users\": [{\"username\": \"YOUR_USERNAME\", \"password\": \"YOUR_PASSWORD\"}]}"));
        System.setProperty("yem.ocr.gateway.url", server.start());
    }

    @After
    public void tearDown() {
        // The property is removed with the server so it never outlives this test's server.
        server.stop();
        System.clearProperty("yem.ocr.gateway.url");
    }

    static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    static void file(String path, String text) {
        // The name given to FileItem is the last path segment, for example j3-报关单.png for PICTURE.
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(path.substring(path.lastIndexOf('/') + 1), path,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }

    /** 识别配置：表头容器（海关编号 文本、币种 基础资料）与商品明细分录容器。 */
    static String recognize(boolean batch, String template) {
        // batch is spliced into yem_idbatch unquoted, and the template is escaped by
        // JSON.toJSONString so it lands as a string value. Container A targets the header of
        // yem_cus_declare and container B the entry yem_entryentity. 币种 is a basedata field looked
        // up in bd_currency by number.
        return "{\"id\": 1, \"number\": \"SB-001\", \"billstatus\": \"C\", \"yem_idbatch\": " + batch + ", \"yem_markdown\": false,"
                + " \"yem_formid\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cus_declare\"}, \"yem_customplugin\": \"\","
                + " \"yem_remark\": \"按JSON返回\", \"yem_json_tag\": " + JSON.toJSONString(template) + ", \"yem_ocr_sbmb_strq\": ["
                + "{\"yem_entitytype\": \"A\", \"yem_entityformid\": \"yem_cus_declare\", \"yem_identifyentityname\": \"表头\","
                + " \"yem_isdelete\": false, \"yem_splice\": true, \"yem_ocr_sbmb_shzd\": ["
                + field("海关编号", "yem_entryid", "text", "", "") + "," + field("币种", "yem_currency", "basedata", "bd_currency", "number") + "]},"
                + "{\"yem_entitytype\": \"B\", \"yem_entityformid\": \"yem_entryentity\", \"yem_identifyentityname\": \"商品明细\","
                + " \"yem_isdelete\": false, \"yem_splice\": true, \"yem_ocr_sbmb_shzd\": ["
                + field("商品名称", "yem_goodsname", "text", "", "") + "," + field("数量", "yem_qty", "text", "", "") + "]}]}";
    }

    private static String field(String name, String key, String type, String typeName, String basic) {
        // Each row maps a recognised name to an ERP field key and type. typeName and basic give
        // the basedata entity and the lookup attribute, and both are empty for text fields. Every
        // row is active and spliced.
        return "{\"yem_identifyname\": \"" + name + "\", \"yem_erpfiledformid\": \"" + key + "\", \"yem_filedtype\": \"" + type
                + "\", \"yem_filedtypename\": \"" + typeName + "\", \"yem_identifierbasic\": \"" + basic
                + "\", \"yem_defaultvalue\": \"\", \"yem_subisdelete\": false, \"yem_subsplice\": true}";
    }

    static FormHost voiceData(String params) {
        // Opens a new bill-mode record with the controls the plugin uses and the launch params as
        // custom param "params". The record starts in status A with an empty API result, and
        // yem_associated points at yem_cus_declare.
        return new FormHost("yem_ocr_voicedata").bill().plugins("yem.wm.ocr.intel.voicedata.bill.VoiceDataBillPlugin")
                .control("yem_progressbarap", ProgressBar.class).control("yem_upload", Button.class)
                .control("yem_sourceedit", CodeEdit.class).control("yem_markdownap", kd.bos.ext.form.control.Markdown.class)
                .control("yem_tree", TreeEntryGrid.class)
                .customParam("params", JSON.parseObject(params))
                .data("{\"billno\": \"SBJL-1\", \"yem_status\": \"A\", \"yem_customplugin\": \"\", \"yem_apiresult_tag\": \"\","
                        + " \"yem_associated\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cus_declare\"}}")
                .open();
    }

    static void upload(FormHost form, String url, String name) {
        Button upload = form.control("yem_upload");
        // Fires the upload event straight at every listener of the upload button, with url and
        // name as one-element arrays.
        UploadEvent e = new UploadEvent(upload, new Object[] {url}, new Object[] {name}, "yem_upload");
        for (UploadListener l : upload.getUploadListeners()) {
            l.upload(e);
        }
    }

    /** 上传、保存、提交并执行后台识别作业，然后刷新。 */
    static FormHost recognized(String params) {
        FormHost form = voiceData(params);
        upload(form, PICTURE, "j3-报关单.png");
        form.invokeOperation("save");
        form.invokeOperation("submit");
        // Runs every task dispatched by submit. Exactly one must have run, and the returned map
        // keys each run to its outcome.
        Map<String, Throwable> ran = TaskHost.runDispatched();
        assertEquals(1, ran.size());
        // refresh reloads the record so the form shows what the background task stored.
        form.invokeOperation("refresh");
        return form;
    }

    @Test
    public void submittedPictureIsRecognisedAndReturnedAsANewBill() {
        FormHost form = recognized("{\"yem_recognize\": 1, \"fromid\": \"yem_cus_declare\", \"ShowType\": \"list\"}");
        DynamicObject bill = form.data();
        // A list launch gives source D; the form launch in a later test gives C.
        assertEquals("D", bill.getString("yem_src"));
        assertEquals("C", bill.getString("yem_status"));
        assertEquals("请求成功。", bill.getString("yem_apiresult"));
        assertEquals("png", bill.getString("yem_extname"));
        assertEquals("220120240001", JSON.parseObject(bill.getString("yem_json_tag")).getString("海关编号"));
        // 发票明细与合计：未识别不含税金额时按首行税率 13% 倒算
        assertEquals(2, bill.getDynamicObjectCollection("yem_entryentity").size());
        // Worked: the line totals are 565.00 + 565.00 = 1130.00. At 13% the amount is 1130.00 /
        // 1.13 = 1000.00 and the tax is 130.00.
        assertEquals(0, new java.math.BigDecimal("1000.00").compareTo(bill.getBigDecimal("yem_totalamt")));
        assertEquals(0, new java.math.BigDecimal("130.00").compareTo(bill.getBigDecimal("yem_totaltax")));
        // 关系树：表头容器与其 2 个字段，分录容器与 2 行（每行 2 个字段）
        DynamicObjectCollection tree = bill.getDynamicObjectCollection("yem_tree");
        // Tree order: 0 header container, 1 海关编号, 2 币种, 3 entry container, 4 to 6 first row and
        // its fields, 7 second row, 8 its 商品名称 螺母, 9 its 数量.
        assertEquals(1 + 2 + 1 + 2 * 3, tree.size());
        assertEquals("entry", tree.get(7).getString("yem_valuefiledtype"));
        assertEquals("螺母", tree.get(8).getString("yem_actualvalue"));

        // From a list launch, returndata creates a new yem_cus_declare bill. It resolves USD to
        // currency row 7 and links the bill back through yem_voicedataid.
        form.invokeOperation("returndata");

        assertTrue(form.messages().contains("success: 操作成功"));
        DynamicObject declare = Store.rows("yem_cus_declare").get(0);
        assertEquals("220120240001", declare.getString("yem_entryid"));
        assertEquals(7L, declare.getDynamicObject("yem_currency").getPkValue());
        assertEquals(bill.getPkValue(), declare.get("yem_voicedataid"));
        assertEquals("螺母", declare.getDynamicObjectCollection("yem_entryentity").get(1).getString("yem_goodsname"));
    }

    @Test
    public void returnDataNeedsAFinishedRecognition() {
        FormHost form = voiceData("{\"yem_recognize\": 1, \"fromid\": \"yem_cus_declare\", \"ShowType\": \"list\"}");
        // Without save, submit and the task, the record is still in status A, so returndata
        // reports an error and creates no bill.
        form.invokeOperation("returndata");
        assertEquals("error: 当前单据未识别完成，请稍后重试！", form.messages().get(0));
        assertTrue(Store.rows("yem_cus_declare").isEmpty());
    }

    @Test
    public void launchFromABillWritesTheTreeIntoTheOpenBill() {
        // The open declare page starts with one stale entry row, 旧. After returndata its entry
        // holds only the two recognised rows.
        FormHost page = new FormHost("yem_cus_declare").bill().data("{\"billno\": \"BGD-1\", \"yem_entryentity\": [{\"yem_goodsname\": \"旧\"}]}").open();
        // pageId tells the record which open page to write into.
        FormHost form = recognized("{\"yem_recognize\": 1, \"fromid\": \"yem_cus_declare\", \"ShowType\": \"form\", \"pageId\": \""
                + page.getView().getPageId() + "\"}");
        assertEquals("C", form.data().getString("yem_src"));

        form.invokeOperation("returndata");

        DynamicObject declare = page.data();
        assertEquals("220120240001", declare.getString("yem_entryid"));
        assertEquals("USD", declare.getDynamicObject("yem_currency").getString("number"));
        // Here the link is the bill number SBJL-1, while the list case stores the primary key.
        assertEquals("SBJL-1", declare.getString("yem_voicedatano"));
        DynamicObjectCollection rows = declare.getDynamicObjectCollection("yem_entryentity");
        assertEquals(2, rows.size());
        assertEquals("螺丝", rows.get(0).getString("yem_goodsname"));
        assertEquals("200", rows.get(1).getString("yem_qty"));
    }

    @Test
    public void customPluginTakesOverTheReturn() {
        // Replaces config 1 with a one-field template and a custom plugin class. The replace
        // matches the exact "yem_customplugin": "" text that recognize() writes.
        Store.put(Data.fromJson("yem_ocr_recognize", JSON.parseObject(recognize(false, "{\"海关编号\":\"\"}")
                .replace("\"yem_customplugin\": \"\"", "\"yem_customplugin\": \"yem.wm.ocr.intel.recognize.service.OCRPliugIn\""))));
        FormHost page = new FormHost("yem_cus_declare").bill().data("{\"billno\": \"BGD-1\"}").open();
        FormHost form = recognized("{\"yem_recognize\": 1, \"fromid\": \"yem_cus_declare\", \"ShowType\": \"form\", \"pageId\": \""
                + page.getView().getPageId() + "\"}");
        // The plugin name is copied from the config into the record during recognition; the record
        // itself opened with an empty one.
        assertEquals("yem.wm.ocr.intel.recognize.service.OCRPliugIn", form.data().getString("yem_customplugin"));

        form.invokeOperation("returndata");

        assertEquals("220120240001", page.data().getString("yem_entryid"));
        // The value still reaches the page, but unlike the standard form return, yem_voicedatano
        // stays empty.
        assertEquals("", page.data().getString("yem_voicedatano"));
    }

    @Test
    public void fieldPickerOnlyForFieldRowsAndBasedataComesBackWithItsAttribute() {
        FormHost form = recognized("{\"yem_recognize\": 1, \"fromid\": \"yem_cus_declare\", \"ShowType\": \"list\"}");
        // Row 0 is the header container, an entity row, so voicedata_m refuses it.
        form.selectRow("yem_tree", 0);
        form.invokeOperation("voicedata_m");
        assertEquals("error: 当前行为实体行，无法编辑！", form.messages().get(form.messages().size() - 1));

        // Row 2 is the 币种 basedata field, so the picker yem_ocr_baseselectedit opens with
        // bd_currency passed in yem_valueypename.
        form.selectRow("yem_tree", 2);
        form.invokeOperation("voicedata_m");
        assertEquals("yem_ocr_baseselectedit", form.lastShownForm().getFormId());
        assertEquals("bd_currency", form.lastShownForm().getCustomParams().get("yem_valueypename"));
        // Simulates the picker closing with action key basedata. Map.of is immutable, so it is
        // copied into a HashMap for the callback.
        form.closedCallBack("basedata", new java.util.HashMap<>(Map.of("returnData", "美元", "yem_fieldattribute", "name")));
        assertEquals("美元", form.value("yem_actualvalue", 2));
        assertEquals("name", form.value("yem_identifierbasic", 2));

        // voicedata_c clears the value of the selected row, which is still row 2.
        form.invokeOperation("voicedata_c");
        assertEquals("", form.value("yem_actualvalue", 2));
    }
}
