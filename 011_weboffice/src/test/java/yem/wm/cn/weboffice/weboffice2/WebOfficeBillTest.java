/*
 * Covers the v2 plugin on a business bill. The print control shows only when the bill type has a
 * usable template, and the template F7 is filtered by the chosen model type. Choosing a template
 * copies its dynamic bookmark fields into the bill. For display type A, print saves the bill and
 * opens the document by URL; for display type B, webofficeconfig first opens a template selector.
 * setUp seeds entity objects, templates, one attachment, one bookmark record and bills in the
 * static Store, and Settings, because some tests change app parameters.
 */
package yem.wm.cn.weboffice.weboffice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.host.Store;

/** 业务单据上的WebOffice(v2)：模板控件显隐、模板F7、动态字段、单对单直接打开编辑器、单对多先选模板。 */
public class WebOfficeBillTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Settings.clear();
        put("bos_entityobject", "{\"id\": \"yem_cng_expcontract\", \"number\": \"yem_cng_expcontract\"}");
        put("bos_entityobject", "{\"id\": \"yem_cng_impcontract\", \"number\": \"yem_cng_impcontract\"}");
        put("yem_webofficemodeltype", "{\"id\": 1}");
        // Template 701 is the only template of the export contract and is of display type A and
        // model type 1, so it is the single F7 row once the model type is set.
        put("yem_webofficemodel2", "{\"id\": 701, \"name\": \"出口合同\", \"status\": \"C\", \"enable\": \"1\", \"yem_displaytype\": \"A\","
                + " \"yem_modeltype\": {\"_entity\": \"yem_webofficemodeltype\", \"id\": 1}, \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cng_expcontract\"}}");
        // Templates 711 and 712 both belong to the import contract and both use display type B,
        // which gives that bill more than one template.
        put("yem_webofficemodel2", "{\"id\": 711, \"name\": \"进口合同(中文)\", \"status\": \"C\", \"enable\": \"1\", \"yem_displaytype\": \"B\","
                + " \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cng_impcontract\"}}");
        put("yem_webofficemodel2", "{\"id\": 712, \"name\": \"进口合同(英文)\", \"status\": \"C\", \"enable\": \"1\", \"yem_displaytype\": \"B\","
                + " \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cng_impcontract\"}}");
        // The attachment is tied to template 701 by finterid, bill type and panel key; print reads
        // its ffileid (/wo/701.docx) into the fileId parameter.
        put("bos_attachment", "{\"id\": 9701, \"finterid\": \"701\", \"fbilltype\": \"yem_webofficemodel2\", \"fattachmentpanel\": \"yem_attachmentpanelap\","
                + " \"fattachmentname\": \"出口合同.docx\", \"ffileid\": \"/wo/701.docx\"}");
        // Bookmark record 801 of template 701 holds one dynamic row, sign, whose mark JSON is
        // stored as an escaped string.
        put("yem_webofficemarks2", "{\"id\": 801, \"yem_webofficemodel2\": {\"_entity\": \"yem_webofficemodel2\", \"id\": 701}, \"yem_webofficedyfields\": ["
                + "{\"pid\": 0, \"yem_bookmark_d\": \"sign\", \"yem_fieldinput_d\": \"\", \"yem_markjson_d_tag\": \"{\\\"className\\\":\\\"TextWO\\\",\\\"bookmark\\\":\\\"sign\\\",\\\"dynamic\\\":true}\"}]}");
        put("yem_cng_expcontract", "{\"id\": 900, \"yem_modeltype\": {\"_entity\": \"yem_webofficemodeltype\", \"id\": 1}, \"yem_weboffice\": {\"_entity\": \"yem_webofficemodel2\", \"id\": 701},"
                + " \"yem_webofficedyfields\": [{\"pid\": 0, \"yem_bookmark_d\": \"\", \"yem_fieldinput_d\": \"\", \"yem_markjson_d_tag\": \"\"}]}");
        // Bill 901 starts with no template and an empty dynamic-field entry, so every value the
        // test checks comes from the plugin.
        put("yem_cng_expcontract", "{\"id\": 901, \"billno\": \"HT-901\", \"yem_webofficedyfields\": []}");
        put("yem_cng_impcontract", "{\"id\": 950, \"yem_weboffice\": {\"_entity\": \"yem_webofficemodel2\", \"id\": 711}}");
        put("yem_cng_impcontract", "{\"id\": 951, \"billno\": \"JK-951\"}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * The template field and the dynamic-field entry are registered as their control types so that
     * F7 queries and row selection work on them.
     */
    private static FormHost open(String entity, long id) {
        return new FormHost(entity).bill().plugins("yem.wm.cn.weboffice.weboffice2.bill.WebOfficeBillPlugin")
                .control("yem_weboffice", BasedataEdit.class).control("yem_webofficedyfields", TreeEntryGrid.class).data(Store.get(entity, id)).open();
    }

    private static JSONObject param(String url) throws Exception {
        // The offset of 10 is the length of "yem_param=", so the substring is only the encoded
        // value up to "&kdweb". It is then URL-decoded as UTF-8 and parsed as JSON. If either
        // marker is missing, indexOf gives -1 and substring fails.
        String encoded = url.substring(url.indexOf("yem_param=") + 10, url.indexOf("&kdweb"));
        return JSON.parseObject(java.net.URLDecoder.decode(encoded, "UTF-8"));
    }

    @Test
    public void aChosenTemplateBringsItsFieldsAndPrintSavesAndOpensItsDocument() throws Exception {
        FormHost bill = open("yem_cng_expcontract", 901L);
        assertEquals(Boolean.TRUE, bill.visible("yem_webofficeprint"));
        // With no model type chosen, the template F7 lists nothing; after model type 1 is set it
        // lists template 701.
        assertTrue(bill.<BasedataEdit>control("yem_weboffice").f7Rows(-1).isEmpty());
        bill.setValue("yem_modeltype", Store.get("yem_webofficemodeltype", 1L));
        assertEquals(1, bill.<BasedataEdit>control("yem_weboffice").f7Rows(-1).size());

        // Setting the template loads bookmark record 801 into the dynamic entry, so row 0 gets the
        // bookmark sign.
        bill.setValue("yem_weboffice", Store.get("yem_webofficemodel2", 701L));
        assertEquals("sign", bill.value("yem_bookmark_d", 0));
        bill.selectRow("yem_webofficedyfields", 0);
        // Clicking the input cell opens a text dialog; closedCallBack stands in for that dialog
        // returning the typed text, which then lands in row 0.
        bill.click("yem_fieldinput_d");
        bill.closedCallBack("yem_fieldinput_d", "张三");
        assertEquals("张三", bill.value("yem_fieldinput_d", 0));

        // Print saves the bill before opening the URL, which is why the stored bill 901 already
        // holds the typed value checked below.
        bill.invokeOperation("webofficeprint");
        JSONObject p = param(bill.getView().openedUrls.get(0));
        assertEquals(701L, p.getLongValue("modelId"));
        assertEquals("/wo/701.docx", p.getString("fileId"));
        assertEquals("yem_webofficepreview2", p.getString("showFormKey"));
        DynamicObject saved = Store.get("yem_cng_expcontract", 901L);
        assertEquals("张三", saved.getDynamicObjectCollection("yem_webofficedyfields").get(0).getString("yem_fieldinput_d"));
    }

    @Test
    public void oneToManyTemplatesAreChosenFirstAndTheCustomViewOpensAForm() {
        // View type 1 makes the editor open as a form (yem_webofficenew2) whose parameter carries
        // yemOfficeView, instead of a URL.
        Settings.appParam("yem_cn", "yem_officeviewtype", "1");
        FormHost bill = open("yem_cng_impcontract", 951L);
        // The template field is hidden on this import contract, whose templates are of display
        // type B.
        assertEquals(Boolean.FALSE, bill.visible("yem_weboffice"));
        bill.invokeOperation("webofficeconfig");
        FormHost chooser = bill.openShown(0, "yem.wm.cn.weboffice.weboffice2.form.WebOfficeSelectEdit").open();
        // Row 1 of the selector is expected to be template 712, and confirming it writes 712 into
        // the bill's template field.
        chooser.selectRow("yem_entryentity", 1);
        chooser.click("btnok");

        assertEquals(712L, ((DynamicObject) bill.value("yem_weboffice")).getLong("id"));
        assertEquals("yem_webofficenew2", bill.lastShownForm().getFormId());
        JSONObject p = JSON.parseObject((String) bill.lastShownForm().getCustomParam("yem_param"));
        assertTrue(p.getBooleanValue("yemOfficeView"));
        assertTrue(p.getBooleanValue("edit"));
    }

    @Test
    public void theTextDialogReturnsOnlyAText() {
        // The first OK with empty text produces the error message; after text is entered, the
        // second OK closes the dialog and returns only that text.
        FormHost text = new FormHost("yem_de_textedit").plugins("yem.wm.cn.weboffice.weboffice2.form.WebOfficeTextEdit").customParam("text", "").open();
        text.click("btnok");
        text.setValue("yem_text", "李四");
        text.click("btnok");
        assertEquals(List.of("error: 请填写内容。"), text.messages());
        assertEquals("李四", text.returnData());
    }

    @Test
    public void aBillWithoutAnActiveTemplateHidesTheControlsAndCannotPrint() {
        put("yem_cng_expcontract", "{\"id\": 902, \"billno\": \"HT-902\"}");
        // Putting id 701 again with status B leaves the export contract without a status-C
        // template, so the print control hides and print shows the display-type tip.
        put("yem_webofficemodel2", "{\"id\": 701, \"status\": \"B\", \"enable\": \"1\", \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cng_expcontract\"}}");
        FormHost bill = open("yem_cng_expcontract", 902L);
        bill.invokeOperation("webofficeprint");
        assertEquals(Boolean.FALSE, bill.visible("yem_webofficeprint"));
        assertEquals(List.of("tip: 此单据关联的模板显示形式不统一，请检查。"), bill.messages());
        // Print must open neither a URL nor a form here.
        assertTrue(bill.getView().openedUrls.isEmpty() && bill.shownForms().isEmpty());
    }
}
