/*
 * Covers the first-generation document entry. The bill's print operation shows a template chooser
 * listing the templates for that bill type. Confirming a row opens the document page by URL, and
 * closing the chooser refreshes the bill. setUp rebuilds the shared Store before every test, with
 * three templates, their attachments and one saved bill. A second test opens the chooser for a
 * bill id of 0 and expects a prompt to save first and an empty list.
 */
package yem.wm.cn.weboffice.weboffice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Label;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** WebOffice(v1)生成文档入口：单据打开模板选择，列出已审核、有模板文件的模板，确定后按URL打开文档页面。 */
public class WebOfficeV1Test {

    @Before
    public void setUp() {
        // Both the metadata cache and the Store are static, so they are cleared first to keep one
        // test's data out of the next.
        EntityMetadataCache.clear();
        Store.clear();
        // Of these three templates only 1701 has status C and is not an invoice page, so it is the
        // single row the chooser is expected to list.
        put("yem_webofficemodel", "{\"id\": 1701, \"status\": \"C\", \"yem_bill\": \"yem_cng_expcontract\", \"yem_isinvoicepg\": false}");
        put("yem_webofficemodel", "{\"id\": 1702, \"status\": \"A\", \"yem_bill\": \"yem_cng_expcontract\", \"yem_isinvoicepg\": false}");
        put("yem_webofficemodel", "{\"id\": 1704, \"status\": \"C\", \"yem_bill\": \"yem_cng_expcontract\", \"yem_isinvoicepg\": true}");
        // Attachments point to their template through finterid, which holds the template id as a
        // string.
        put("bos_attachment", "{\"id\": 9801, \"finterid\": \"1701\", \"fattachmentname\": \"出口合同.docx\", \"ffileid\": \"/wm/1701.docx\"}");
        put("bos_attachment", "{\"id\": 9802, \"finterid\": \"1702\", \"fattachmentname\": \"草稿.docx\", \"ffileid\": \"/wm/1702.docx\"}");
        put("bos_attachment", "{\"id\": 9804, \"finterid\": \"1704\", \"fattachmentname\": \"发票.docx\", \"ffileid\": \"/wm/1704.docx\"}");
        put("yem_cng_expcontract", "{\"id\": 901, \"billno\": \"HT-901\"}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    @Test
    public void printOffersTheAuditedTemplatesAndOpensTheChosenOneByUrl() {
        FormHost bill = new FormHost("yem_cng_expcontract").bill().plugins("yem.wm.cn.weboffice.weboffice.form.WebOfficeBillEdit")
                .data(Store.get("yem_cng_expcontract", 901L)).open();
        bill.invokeOperation("webofficeprint");
        // The chooser is the first form the bill showed; its label control is registered so that
        // the click further down has a target.
        FormHost chooser = bill.openShown(0, "yem.wm.cn.weboffice.weboffice.dynamic.WebOfficeModelChoiceEdit").control("yem_labelap1", Label.class).open();
        assertEquals(1, chooser.getModel().getEntryRowCount("yem_entryentity"));

        chooser.selectRow("yem_entryentity", 0);
        chooser.click("btnok");
        String url = chooser.getView().openedUrls.get(0);
        // A URL is accepted only if it names the new-document form, the chosen template (1701) and
        // the bill (901), carries isEdit=false and ends with the kdweb marker.
        assertTrue(url, url.contains("formId=yem_webofficenew") && url.contains("yem_modelid=1701") && url.contains("yem_billId=901")
                && url.contains("isEdit=false") && url.endsWith("&kdweb"));

        // No plugin is configured for the label, so clicking it only yields the message checked
        // below.
        chooser.click("yem_labelap1");
        assertEquals(List.of("message: 未维护webOffice插件，请联系管理员！"), chooser.messages());
        chooser.close();
        // The second entry of the bill view's operation log must be a successful refresh, caused
        // by closing the chooser.
        assertEquals(List.of("refresh: success"), bill.getView().operations.subList(1, 2));
    }

    @Test
    public void anUnsavedBillGetsNoTemplates() {
        // A bill id of 0 makes the chooser show the save prompt and fill no entry rows.
        FormHost chooser = new FormHost("yem_webofficemodelchoice").plugins("yem.wm.cn.weboffice.weboffice.dynamic.WebOfficeModelChoiceEdit")
                .control("yem_labelap1", Label.class).customParam("yem_bill", "yem_cng_expcontract").customParam("yem_billId", 0L).open();
        assertEquals(List.of("message: 请先保存单据！"), chooser.messages());
        assertEquals(0, chooser.getModel().getEntryRowCount("yem_entryentity"));
    }
}
