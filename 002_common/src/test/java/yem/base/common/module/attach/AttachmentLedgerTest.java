/*
 * Exercises the attachment ledger plugin. setUp declares two attachment panels on yem_purcontract,
 * seeds the entity meta, a user and bill 1001, and sets the current user to 1. open builds a bill
 * host whose model already holds the bill, because the plugin reads the entity name while
 * registering listeners. Uploading files to the panels and then saving copies every file into
 * yem_attachmentinfo_e and resaves the bill to the Store. Removing a file compares its creator
 * with the current user.
 */
package yem.base.common.module.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Metadata;
import stubs.host.Operations;
import stubs.host.Store;

/** 附件台账：附件面板的文件同步到分录 yem_attachmentinfo_e，删除他人附件被拦截。 */
public class AttachmentLedgerTest {
    private static final String BILL = "yem_purcontract";
    /**
     * Entry fields declared for the host, so that ledger rows can carry every value the plugin
     * writes.
     */
    private static final String[] LEDGER = {"yem_attachmentname", "yem_atturl", "yem_panel", "yem_billno",
            "yem_docid", "yem_docname", "yem_billid", "yem_attachedid", "yem_uploaddate", "yem_attacheduser"};

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Metadata.clear();
        Metadata.formControls(BILL, new AttachmentPanelAp("attachmentpanel", "合同附件"),
                new AttachmentPanelAp("yem_invoicepanel", "发票附件"));
        put("bos_entityobject", "{\"id\": 1, \"number\": \"" + BILL + "\", \"modeltype\": \"BillFormModel\"}");
        put("bos_user", "{\"id\": 1, \"number\": \"zhangsan\", \"name\": \"张三\"}");
        put(BILL, "{\"id\": 1001, \"billno\": \"HT-0001\", \"billstatus\": \"A\"}");
        // User 1 is the seeded user, whose name is the creator that counts as the current user's
        // own.
        RequestContext.get().setCurrUserId(1L);
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /** 面板上的一个附件，宿主给出的形式（创建人为多语言名称）。 */
    private static Map<String, Object> file(String uid, String name, String creator, long createdate) {
        Map<String, Object> m = new HashMap<>();
        m.put("uid", uid);
        m.put("name", name);
        // The url is built from the file name, and the creator is a locale-to-name map.
        m.put("url", "/tenant/" + name);
        m.put("createdate", createdate);
        m.put("creator", Collections.singletonMap("zh_CN", creator));
        return m;
    }

    private static FormHost open(DynamicObject bill) {
        // 宿主在注册监听时模型已带数据包（插件在 registerListener 里读实体名）
        FormHost h = new FormHost(BILL).bill()
                .plugins("yem.base.common.module.attach.form.AccessoryToolsBillPlugin")
                .model(new AbstractFormDataModel(BILL, bill))
                .control("attachmentpanel", AttachmentPanel.class).control("yem_invoicepanel", AttachmentPanel.class)
                .fields("yem_attachmentinfo_e", LEDGER).data(bill);
        return h.open();
    }

    @Test
    public void saveMirrorsEveryPanelIntoTheLedgerAndResavesTheBill() {
        FormHost h = open(Store.get(BILL, 1001L));
        AttachmentPanel contract = h.control("attachmentpanel");
        contract.upload(new ArrayList<>(Arrays.asList(file("u1", "合同.pdf", "张三", 1717380000000L))));
        AttachmentPanel invoice = h.control("yem_invoicepanel");
        invoice.upload(new ArrayList<>(Arrays.asList(file("u2", "发票.pdf", "张三", 1717466400000L))));
        h.invokeOperation("save");

        // The ledger is read back from the Store, which shows the bill was resaved and not only
        // changed in the model.
        DynamicObjectCollection ledger = Store.get(BILL, 1001L).getDynamicObjectCollection("yem_attachmentinfo_e");
        assertEquals(2, ledger.size());
        // Rows are looked up by attached id, so the check does not depend on row order.
        Map<String, DynamicObject> byUid = new HashMap<>();
        for (DynamicObject row : ledger) {
            byUid.put(row.getString("yem_attachedid"), row);
        }
        DynamicObject u1 = byUid.get("u1");
        assertEquals("合同.pdf", u1.getString("yem_attachmentname"));
        assertEquals("attachmentpanel", u1.getString("yem_panel"));
        assertEquals("HT-0001", u1.getString("yem_billno"));
        // docid is the entity number, billid the bill's id, the user is the current user's id, and
        // the upload date equals the createdate millis.
        assertEquals(BILL, u1.getString("yem_docid"));
        assertEquals(1001L, u1.getLong("yem_billid"));
        assertEquals(1L, u1.getLong("yem_attacheduser"));
        assertEquals(1717380000000L, u1.getDate("yem_uploaddate").getTime());
        assertEquals("yem_invoicepanel", byUid.get("u2").getString("yem_panel"));
    }

    @Test
    public void removingAnotherUsersFileIsRefusedOwnFileLeavesTheLedger() {
        FormHost h = open(Store.get(BILL, 1001L));
        AttachmentPanel contract = h.control("attachmentpanel");
        contract.upload(new ArrayList<>(Arrays.asList(file("u1", "合同.pdf", "李四", 1717380000000L),
                file("u2", "补充协议.pdf", "张三", 1717380000000L))));
        h.invokeOperation("save");
        assertEquals(2, h.data().getDynamicObjectCollection("yem_attachmentinfo_e").size());

        // File 0 was created under another name, so the removal is refused with a message; file 1
        // is the current user's, and null means it was allowed.
        assertEquals("不能删除别人上传的附件!!!", contract.removeFile(0));
        assertNull(contract.removeFile(1));
        List<String> left = new ArrayList<>();
        for (DynamicObject row : Store.get(BILL, 1001L).getDynamicObjectCollection("yem_attachmentinfo_e")) {
            left.add(row.getString("yem_attachedid"));
        }
        // Only the refused file's row is left in the stored bill, so an allowed removal also
        // deletes its ledger row.
        assertEquals(Arrays.asList("u1"), left);
    }
}
