/*
 * Tests for starting recognition from a business list or bill. The list plugin's toolbar item
 * opens the intelligent-receipt dialog with the selected row's key, source entity and show type.
 * Confirming the dialog opens the recognition record, while from a bill it signals the client to
 * show a sliding panel instead. setUp seeds a recognition template associated with the declaration
 * entity and two declarations, one with a record key and one with 0. The dialog helper always
 * opens the most recently shown form, so it must be called after the list or bill has shown the
 * dialog.
 */
package yem.wm.ocr.intel.intelligent.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.BasedataEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 从业务列表或单据发起识别：列表操作打开智能收单，确定后打开识别记录（或单据内的滑动面板）。 */
public class IntelligentTest {

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // The entity object uses a string key, and the template below points at it by that string.
        put("bos_entityobject", "{\"id\": \"yem_cus_declare\", \"number\": \"yem_cus_declare\", \"name\": \"报关单\"}");
        // This template is associated with yem_cus_declare, so the dialog should offer it as the
        // only choice and show its explanation text.
        put("yem_ocr_recognize", "{\"id\": 1, \"number\": \"SB-001\", \"yem_explanation_tag\": \"上传报关单图片\","
                + " \"yem_associated\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cus_declare\"}}");
        // A yem_voicedataid of 0 means no record exists yet, while 900 points at an existing one.
        put("yem_cus_declare", "{\"id\": 11, \"billno\": \"BGD-11\", \"yem_voicedataid\": 0}");
        put("yem_cus_declare", "{\"id\": 12, \"billno\": \"BGD-12\", \"yem_voicedataid\": 900}");
        // 智能收单的基础资料字段（表单元数据）
        Data.fromJson("yem_ocr_intelligent", JSON.parseObject("{\"yem_basedatafield\": {\"_entity\": \"bos_entityobject\"},"
                + " \"yem_recognize\": {\"_entity\": \"yem_ocr_recognize\"}}"));
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Opens the declaration list, selects the given keys and clicks the recognition item, which
     * checks the selection and shows the dialog.
     */
    private static ListHost list(Object... ids) {
        ListHost list = new ListHost("yem_cus_declare").plugins("yem.wm.ocr.intel.easybase.list.EasyBaseListPlugin").open();
        list.selectIds(ids);
        list.itemClick("toolbarap", "yem_recognition", "yem_recognition");
        return list;
    }

    /**
     * Binds the template picker and OK button as real controls so that f7Rows and click reach the
     * dialog plugin.
     */
    private static FormHost dialog(FormHost opener) {
        return opener.openShown(opener.shownForms().size() - 1, IntelligentFromPlugIn.class.getName())
                .control("yem_recognize", BasedataEdit.class).control("btnok", Button.class).open();
    }

    @Test
    public void listRowOpensItsRecognitionRecord() {
        ListHost list = list(12L);
        FormShowParameter shown = list.form().lastShownForm();
        assertEquals("yem_ocr_intelligent", shown.getFormId());
        // params records the selected key, the source entity and ShowType "list", which the dialog
        // reads when it confirms.
        assertEquals("{id=12, fromid=yem_cus_declare, ShowType=list}", String.valueOf(shown.getCustomParams().get("params")));

        FormHost dialog = dialog(list.form());
        // From a list, yem_isbill is true and the explanation comes from the matching template.
        assertEquals(true, dialog.value("yem_isbill"));
        assertEquals("上传报关单图片", dialog.value("yem_explanation"));
        // f7Rows(-1) returns a single row, the one template associated with the source entity.
        assertEquals(1, ((BasedataEdit) dialog.control("yem_recognize")).f7Rows(-1).size());
        dialog.click("btnok");

        assertTrue(dialog.isClosed());
        BillShowParameter voice = (BillShowParameter) list.form().lastShownForm();
        assertEquals("yem_ocr_voicedata", voice.getFormId());
        assertEquals(OperationStatus.EDIT, voice.getStatus());
        // The record key 900 is taken from row 12's yem_voicedataid and opened in EDIT, with the
        // template key passed as the string "1".
        assertEquals(900L, voice.getPkId());
        assertEquals("1", ((Map<?, ?>) voice.getCustomParams().get("params")).get("yem_recognize"));
    }

    @Test
    public void rowWithoutRecordOpensANewOneAndSeveralRowsAreRefused() {
        ListHost list = list(11L);
        FormHost dialog = dialog(list.form());
        dialog.click("btnok");
        // Row 11 has record key 0, so a new record is opened in ADDNEW instead.
        assertEquals(OperationStatus.ADDNEW, list.form().lastShownForm().getStatus());

        list = list(11L, 12L);
        // Selecting two rows only posts a tip, and no dialog is shown.
        assertEquals("tip: 请选择一条数据后再点击", list.messages().get(list.messages().size() - 1));
        assertTrue(list.form().shownForms().isEmpty());
    }

    @Test
    public void launchFromABillUsesTheSlidingPanel() {
        FormHost dialog = new FormHost("yem_ocr_intelligent").plugins(IntelligentFromPlugIn.class.getName())
                .control("yem_recognize", BasedataEdit.class).control("btnok", Button.class)
                .customParam("params", JSON.parseObject("{\"fromid\": \"yem_cus_declare\", \"ShowType\": \"form\", \"pageId\": \"p1\"}")).open();
        // ShowType "form" with a pageId makes the dialog send a setSlideBillFormId action to the
        // client while it opens.
        assertTrue(dialog.getView().clientProxy.actions.get(0).startsWith("setSlideBillFormId: "));
        dialog.click("btnok");
        assertTrue(dialog.isClosed());
        // Confirming sends a second client action that carries the chosen template key, instead of
        // opening a form itself.
        assertTrue(dialog.getView().clientProxy.actions.get(1).contains("\"yem_recognize\":\"1\""));

        FormHost slide = new FormHost("yem_ocr_slidingform").plugins("yem.wm.ocr.intel.slidingform.form.SlidingFormPlugIn").open();
        // The sliding form receives the record key and pageId through a custom event and embeds
        // the record in yem_flexpanelap.
        slide.customEvent("afterShowSlideBill", "afterShowSlideBill", "{\"params\": {\"voicedataid\": 900, \"pageId\": \"p1\"}}");
        BillShowParameter embedded = (BillShowParameter) slide.lastShownForm();
        assertEquals("yem_ocr_voicedata", embedded.getFormId());
        assertEquals(900, embedded.getPkId());
        assertEquals(OperationStatus.EDIT, embedded.getStatus());
        assertEquals("yem_flexpanelap", embedded.getOpenStyle().getTargetKey());
        slide.close();
        // Closing the sliding form tells the client to close the slide, naming the form id.
        assertEquals("showSlideBill: {formId=yem_ocr_slidingform, close=true}", slide.getView().clientProxy.actions.get(0));
    }
}
