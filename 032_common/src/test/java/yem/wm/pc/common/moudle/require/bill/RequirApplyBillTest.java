/*
 * Tests editing of the demand application bill, with PcRequestBillPlugin and
 * PcRequireApplyBillPlugin both attached. setUp stores users, attachments, factories, a contract
 * company, two purchase-org relations with different statuses, and bill 1001 in status A with two
 * material lines. open loads a stored bill with every F7 control it needs. The tests cover
 * spreading report users, attachment count and names, the line count written on save, the factory
 * F7 filter, transmitting a line to other users, and the conditions for starting a change.
 */
package yem.wm.pc.common.moudle.require.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.mul;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.field.BasedataEdit;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 需求申请单编辑：提报人、附件、行数、F7 过滤、转交、变更。 */
public class RequirApplyBillTest {
    private static final String BILL = "yem_pc_requirapplybill";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bos_user", "{\"id\": 1, \"name\": \"张三\"}");
        put("bos_user", "{\"id\": 11, \"name\": \"李四\"}");
        put("bos_user", "{\"id\": 12, \"name\": \"王五\"}");
        put("bd_attachment", "{\"id\": 801, \"name\": \"图纸.pdf\"}");
        put("bd_attachment", "{\"id\": 802, \"name\": \"参数表.xlsx\"}");
        put("yem_pbd_factory", "{\"id\": 600, \"name\": \"一号工厂\"}");
        put("yem_pbd_factory", "{\"id\": 601, \"name\": \"二号工厂\"}");
        put("yem_pbd_companycode", "{\"id\": 500, \"name\": \"签约主体A\"}");
        // Relation 650 is audited (status C) and links contract 500 to factory 600; relation 651
        // is in status A and links it to factory 601.
        put("yem_pbd_purorgrelacode", "{\"id\": 650, \"yem_companycode\": " + ref("yem_pbd_companycode", 500)
                + ", \"yem_sapfactorycode\": " + ref("yem_pbd_factory", 600) + ", \"status\": \"C\", \"enable\": \"1\"}");
        put("yem_pbd_purorgrelacode", "{\"id\": 651, \"yem_companycode\": " + ref("yem_pbd_companycode", 500)
                + ", \"yem_sapfactorycode\": " + ref("yem_pbd_factory", 601) + ", \"status\": \"A\", \"enable\": \"1\"}");
        put(BILL, "{\"id\": 1001, \"billno\": \"XQ-1\", \"billstatus\": \"A\", \"creator\": " + ref("bos_user", 1)
                + ", \"yem_bizorg\": {\"_entity\": \"bos_adminorg\", \"id\": 100}, \"yem_subjectcontract\": " + ref("yem_pbd_companycode", 500)
                + ", \"yem_bizusers\": [{\"pkid\": 1, \"fbasedataid\": " + ref("bos_user", 11) + "}], \"yem_pc_xqsq_wlmx\": ["
                + "{\"id\": 2001, \"yem_purchasecode\": \"XQ-1-1\", \"yem_reportuser\": " + ref("bos_user", 11) + ", \"yem_factory\": " + ref("yem_pbd_factory", 600) + "},"
                + "{\"id\": 2002, \"yem_purchasecode\": \"XQ-1-2\", \"yem_reportuser\": " + ref("bos_user", 11) + "}]}");
    }

    private static FormHost open(long id) {
        // Both plugins run in this order; the split container is registered so the test can read
        // its collapsed state later.
        FormHost h = new FormHost(BILL).bill().plugins(PcRequestBillPlugin.class.getName(), PcRequireApplyBillPlugin.class.getName())
                .control("yem_splitcontainerap", SplitContainer.class);
        // Each key is registered as a BasedataEdit so its F7 events reach the plugins.
        for (String k : new String[]{"yem_planarea", "yem_planareadetails", "yem_reportor", "yem_reporting", "yem_pickupfactory",
                "yem_sapwbs", "yem_costcenter", "org", "yem_factory", "yem_bizorg"}) {
            h.control(k, BasedataEdit.class);
        }
        return h.data(Store.get(BILL, id)).open();
    }

    private static long userId(FormHost h, int row) {
        // The cast and getLong assume the line has a report user; an empty one throws.
        return ((DynamicObject) h.value("yem_reportuser", row)).getLong("id");
    }

    @Test
    public void editingSpreadsReportUsersCountsAttachmentsAndStoresTheRowCountOnSave() {
        FormHost h = open(1001);
        // Setting bizusers to user 12 alone rewrites every line's report user, and the added row
        // gets it too; addRow returns the new index 2.
        h.setValue("yem_bizusers", mul("yem_bizusers", "bos_user", 12));
        assertEquals(12, userId(h, 0));
        assertEquals(12, userId(h, 1));
        assertEquals(12, userId(h, h.addRow("yem_pc_xqsq_wlmx")));
        h.setValue("yem_attachment", mul("yem_attachment", "bd_attachment", 801, 802), 1);
        assertEquals(2, h.value("yem_attachcount", 1));
        assertEquals("图纸.pdf;参数表.xlsx", h.value("yem_attachname", 1));

        h.setValue("yem_reportuser", Store.get("bos_user", 11), 2);
        List<Long> bizusers = h.data().getDynamicObjectCollection("yem_bizusers").stream()
                .map(r -> r.getDynamicObject("fbasedataid").getLong("id")).sorted().collect(Collectors.toList());
        assertEquals(List.of(11L, 12L), bizusers);

        assertTrue(h.invokeOperation("save").isSuccess());
        // After save the stored bill holds 3 in yem_numiters, the number of material lines at that
        // point.
        assertEquals(3, Store.get(BILL, 1001L).getInt("yem_numiters"));
        // After save the split container reports its right side as collapsed.
        assertEquals(Boolean.TRUE, ((SplitContainer) h.control("yem_splitcontainerap")).getCollapsed().get("right"));
    }

    @Test
    public void factoryF7OffersOnlyAuditedFactoriesOfTheContractAndIsRefusedWithoutOne() {
        FormHost h = open(1001);
        List<DynamicObject> rows = ((BasedataEdit) h.control("yem_factory")).f7Rows(0);
        // For contract 500 only factory 600 is offered: relation 650 is status C, and 651, still
        // in status A, is left out.
        assertEquals(List.of(600L), rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        h.setValue("yem_subjectcontract", null);
        // With no contract the F7 is cancelled and a tip tells the user to pick the company code
        // first.
        assertTrue(((BasedataEdit) h.control("yem_factory")).f7(0).isCancel());
        assertEquals("tip: 请先选择公司代码，再进行工厂信息维护！", h.messages().get(0));
    }

    @Test
    public void transmitSavesOneUnreadRecordPerChosenUser() {
        FormHost h = open(1001);
        ((EntryGrid) h.control("yem_pc_xqsq_wlmx")).selectRows(1);
        // Line index 1 (XQ-1-2) is selected before the transmit button is clicked.
        h.itemClick("tbmain", "yem_transmit");
        // Simulates the transmit dialog closing with users 11 and 12 and a note.
        h.closedCallBack("yem_pc_transmit", Map.of("yem_tramituser", mul("yem_tramituser", "bos_user", 11, 12), "yem_tramitdesc", "请确认"));
        List<DynamicObject> rows = Store.rows("yem_pc_tramitdetais");
        // One record is saved per chosen user, each for the selected line and marked B in
        // yem_isread.
        assertEquals(2, rows.size());
        for (DynamicObject r : rows) {
            assertEquals("XQ-1-2", r.getString("yem_pruniqecode"));
            assertEquals("B", r.getString("yem_isread"));
            // Each record holds user 1 in yem_tramituser, not the chosen user.
            assertEquals(1L, r.getDynamicObject("yem_tramituser").getLong("id"));
        }
    }

    @Test
    public void changeNeedsAnAuditedBillWithoutAnOpenChangeBill() {
        FormHost h = open(1001);
        h.itemClick("tbmain", "yem_change");
        // Bill 1001 is in status A, so the change is refused with a tip.
        assertEquals("tip: 只能变更已审核单据!", h.messages().get(0));

        // Bill 1002 is audited (status C); change bill 3001 in status B points to it through the
        // string id in yem_srcbillid.
        put(BILL, "{\"id\": 1002, \"billno\": \"XQ-2\", \"billstatus\": \"C\", \"yem_pc_xqsq_wlmx\": [{\"id\": 2011}]}");
        put("yem_pc_changebill", "{\"id\": 3001, \"billstatus\": \"B\", \"yem_srcbillid\": \"1002\"}");
        FormHost audited = open(1002);
        audited.itemClick("tbmain", "yem_change");
        assertEquals("tip: 已经存在变更单，无法进行变更操作！", audited.messages().get(0));
        // With an open change bill, only the tip appears and no change form is shown.
        assertTrue(audited.shownForms().isEmpty());
    }
}
