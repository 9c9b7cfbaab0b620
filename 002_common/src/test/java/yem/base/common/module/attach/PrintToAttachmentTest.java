/*
 * Runs the audit operation on a purchase-contract bill through the host stubs and checks the
 * result of a print-to-attachment setting: a PDF in an attachment panel and a ledger row on the
 * bill. setUp first clears the shared Store, Operations and Metadata stubs. It then declares two
 * attachment panels on the bill form, seeds the entity object, attachment type, print template and
 * bill the setting refers to, and binds audit to the plugin class under test. Each test writes its
 * setting rows through setting() after that reset, then either runs the operation or opens the
 * setting bill's own form plugin.
 */
package yem.base.common.module.attach;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Metadata;
import stubs.host.Operations;
import stubs.host.Store;

/** 操作后打印为PDF并挂到附件面板，附件台账加一行。 */
public class PrintToAttachmentTest {
    private static final String BILL = "yem_purcontract";
    /**
     * The host loads the audit plugin by this fully qualified name, so renaming or moving that
     * class must be mirrored here.
     */
    private static final String OP = "yem.base.common.module.attach.opplugin.op.SetfightattachOpPlugin";

    @Before
    public void setUp() {
        // The stubs hold static state shared by every test, so all three are cleared before
        // reseeding, or rows and registrations from an earlier test would leak in.
        Store.clear();
        Operations.clear();
        Metadata.clear();
        // These panel keys and captions are what the setting-bill test expects to see offered in
        // its panel combo.
        Metadata.formControls(BILL, new AttachmentPanelAp("attachmentpanel", "合同附件"),
                new AttachmentPanelAp("yem_invoicepanel", "发票附件"));
        put("bos_entityobject", "{\"id\": 1, \"number\": \"" + BILL + "\", \"name\": \"采购合同\", \"modeltype\": \"BillFormModel\"}");
        put("yem_bd_attachmenttype", "{\"id\": 31, \"number\": \"HT\", \"name\": \"合同正本\"}");
        put("bos_manageprinttpl", "{\"id\": 41, \"number\": \"tpl_contract\", \"name\": \"合同打印模板\"}");
        // The bill starts in status B and the first test expects C after audit, so the audit run
        // changes status as well as printing.
        put(BILL, "{\"id\": 1001, \"billno\": \"HT-0001\", \"billstatus\": \"B\", \"yem_amount\": 1200.0}");
        Operations.register(BILL, "audit", OP);
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Writes one print setting with fixed references: entity object 1 (this bill), panel
     * attachmentpanel, print template 41 and attachment type 31; only the id, enable flag and
     * operation key vary between calls.
     */
    private static void setting(long id, String enable, String operate) {
        put("yem_com_setfightattach", "{\"id\": " + id + ", \"enable\": \"" + enable + "\", \"yem_operate\": \"" + operate + "\","
                + "\"yem_invoices\": {\"_entity\": \"bos_entityobject\", \"id\": 1}, \"yem_accessorypanel\": \"attachmentpanel\","
                + "\"yem_printtemplates\": {\"_entity\": \"bos_manageprinttpl\", \"id\": 41},"
                + "\"yem_attachmenttype\": {\"_entity\": \"yem_bd_attachmenttype\", \"id\": 31}}");
    }

    @Test
    public void auditPrintsTheBillIntoTheConfiguredPanelAndLedger() {
        setting(51, "1", "audit");
        OperationResult r = OperationServiceHelper.executeOperate("audit", BILL, new Object[] {1001L}, null);
        assertTrue(r.isSuccess());

        // The expected file name is the attachment type's name, then today's date as yyyy-MM-dd,
        // then .pdf, so it is computed at run time.
        String day = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        List<Map<String, Object>> files = AttachmentServiceHelper.getAttachments(BILL, 1001L, "attachmentpanel");
        assertEquals(1, files.size());
        assertEquals("合同正本" + day + ".pdf", files.get(0).get("name"));
        assertTrue(((Number) files.get(0).get("size")).intValue() > 0);

        DynamicObject bill = Store.get(BILL, 1001L);
        assertEquals("C", bill.getString("billstatus"));
        DynamicObjectCollection ledger = bill.getDynamicObjectCollection("yem_attachmentinfo_e");
        assertEquals(1, ledger.size());
        DynamicObject row = ledger.get(0);
        assertEquals("合同正本" + day + ".pdf", row.getString("yem_attachmentname"));
        assertEquals("attachmentpanel", row.getString("yem_panel"));
        assertEquals("HT", row.getDynamicObject("yem_attachmenttype").getString("number"));
        // The ledger row's attached id must equal the uid of the stored file, which links the
        // ledger entry to the panel attachment.
        assertEquals(files.get(0).get("uid"), row.getString("yem_attachedid"));
        assertTrue(row.getString("yem_atturl").startsWith("http"));
    }

    @Test
    public void otherOperationsAndDisabledSettingsPrintNothing() {
        // Setting 51 matches audit but is disabled, and setting 52 is enabled but keyed to submit,
        // so neither may fire when audit runs.
        setting(51, "0", "audit");
        setting(52, "1", "submit");
        OperationServiceHelper.executeOperate("audit", BILL, new Object[] {1001L}, null);
        assertTrue(AttachmentServiceHelper.getAttachments(BILL, 1001L, null).isEmpty());
        assertTrue(Store.get(BILL, 1001L).getDynamicObjectCollection("yem_attachmentinfo_e").isEmpty());
    }

    @Test
    public void settingBillListsThePanelsOfTheChosenObject() {
        // The form starts with yem_invoicepanel chosen, so the test can check that rebuilding the
        // combo keeps a value that is still offered.
        FormHost h = new FormHost("yem_com_setfightattach").bill()
                .plugins("yem.base.common.module.attach.form.SetfightattachBillPlugin")
                .control("yem_accessorypanel", ComboEdit.class)
                .data("{\"yem_accessorypanel\": \"yem_invoicepanel\"}").open();
        // Choosing the entity object drives the plugin to fill the combo from the panels declared
        // on that bill's form in setUp.
        h.setValue("yem_invoices", Store.get("bos_entityobject", 1L));
        ComboEdit combo = h.control("yem_accessorypanel");
        List<String> values = new ArrayList<>();
        for (ComboItem i : combo.getComboItems()) {
            values.add(i.getValue() + "=" + i.getCaption());
        }
        // Sorted so the order in which the plugin adds items does not matter; the "=" entry is an
        // item with empty value and caption, which sorts first.
        values.sort(null);
        assertEquals(Arrays.asList("=", "attachmentpanel=合同附件", "yem_invoicepanel=发票附件"), values);
        assertEquals("yem_invoicepanel", h.value("yem_accessorypanel"));
        // Clearing the chosen object empties the combo entirely, including the blank item.
        h.setValue("yem_invoices", null);
        assertTrue(combo.getComboItems().isEmpty());
    }
}
