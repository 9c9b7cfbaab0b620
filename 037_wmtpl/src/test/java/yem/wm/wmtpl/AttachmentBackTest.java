/*
 * Tests the attachment back-fill dialog. Setup stores a user, attachment type 2 and bill 901. The
 * bill form shows a blank form, and the dialog is hosted on it with AttachmentBackFormPlugin. Each
 * upload is sent to the plugin as an event and then to the panel. The test gives one upload a
 * different name on the panel and assigns a type to the other through an entry row. Pressing OK
 * must close the dialog, report success on the bill, and store one entry row and one attachment
 * per file.
 */
package yem.wm.wmtpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.wmtpl.billtpl.dynamic.AttachmentBackFormPlugin;

/** 附件回填：窗口中上传的附件（以面板上的名称）存到单据下，按文件指定附件类型登记到附件分录，保存并刷新单据。 */
public class AttachmentBackTest {
    private static final String BILL = "yem_cnb_expcontract";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        Store.put(Data.fromJson("bos_user", JSON.parseObject("{\"id\": 1, \"name\": \"管理员\"}")));
        Store.put(Data.fromJson("yem_bd_attachmenttype", JSON.parseObject("{\"id\": 2, \"number\": \"FJLX-002\", \"name\": \"报关单\"}")));
        Store.put(Data.fromJson(BILL, JSON.parseObject("{\"id\": 901, \"billno\": \"CK-901\", \"billstatus\": \"A\"}")));
    }

    /** The attachment map the panel sends when the user uploads a file (the file is in the temp file cache). */
    private static Map<String, Object> upload(FormHost dialog, String uid, String name) {
        Map<String, Object> a = new HashMap<>();
        a.put("uid", uid);
        a.put("name", name);
        // The file content is the name's UTF-8 bytes, kept in the temp file cache; the map carries
        // its URL.
        a.put("url", CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, name.getBytes(StandardCharsets.UTF_8), 60));
        a.put("createdate", System.currentTimeMillis());
        AttachmentPanel panel = dialog.control("yem_attachmentpanelap");
        // The plugin receives the original map through the event, while the panel gets a copy. The
        // copy is returned, so renaming it changes only the name shown on the panel.
        dialog.plugin(AttachmentBackFormPlugin.class).upload(new UploadEvent(panel, new Object[] {a}, new Object[] {name}, "yem_attachmentpanelap"));
        List<Map<String, Object>> shown = new ArrayList<>();
        shown.add(new HashMap<>(a));
        panel.upload(shown);
        return shown.get(0);
    }

    @Test
    public void uploadedFilesAreStoredUnderTheBillWithTheirTypeAndPanelName() {
        FormHost bill = new FormHost(BILL).bill().data(Store.get(BILL, 901L)).open();
        // A blank form is shown so that openShown(0) has a shown form to host the dialog on.
        bill.getView().showForm(new kd.bos.form.FormShowParameter());
        FormHost d = bill.openShown(0, "yem.wm.wmtpl.billtpl.dynamic.AttachmentBackFormPlugin")
                .control("yem_attachmentpanelap", AttachmentPanel.class)
                .fields("yem_attachmentinfo_e", "yem_attachedid", "yem_attachmenttype").open();
        // Renaming the panel entry is what makes the stored row carry "出口合同-已签.pdf" instead of the
        // uploaded file name.
        upload(d, "att1", "合同.pdf").put("name", "出口合同-已签.pdf");
        upload(d, "att2", "报关单.pdf");
        // Only att2 gets a row with type 2 (报关单); att1 gets no type.
        int r = d.addRow("yem_attachmentinfo_e");
        d.setValue("yem_attachedid", "att2", r);
        d.setValue("yem_attachmenttype", Store.get("yem_bd_attachmenttype", 2L), r);
        d.click("btnok");

        assertTrue(d.isClosed());
        assertTrue(bill.messages().contains("success: 附件回填完成"));
        DynamicObjectCollection rows = Store.get(BILL, 901L).getDynamicObjectCollection("yem_attachmentinfo_e");
        // One row per uploaded file, so 2. The att2 row carries its type, and the other carries
        // the panel name.
        assertEquals(2, rows.size());
        for (DynamicObject row : rows) {
            if ("att2".equals(row.getString("yem_attachedid"))) {
                assertEquals("报关单", row.getDynamicObject("yem_attachmenttype").getString("name"));
            } else {
                assertEquals("出口合同-已签.pdf", row.getString("yem_attachmentname"));
            }
        }
        // Two attachment records, one per upload.
        assertEquals(2, Store.rows("bos_attachment").size());
    }
}
