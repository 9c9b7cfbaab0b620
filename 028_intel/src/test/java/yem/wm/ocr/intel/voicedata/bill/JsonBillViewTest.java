/*
 * Tests a form plugin that shows a record's stored JSON text in a code editor and a tree entry
 * grid, and a PDF-splitting operation. Each test seeds one yem_jsonbillview record with id 31 into
 * Store and opens it through FormHost with the plugin and both controls attached. It then checks
 * what the plugin wrote into the editor, the tree rows or the attachment rows. Store and
 * Operations are cleared before every test, so rows from one test never reach the next.
 */
package yem.wm.ocr.intel.voicedata.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.TreeEntryGrid;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** JSON 查看：格式化显示并生成树分录；非 JSON 文本为一行；PDF 附件按页转为图片附件。 */
public class JsonBillViewTest {

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
    }

    /**
     * The record is built from a minimal id and billno, and the text under test is set on
     * yem_json_tag before the form opens, so the plugin sees it on first load.
     */
    private static FormHost open(String json) {
        Store.put(Data.fromJson("yem_jsonbillview", JSON.parseObject("{\"id\": 31, \"billno\": \"JSON-31\"}")));
        DynamicObject data = Store.get("yem_jsonbillview", 31L);
        data.set("yem_json_tag", json);
        return new FormHost("yem_jsonbillview").plugins(JsonBillViewEdit.class.getName())
                .control("yem_sourceedit", CodeEdit.class).control("yem_treeentryentity", TreeEntryGrid.class).data(data).open();
    }

    @Test
    public void jsonIsPrettyPrintedAndLaidOutAsATree() {
        FormHost form = open("{\"申报\":{\"口岸\":\"宁波\"},\"明细\":[{\"数量\":100},{\"数量\":200}],\"备注\":null}");
        // Pretty printing uses one tab per nesting level, a newline after every opening brace or
        // bracket and after each member, and no space after colons. Keys keep their input order.
        assertEquals("{\n\t\"申报\":{\n\t\t\"口岸\":\"宁波\"\n\t},\n\t\"明细\":[\n\t\t{\n\t\t\t\"数量\":100\n\t\t},\n\t\t{\n\t\t\t\"数量\":200\n\t\t}\n\t],\n\t\"备注\":null\n}",
                ((CodeEdit) form.control("yem_sourceedit")).getText());
        DynamicObjectCollection tree = form.data().getDynamicObjectCollection("yem_treeentryentity");
        // 对象与数组各一行，其下挂子行；数组只展开第一个元素；null 记为类型 null
        assertEquals(5, tree.size());
        for (DynamicObject row : tree) {
            if ("口岸".equals(row.getString("yem_fieldkey")) || "数量".equals(row.getString("yem_fieldkey"))) {
                // A nonzero pid marks a row hung under a parent row. Top-level rows are not
                // checked here.
                assertTrue(row.getLong("pid") != 0);
            }
            if ("数量".equals(row.getString("yem_fieldkey"))) {
                assertEquals("100", row.getString("yem_fieldvalue_tag"));
            }
            if ("备注".equals(row.getString("yem_fieldkey"))) {
                assertEquals("null", row.getString("yem_valuetype"));
            }
        }

        // Changing the field after opening lays the tree out again. Text that does not parse as
        // JSON replaces the whole tree with one row keyed json that holds the raw text.
        form.setValue("yem_json_tag", "识别失败");
        tree = form.data().getDynamicObjectCollection("yem_treeentryentity");
        assertEquals(1, tree.size());
        assertEquals("json", tree.get(0).getString("yem_fieldkey"));
        assertEquals("识别失败", tree.get(0).getString("yem_fieldvalue_tag"));
    }

    @Test
    public void pdfAttachmentIsRenderedPageByPage() throws Exception {
        String pdf = "/tenant/account/202406/yem_jsonbillview/31/j5.pdf";
        // Builds a two-page PDF in memory with PDFBox, each page 100 by 50 points. It is uploaded
        // to the attachment file service at the path the attachment row below points to.
        try (org.apache.pdfbox.pdmodel.PDDocument d = new org.apache.pdfbox.pdmodel.PDDocument()) {
            d.addPage(new org.apache.pdfbox.pdmodel.PDPage(new org.apache.pdfbox.pdmodel.common.PDRectangle(100, 50)));
            d.addPage(new org.apache.pdfbox.pdmodel.PDPage(new org.apache.pdfbox.pdmodel.common.PDRectangle(100, 50)));
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            d.save(out);
            FileServiceFactory.getAttachmentFileService().upload(new FileItem("j5.pdf", pdf, new java.io.ByteArrayInputStream(out.toByteArray())));
        }
        // This row ties the PDF to bill 31 through FInterID and fbilltype, and to the source panel
        // yem_srcattachmentpanel. As the only bos_attachment row, it sits at index 0, so the page
        // rows follow at indexes 1 and 2.
        Store.put(Data.fromJson("bos_attachment", JSON.parseObject("{\"id\": 601, \"FInterID\": \"31\", \"fbilltype\": \"yem_jsonbillview\","
                + " \"fattachmentpanel\": \"yem_srcattachmentpanel\", \"ffileid\": \"" + pdf + "\"}")));
        FormHost form = open("{}");
        // pdfsplitpic adds one attachment row per page in yem_picattachmentpanel, named page_N.png
        // counting from 1, with FInterID as the long 31 and a positive size.
        form.invokeOperation("pdfsplitpic");

        List<DynamicObject> atts = Store.rows("bos_attachment");
        assertEquals(3, atts.size());
        assertEquals("page_1.png", atts.get(1).getString("FAttachmentName"));
        assertEquals("page_2.png", atts.get(2).getString("FAttachmentName"));
        assertEquals("yem_picattachmentpanel", atts.get(2).getString("fattachmentpanel"));
        assertEquals(31L, atts.get(2).get("FInterID"));
        assertTrue(atts.get(2).getInt("FATTACHMENTSIZE") > 0);
    }
}
