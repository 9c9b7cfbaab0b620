/*
 * Tests for batch recognition of an upload bill's attachments, using the bill form plugin,
 * operation plugins for record submit and bill delete, and the task host. pdfsplitpic turns source
 * attachments into picture attachments and entry rows. submitocr creates one recognition record
 * per selected row, dispatches a task and writes the row and bill status back. Dispatched tasks
 * run only when runDispatched is called, so a test can change state between submit and
 * recognition. Deleting the bill removes its records.
 */
package yem.wm.ocr.intel.voicedata.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import stubs.host.TaskHost;
import stubs.service.OcrServer;

/** 附件批量识别：附件拆成图片行，选中行提交识别（来源B的识别记录），删除单据时删除其识别记录。 */
public class FileUploadTest {
    /**
     * The path serves both as the attachment's stored file id and as the key under which the file
     * content is registered.
     */
    private static final String JPG = "/tenant/account/202406/yem_ocr_fileupload/21/j4-发票.jpg";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        TaskHost.clear();
        Operations.register("yem_ocr_voicedata", "submit", "yem.wm.ocr.intel.voicedata.op.VoiceOcrOpPlugin");
        Operations.register("yem_ocr_fileupload", "delete", "yem.wm.ocr.intel.voicedata.op.FileUploadDeleteOpPlugin");
        put("yem_ocr_fileupload", "{\"id\": 21, \"billno\": \"SJ-21\", \"yem_billstatus\": \"A\", \"billstatus\": \"A\"}");
        // 501 is the source jpg on the source panel. 503 is a stale picture on the picture panel
        // that the split is expected to replace.
        put("bos_attachment", "{\"id\": 501, \"FInterID\": \"21\", \"fbilltype\": \"yem_ocr_fileupload\", \"fattachmentpanel\": \"yem_srcattachmentpanel\","
                + " \"FAttachmentName\": \"j4-发票.jpg\", \"FExtName\": \"jpg\", \"ffileid\": \"" + JPG + "\"}");
        put("bos_attachment", "{\"id\": 503, \"FInterID\": \"21\", \"fbilltype\": \"yem_ocr_fileupload\", \"fattachmentpanel\": \"yem_picattachmentpanel\","
                + " \"FAttachmentName\": \"旧.png\", \"FExtName\": \"png\", \"ffileid\": \"/old.png\"}");
        // Registers the jpg content with an invoice number line that the OCR stub can recognise as
        // INV-1.
        VoiceDataTest.file(JPG, "发票号码：INV-1\n");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Opens upload bill 21 with its plugin and real progress bar and entry grid controls, so
     * selection and the running state can be checked.
     */
    private static FormHost open() {
        return new FormHost("yem_ocr_fileupload").bill().plugins(FileUploadBillPlugin.class.getName())
                .control("yem_progressbarap", ProgressBar.class).control("yem_entryentity", EntryGrid.class)
                .data(Store.get("yem_ocr_fileupload", 21L)).open();
    }

    @Test
    public void attachmentsBecomePictureRowsThatAreSubmittedForRecognition() {
        FormHost form = open();
        form.invokeOperation("pdfsplitpic");

        List<DynamicObject> atts = Store.rows("bos_attachment");
        // 源附件保留，图片面板的旧附件删除，jpg 复制到图片面板
        assertEquals(2, atts.size());
        assertEquals("yem_picattachmentpanel", atts.get(1).getString("fattachmentpanel"));
        assertEquals(JPG, atts.get(1).getString("ffileid"));
        // The new row starts at status "A" with the copied jpg path as its picture.
        assertEquals("A", form.value("yem_status", 0));
        assertEquals(JPG, form.value("yem_picturefield", 0));

        ((EntryGrid) form.control("yem_entryentity")).selectRows(new int[] {0}, 0);
        // Submitting row 0 creates a record with source "B" and source id 21, and dispatches
        // exactly one task.
        form.invokeOperation("submitocr");

        DynamicObject voice = Store.rows("yem_ocr_voicedata").get(0);
        assertEquals("B", voice.getString("yem_src"));
        assertEquals(21L, voice.get("yem_srcid"));
        assertEquals(JPG, voice.getString("yem_picturefield"));
        assertEquals(1, TaskHost.dispatched().size());
        DynamicObject stored = Store.get("yem_ocr_fileupload", 21L);
        assertEquals("B", stored.getString("yem_billstatus"));
        assertEquals("B", stored.getDynamicObjectCollection("yem_entryentity").get(0).getString("yem_status"));
        // The row keeps the record key in yem_ocrdataid, which is what the status hyperlink below
        // opens.
        assertEquals(voice.getPkValue(), stored.getDynamicObjectCollection("yem_entryentity").get(0).get("yem_ocrdataid"));
        // The progress bar keeps running while recognition is pending.
        assertTrue(((ProgressBar) form.control("yem_progressbarap")).isRunning());

        ((EntryGrid) form.control("yem_entryentity")).clickHyperLink("yem_status", 0);
        assertEquals(voice.getPkValue(), ((kd.bos.bill.BillShowParameter) form.lastShownForm()).getPkId());

        // 识别中的行不能再次提交
        form.invokeOperation("submitocr");
        // The row number in the tip is 1-based, so row 0 is reported as row 1.
        assertEquals("tip: 第1行附件状态为识别中或识别完成，无法再次提交识别。", form.messages().get(form.messages().size() - 1));
        assertEquals(1, Store.rows("yem_ocr_voicedata").size());

        Operations.execute("delete", "yem_ocr_fileupload", new Object[] {21L}, null);
        // Deleting the bill through its delete operation also removes the recognition record it
        // created.
        assertTrue(Store.rows("yem_ocr_voicedata").isEmpty());
    }

    @Test
    public void failedRowIsResubmittedFromTheBillWithTheTemplateSetOnItsRecord() throws Exception {
        // 识别记录的行状态回写到上传单分录（yem_ocr_fileuploadentryf7 即该分录）
        Store.entryEntity("yem_ocr_fileuploadentryf7", "yem_ocr_fileupload.yem_entryentity");
        FormHost form = open();
        form.invokeOperation("pdfsplitpic");
        ((EntryGrid) form.control("yem_entryentity")).selectRows(new int[] {0}, 0);
        form.invokeOperation("submitocr");
        // With no gateway URL set, the dispatched run leaves the record at "D".
        TaskHost.runDispatched();
        DynamicObject voice = Store.rows("yem_ocr_voicedata").get(0);
        assertEquals("D", voice.getString("yem_status"));

        // 用户在失败的识别记录上撤销提交、设置识别配置并保存，再从上传单重新提交该行
        VoiceDataTest.put("yem_ocr_recognize", VoiceDataTest.recognize(false, "{\"发票号码\":\"\"}"));
        // Resetting billstatus to "A" and attaching template 1 puts the record in a state that can
        // be submitted again.
        voice.set("billstatus", "A");
        voice.set("yem_recognize", Store.get("yem_ocr_recognize", 1L));
        Store.put(voice);
        // Refresh reloads the row state written back from the record before the row is
        // resubmitted.
        form.invokeOperation("refresh");
        form.invokeOperation("submitocr");
        OcrServer server = new OcrServer(JSON.parseObject("{\"tenantId\": \"1\", \"users\": [{\"username\": \"YOUR_USERNAME\", \"password\": \"YOUR_PASSWORD\"}]}"));
        // The stub's address is set as a system property only for this run, and the finally block
        // clears it so later tests never see it.
        System.setProperty("yem.ocr.gateway.url", server.start());
        try {
            TaskHost.runDispatched();
        } finally {
            server.stop();
            System.clearProperty("yem.ocr.gateway.url");
        }

        voice = Store.get("yem_ocr_voicedata", voice.getPkValue());
        assertEquals("C", voice.getString("yem_status"));
        // The stored JSON holds INV-1, recognised from the registered file content, under the
        // template's key 发票号码.
        assertEquals("INV-1", JSON.parseObject(voice.getString("yem_json_tag")).getString("发票号码"));
        DynamicObject stored = Store.get("yem_ocr_fileupload", 21L);
        assertEquals("C", stored.getDynamicObjectCollection("yem_entryentity").get(0).getString("yem_status"));
        // With its only row recognised, the bill itself moves to "C".
        assertEquals("C", stored.getString("yem_billstatus"));
    }

    @Test
    public void noSelectionAndNoAttachmentAreReported() {
        // Removing the only source attachment makes the split find nothing and report it.
        Store.delete("bos_attachment", 501L);
        FormHost form = open();
        form.invokeOperation("pdfsplitpic");
        assertEquals("message: 未查询到附件。", form.messages().get(0));

        form.invokeOperation("submitocr");
        // Submitting with no row selected gives a tip, the second message after the split's one.
        assertEquals("tip: 请先选择数据。", form.messages().get(1));
    }
}
