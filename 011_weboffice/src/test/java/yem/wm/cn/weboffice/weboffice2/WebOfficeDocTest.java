/*
 * Covers the YemOffice editor form. On open it signs in to a stub office server with the app id
 * and secret from the app parameters, then sends the editor a bookmark URL carrying a token. On
 * DocumentLoaded it sends the bookmark values read from the bill. savedata writes the write-back
 * rows into the bill. saveattach followed by SaveFile turns the returned docx into a PDF
 * attachment. setUp starts three local stub servers, and two of them are reached through system
 * properties; tearDown stops all three and clears the properties so they do not outlive the test.
 */
package yem.wm.cn.weboffice.weboffice2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.WebOffice;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.host.Store;
import stubs.service.BillDataApiServer;
import stubs.service.OfficePdfServer;
import stubs.service.YemOfficeServer;

/** WebOffice(v2)文档编辑(YemOffice)：登录取令牌打开编辑器、按书签填单据值、反写单据、保存为PDF附件。 */
public class WebOfficeDocTest {

    /**
     * Bookmark JSON template whose four %s are number, fullNumber, writeBack and dynamic. For
     * example, the buyer row gets fullNumber yem_customer.name, which is read through the customer
     * reference to customer 301's name.
     */
    private static final String TEXT = "{\"className\":\"TextWO\",\"number\":\"%s\",\"fullNumber\":\"%s\",\"writeBack\":%s,\"dynamic\":%s}";

    private YemOfficeServer office;
    private BillDataApiServer files;
    private OfficePdfServer pdf;

    @Before
    public void setUp() throws Exception {
        EntityMetadataCache.clear();
        Store.clear();
        Settings.clear();
        // The stub accepts only this tenant and user; the app parameters below carry the same id
        // and secret, and the last test changes the secret to make sign-in fail.
        office = new YemOfficeServer(JSON.parseObject("{\"tenantId\": \"1\", \"users\": [{\"username\": \"yemoffice\", \"password\": \"s3cret\"}]}"));
        files = new BillDataApiServer(new JSONObject());
        pdf = new OfficePdfServer(new JSONObject());
        Settings.appParam("yem_cn", "yem_officeviewtype", "1");
        // start() returns the stub's base address, which becomes the office address parameter.
        Settings.appParam("yem_cn", "yem_officeaddr", office.start());
        Settings.appParam("yem_cn", "yem_officeappid", "yemoffice");
        Settings.appParam("yem_cn", "yem_officeappsecret", "s3cret");
        System.setProperty("stubs.url", files.start());
        System.setProperty("yunpan.previewUrl", pdf.start());
        put("bd_customer", "{\"id\": 301, \"name\": \"Pacific Trading Ltd.\"}");
        put("yem_webofficemodel2", "{\"id\": 701, \"yem_locktype\": \"A\"}");
        // Three bookmark rows: contract_no shows billno, buyer shows the customer name, and remark
        // is the only row with writeBack true.
        put("yem_webofficemarks2", "{\"id\": 801, \"yem_webofficemodel2\": {\"_entity\": \"yem_webofficemodel2\", \"id\": 701}, \"yem_entryentity\": ["
                + row("contract_no", String.format(TEXT, "billno", "billno", false, false)) + ","
                + row("buyer", String.format(TEXT, "yem_customer", "yem_customer.name", false, false)) + ","
                + row("remark", String.format(TEXT, "yem_remark", "yem_remark", true, false)) + "]}");
        // yem_remark starts empty, so after savedata the only value it can hold is the one the
        // editor wrote back.
        put("yem_cng_expcontract", "{\"id\": 901, \"billno\": \"HT-901\", \"yem_remark\": \"\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 301}}");
    }

    @After
    public void tearDown() {
        office.stop();
        files.stop();
        pdf.stop();
        System.clearProperty("stubs.url");
        System.clearProperty("yunpan.previewUrl");
    }

    private static String row(String bookmark, String json) {
        // JSON.toJSONString turns the bookmark JSON into a quoted, escaped string, so
        // yem_markjson_tag holds it as text rather than as a nested object.
        return "{\"yem_bookmark\": \"" + bookmark + "\", \"yem_markjson_tag\": " + JSON.toJSONString(json) + "}";
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * An empty fileId makes the form report the missing template and send nothing to the editor,
     * as the second test checks.
     */
    private static FormHost open(String fileId) {
        JSONObject param = new JSONObject();
        param.put("billId", 901L);
        param.put("billKey", "yem_cng_expcontract");
        param.put("modelId", 701L);
        param.put("fileId", fileId);
        param.put("fileName", "出口合同模板.docx");
        param.put("saveAttachPanelKey", "attachmentpanel");
        param.put("yemOfficeView", true);
        // the editor form's entries (rows of its metadata, replaced when the form loads)
        String data = "{\"yem_entryentity\": [{\"id\": 1, \"yem_bookmark\": \"\", \"yem_markjson\": \"\", \"yem_markjson_tag\": \"\"}],"
                + " \"yem_webofficepreview\": [{\"id\": 2, \"pid\": 0, \"yem_bookmark_p\": \"\", \"yem_writeback_p\": false, \"yem_markjson_p\": \"\","
                + " \"yem_markjson_p_tag\": \"\", \"yem_fieldinput_p\": \"\"}]}";
        // Every control the plugin touches is registered with its type; yem_yemofficeap is the
        // custom control through which messages go to the editor and events come back.
        return new FormHost("yem_webofficepreview2").plugins("yem.wm.cn.weboffice.weboffice2.form.WebOfficeDocEdit")
                .control("yem_webofficeap", WebOffice.class).control("yem_yemofficeap", CustomControl.class).control("yem_entryentity", EntryGrid.class)
                .control("yem_entryentity1", TreeEntryGrid.class).control("yem_webofficedyfields", TreeEntryGrid.class)
                .control("yem_webofficepreview", TreeEntryGrid.class).control("yem_tabap1", Tab.class)
                .customParam("yem_param", param.toJSONString()).data(data).open();
    }

    private static List<Object> sent(FormHost editor) {
        // Returns the messages the plugin pushed to the editor control, in the order sent.
        return editor.<CustomControl>control("yem_yemofficeap").getSent();
    }

    /**
     * Builds a minimal docx zip holding only word/document.xml with one paragraph of the given
     * text, Base64-encoded as a SaveFile payload; the PDF stub reports it as one line.
     */
    private static String docx(String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("word/document.xml"));
            z.write(("<w:document><w:body><w:p><w:r><w:t>" + text + "</w:t></w:r></w:p></w:body></w:document>").getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(b.toByteArray());
    }

    @Test
    public void theEditorSignsInFillsTheBookmarksWritesBackAndSavesAPdf() throws Exception {
        FormHost editor = open("/wo/701.docx");
        // The first message sent is the editor URL, which must already carry the token from
        // sign-in.
        String url = JSON.toJSONString(sent(editor).get(0));
        assertTrue(url, url.contains("/infra/file/bookmark?token="));

        editor.customEvent("yem_yemofficeap", "getMessage", "{\"ActionId\":\"DocumentLoaded\"}");
        // The reply to DocumentLoaded is the second message; its content.Payload.text maps each
        // bookmark name to the value read from the bill.
        JSONObject text = JSON.parseObject(JSON.toJSONString(sent(editor).get(1))).getJSONObject("content").getJSONObject("Payload").getJSONObject("text");
        assertEquals("HT-901", text.getString("contract_no"));
        assertEquals("Pacific Trading Ltd.", text.getString("buyer"));
        // Preview row 1 is the buyer bookmark, so it holds the customer name that was filled in.
        assertEquals("Pacific Trading Ltd.", editor.value("yem_fieldinput_p", 1));

        // Row 2 is remark, the write-back row; savedata copies its input into the bill's
        // yem_remark.
        editor.setValue("yem_fieldinput_p", "分批装运", 2);
        editor.invokeOperation("savedata");
        assertEquals("分批装运", Store.get("yem_cng_expcontract", 901L).getString("yem_remark"));

        editor.invokeOperation("saveattach");
        // The attachment name is billno, an underscore and the template file name with a .pdf
        // extension, and FInterID is bill 901.
        editor.customEvent("yem_yemofficeap", "getMessage", "{\"ActionId\":\"SaveFile\",\"Payload\":{\"buffer\":\"" + docx("出口合同 HT-901") + "\"}}");
        DynamicObject att = Store.rows("bos_attachment").get(0);
        assertEquals("HT-901_出口合同模板.pdf", att.getString("FAttachmentName"));
        assertEquals(901L, att.getLong("FInterID"));
        assertTrue(pdf.converted().get(0).endsWith(": 1 lines"));
    }

    @Test
    public void aSaveTheUserDidNotStartIsIgnoredAndAMissingTemplateOpensNothing() throws Exception {
        FormHost editor = open("/wo/701.docx");
        // A SaveFile event with no saveattach before it is ignored and stores no attachment.
        editor.customEvent("yem_yemofficeap", "getMessage", "{\"ActionId\":\"SaveFile\",\"Payload\":{\"buffer\":\"" + docx("x") + "\"}}");
        assertTrue(Store.rows("bos_attachment").isEmpty());

        FormHost noFile = open("");
        assertEquals(List.of("message: 未维护webOffice模板，请联系管理员！"), noFile.messages());
        assertTrue(sent(noFile).isEmpty());
    }

    @Test(expected = KDBizException.class)
    public void aWrongAppSecretGetsNoToken() {
        // With a secret the stub does not accept, no token is issued and opening the form throws
        // KDBizException.
        Settings.appParam("yem_cn", "yem_officeappsecret", "wrong");
        open("/wo/701.docx");
    }
}
