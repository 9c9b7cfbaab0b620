/*
 * Tests the requirement change bill from three sides. Its form plug-in builds original lines from
 * a requirement and inserts change, close and new lines. Its audit op plug-in writes quantities
 * and lines back to the requirement and its task-pool rows, and the requirement entry list plug-in
 * opens change bills. setUp stores requirement 1301 with three lines of quantity 10, 5 and 8, plus
 * task rows for the first two lines. Some tests drive the form through save, submit and audit;
 * others audit an in-memory bill directly.
 */
package yem.wm.pc.common.moudle.require.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.SplitContainer;
import kd.bos.list.ListShowParameter;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pc.common.moudle.require.list.PcRequireBillEntryListPlugin;
import yem.wm.pc.common.moudle.require.opplugin.PcChangeAuditOpPlugin;

/** 需求变更单：生成原需求行、变更/关闭/新增行、审核反写需求申请与任务池。 */
public class ChangeBillTest {
    private static final String CHG = "yem_pc_changebill";
    private static final String ENTRY = "yem_pc_bgdj_bgfl";
    private static final String REQ = "yem_pc_requirapplybill";
    private static final String POOL = "yem_pc_reqpooltpl";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // Only audit gets an op plug-in registered here.
        Operations.register(CHG, "audit", PcChangeAuditOpPlugin.class.getName());
        put("bd_material", "{\"id\": 700, \"name\": \"轴承\"}");
        put("bd_operatorgroup", "{\"id\": 401, \"yem_purgroupclass\": \"A\"}");
        put("bd_operatorgroup", "{\"id\": 402, \"yem_purgroupclass\": \"B\"}");
        // 已有变更单带出字段结构
        put(CHG, "{\"id\": 3000, \"billstatus\": \"C\", \"yem_planinitiaids_tag\": \"\", \"yem_isupdateatt\": true, \"yem_isallentrychg\": false,"
                + " \"yem_billclosestatus\": \"\", \"" + ENTRY + "\": [{\"yem_requiretype\": \"A\", \"yem_alreadydo\": false, \"yem_qty\": 1.0,"
                + " \"yem_purchasecode\": \"\", \"yem_linestate\": \"A\", \"yem_changecause\": \"\"}]}");
        put("yem_pc_handlelog", "{\"id\": 6000}");
        put("bos_user", "{\"id\": 11, \"name\": \"李四\"}");
        // numiters is 3 here, and the failed-push test expects it to stay 3.
        put(REQ, "{\"id\": 1301, \"billno\": \"XQ-31\", \"billstatus\": \"C\", \"yem_numiters\": 3, \"yem_bizusers\": [{\"fbasedataid\": "
                + ref("bos_user", 11) + "}], \"yem_pc_xqsq_wlmx\": ["
                + "{\"id\": 1391, \"yem_purchasecode\": \"XQ-31-1\", \"yem_materialmasterid\": " + ref("bd_material", 700) + ", \"yem_qty\": 10.0, \"yem_reqarrivaldate\": \"2024-07-01\", \"yem_linestate\": \"A\"},"
                + "{\"id\": 1392, \"yem_purchasecode\": \"XQ-31-2\", \"yem_qty\": 5.0, \"yem_reqarrivaldate\": \"2024-07-10\", \"yem_linestate\": \"A\"},"
                + "{\"id\": 1393, \"yem_purchasecode\": \"XQ-31-3\", \"yem_qty\": 8.0, \"yem_reqarrivaldate\": \"2024-07-15\", \"yem_linestate\": \"A\"}]}");
        // Task 5301 belongs to line XQ-31-1 and is untouched: surplus equals applied quantity and
        // nothing is executed.
        put(POOL, "{\"id\": 5301, \"yem_number\": \"XQ-31-1\", \"yem_srcbillid\": \"1301\", \"yem_applyqty\": 10.0, \"yem_surplusqty\": 10.0,"
                + " \"yem_totalexcuteqty\": 0.0, \"yem_trade\": false, \"yem_taskclose\": false, \"yem_newdemandstate\": \"G\", \"yem_reqarrivaldate\": \"2024-07-01\"}");
        // Task 5302 has executed 2 of its 5, and the tests expect closing its line, 1392, to be
        // refused.
        put(POOL, "{\"id\": 5302, \"yem_number\": \"XQ-31-2\", \"yem_srcbillid\": \"1301\", \"yem_applyqty\": 5.0, \"yem_surplusqty\": 3.0,"
                + " \"yem_totalexcuteqty\": 2.0, \"yem_trade\": false, \"yem_taskclose\": false, \"yem_reqarrivaldate\": \"2024-07-10\"}");
    }

    private static FormHost openFromRequirement(Long... entryIds) {
        // Opens a new change bill from requirement 1301 with editsource req; entryIds names the
        // requirement lines to copy as original rows.
        FormHost h = new FormHost(CHG).bill().plugins(PcChangeBillPlugin.class.getName()).control("yem_splitcontainerap", SplitContainer.class)
                .status(OperationStatus.ADDNEW).customParam("pkId", 1301L).customParam("editsource", "req")
                .customParam("entryIds", List.of((Object[]) entryIds));
        return h.open();
    }

    private static List<String> types(FormHost h) {
        return h.data().getDynamicObjectCollection(ENTRY).stream().map(r -> r.getString("yem_requiretype")).collect(Collectors.toList());
    }

    private static BigDecimal qty(String entity, long id, String field) {
        return Store.get(entity, id).getBigDecimal(field);
    }

    @Test
    public void aChangedQuantityIsWrittenBackToTheRequirementAndItsTaskWhenAudited() {
        FormHost h = openFromRequirement(1391L, 1392L);
        assertEquals(List.of("A", "A"), types(h));
        // orgentrynum starts at 3, the requirement's line count, even though only two lines were
        // copied.
        assertEquals(3, h.value("yem_orgentrynum"));
        h.selectRow(ENTRY, 0);
        h.invokeOperation("yem_change");
        // yem_change on the selected original row inserts a C row directly after it.
        assertEquals(List.of("A", "C", "A"), types(h));
        h.setValue("yem_qty", new BigDecimal("15"), 1);
        assertTrue(h.invokeOperation("save").isSuccess());
        assertTrue(h.invokeOperation("submit").isSuccess());
        assertTrue(h.invokeOperation("audit").isSuccess());

        assertEquals(0, new BigDecimal("15").compareTo(Store.get(REQ, 1301L).getDynamicObjectCollection("yem_pc_xqsq_wlmx").get(0).getBigDecimal("yem_qty")));
        assertEquals(0, new BigDecimal("15").compareTo(qty(POOL, 5301, "yem_applyqty")));
        assertEquals(0, new BigDecimal("15").compareTo(qty(POOL, 5301, "yem_surplusqty")));
        DynamicObject log = Store.rows("yem_pc_handlelog").stream().filter(l -> "I".equals(l.getString("yem_operatortype"))).findFirst().get();
        assertEquals(0, new BigDecimal("5").compareTo(log.getBigDecimal("yem_applyqty")));
    }

    @Test
    public void linesAreRefusedOnceProcessedOrWhenTheirTaskHasExecutedQuantity() {
        FormHost h = openFromRequirement(1391L, 1392L);
        h.selectRow(ENTRY, 1);
        h.invokeOperation("yem_close");
        assertEquals("tip: 已生成寻源流程，不允许关闭，如需关闭，请联系采购员关闭寻源后操作！", h.messages().get(0));
        h.selectRow(ENTRY, 0);
        h.invokeOperation("yem_close");
        // Closing row 0 inserts a D row after it with line state B, and that original row then
        // refuses any further change.
        assertEquals(List.of("A", "D", "A"), types(h));
        assertEquals("B", h.value("yem_linestate", 1));
        h.invokeOperation("yem_change");
        assertEquals("tip: 已操作过该列，无法继续操作", h.messages().get(1));

        ((EntryGrid) h.control(ENTRY)).selectRows(new int[]{1, 2}, 1);
        h.invokeOperation("yem_allentryclose");
        assertEquals(List.of("A", "D", "A"), types(h));
        assertTrue(h.messages().get(2).contains("第2行操作失败，已操作过该列，无法继续操作"));
        assertTrue(h.messages().get(2).contains("第3行操作失败，已生成寻源流程"));
    }

    @Test
    public void aNewLineIsCodedAfterTheSourceBillAndOriginalLinesCannotBeDeleted() {
        FormHost h = openFromRequirement(1391L);
        h.invokeOperation("yem_newentry");
        h.invokeOperation("yem_newentry");
        // New lines are coded from the source bill number and orgentrynum: 3 becomes 4 for
        // XQ-31-4, then 5 for XQ-31-5.
        assertEquals("XQ-31-5", h.value("yem_purchasecode", 2));
        assertEquals(5, h.value("yem_orgentrynum"));
        ((EntryGrid) h.control(ENTRY)).selectRows(new int[]{0, 2}, 0);
        h.invokeOperation("yem_delentry");
        assertEquals("tip: 第1行删除失败，不允许删除原需求类型行", h.messages().get(0));
        assertEquals(List.of("A", "B"), types(h));
    }

    @Test
    public void aLowerQuantityIsTakenFromThePurchaseGroupATaskFirstAndClosesEmptiedTasks() {
        // Two tasks for line XQ-31-3: 5311 in operator group 402 (class B) with 3, and 5312 in
        // group 401 (class A) with 5.
        put(POOL, "{\"id\": 5311, \"yem_number\": \"XQ-31-3\", \"yem_applyqty\": 3.0, \"yem_surplusqty\": 3.0, \"yem_totalexcuteqty\": 0.0, \"yem_trade\": false,"
                + " \"yem_taskclose\": false, \"yem_reqarrivaldate\": \"2024-07-15\", \"yem_purgroupn\": [{\"fbasedataid\": " + ref("bd_operatorgroup", 402) + "}]}");
        put(POOL, "{\"id\": 5312, \"yem_number\": \"XQ-31-3\", \"yem_applyqty\": 5.0, \"yem_surplusqty\": 5.0, \"yem_totalexcuteqty\": 0.0, \"yem_trade\": false,"
                + " \"yem_taskclose\": false, \"yem_reqarrivaldate\": \"2024-07-15\", \"yem_purgroupn\": [{\"fbasedataid\": " + ref("bd_operatorgroup", 401) + "}]}");
        DynamicObject bill = Data.fromJson(CHG, JSON.parseObject("{\"id\": 3101, \"billstatus\": \"B\", \"yem_srcbillid\": \"1301\", \"yem_srcbillnum\": \"XQ-31\","
                + " \"yem_editsource\": \"A\", \"yem_planinitiaids_tag\": \"\", \"" + ENTRY + "\": ["
                + "{\"yem_requiretype\": \"A\", \"yem_purchasecode\": \"XQ-31-3\", \"yem_srcbillentryid\": 1393, \"yem_qty\": 8.0, \"yem_reqarrivaldate\": \"2024-07-15\"},"
                + "{\"yem_requiretype\": \"C\", \"yem_purchasecode\": \"XQ-31-3\", \"yem_srcbillentryid\": 1393, \"yem_qty\": 2.0, \"yem_reqarrivaldate\": \"2024-07-15\"}]}"));
        OperationResult r = Operations.execute("audit", CHG, new DynamicObject[]{bill}, null);
        assertTrue(r.isSuccess());
        // 待扣减 6：先扣 A 组任务 5312（5 -> 0，关闭），余 1 从 5311 扣（3 -> 2）
        assertTrue(Store.get(POOL, 5312L).getBoolean("yem_taskclose"));
        assertEquals("O", Store.get(POOL, 5312L).getString("yem_newdemandstate"));
        assertEquals(0, new BigDecimal("2").compareTo(qty(POOL, 5311, "yem_applyqty")));
        assertFalse(Store.get(POOL, 5311L).getBoolean("yem_taskclose"));
    }

    @Test
    public void aFailedPushOfANewLineCancelsTheAuditAndLeavesTheRequirementAsItWas() {
        // Convert is cleared and the bill holds only a new B line; the failed audit must leave the
        // requirement with its three lines and numiters 3.
        Convert.clear();
        DynamicObject bill = Data.fromJson(CHG, JSON.parseObject("{\"id\": 3103, \"billstatus\": \"B\", \"yem_srcbillid\": \"1301\", \"yem_srcbillnum\": \"XQ-31\","
                + " \"yem_editsource\": \"A\", \"yem_planinitiaids_tag\": \"\", \"" + ENTRY + "\": [{\"yem_requiretype\": \"B\", \"yem_qty\": 4.0}]}"));
        OperationResult r = Operations.execute("audit", CHG, new DynamicObject[]{bill}, null);
        assertFalse(r.isSuccess());
        assertEquals(3, Store.get(REQ, 1301L).getDynamicObjectCollection("yem_pc_xqsq_wlmx").size());
        assertEquals(3, Store.get(REQ, 1301L).getInt("yem_numiters"));
    }

    @Test
    public void theEntryListOpensAChangeForTheWholeBillUnlessAnOpenChangeHoldsItsLines() {
        ListHost list = new ListHost(REQ).plugins(PcRequireBillEntryListPlugin.class.getName()).open();
        list.selectIds(1301L).itemClick("tbmain", "yem_change");
        // With no open change holding its lines, one change form opens for all three lines of the
        // requirement.
        assertEquals(List.of(1391L, 1392L, 1393L), list.getView().shownForms.get(0).getCustomParams().get("entryIds"));

        put(CHG, "{\"id\": 3102, \"billstatus\": \"A\", \"yem_srcbillid\": \"1301\", \"" + ENTRY + "\": [{\"yem_srcbillentryid\": \"1392\", \"yem_purchasecode\": \"XQ-31-2\"}]}");
        ListHost again = new ListHost(REQ).plugins(PcRequireBillEntryListPlugin.class.getName()).open();
        again.selectIds(1301L).itemClick("tbmain", "yem_change");
        assertEquals(List.of("tip: 需求唯一码：XQ-31-2已经存在变更单，无法进行变更操作！"), again.messages());
        again.itemClick("tbmain", "yem_changehistory");
        assertEquals("yem_pc_changebill", ((ListShowParameter) again.getView().shownForms.get(0)).getBillFormId());
    }

    @Test
    public void linesWhoseTasksHaveDifferentPurchasersOpenAChangeEach() {
        put("bd_operator", "{\"id\": 305}");
        put("bd_operator", "{\"id\": 306}");
        put(POOL, "{\"id\": 5321, \"yem_srcentryid\": \"1391\", \"yem_entryoperatorn\": [{\"fbasedataid\": " + ref("bd_operator", 305) + "}]}");
        put(POOL, "{\"id\": 5322, \"yem_srcentryid\": \"1392\", \"yem_entryoperatorn\": [{\"fbasedataid\": " + ref("bd_operator", 306) + "}]}");
        put(POOL, "{\"id\": 5323, \"yem_srcentryid\": \"1393\", \"yem_entryoperatorn\": [{\"fbasedataid\": " + ref("bd_operator", 305) + "}]}");
        ListHost list = new ListHost(REQ).plugins(PcRequireBillEntryListPlugin.class.getName()).open();
        list.selectIds(1301L).itemClick("tbmain", "yem_change");
        // One form opens per operator with the lines that operator's tasks cover, in the order the
        // operators first appear.
        assertEquals(List.of(List.of(1391L, 1393L), List.of(1392L)),
                list.getView().shownForms.stream().map(f -> f.getCustomParams().get("entryIds")).collect(Collectors.toList()));
    }
}
