/*
 * Covers operation and approval logs: the log slide turning handle-log rows into readable lines,
 * the list plugin opening the log or approval slide for a single selected task, the approval slide
 * embedding the source requirement, and the task bill opening a pushed bill from an execution-row
 * hyperlink. setUp seeds one user, two operators, a material, a unit, requirement bill 1001
 * (XQ-101) and pool tasks 6001 and 6002, which both name 1001 as their source bill. The tests pass
 * their input either as slide event JSON or as list selections, and they check the entry rows, the
 * recorded client actions, the shown forms or the messages.
 */
package yem.wm.pc.common.moudle.require.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.control.EntryGrid;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pc.common.moudle.task.bill.PcViewLogBillPlugin;
import yem.wm.pc.common.moudle.task.list.PcViewLogListPlugin;

/** 操作记录与审批记录。 */
public class LogTest {
    @Before
    public void setUp() {
        // Resets the shared static store and operation registry so each test sees only its own
        // rows.
        Store.clear();
        Operations.clear();
        put("bos_user", "{\"id\": 1, \"name\": \"张三\"}");
        put("bd_operator", "{\"id\": 302, \"operatorname\": \"组长乙\"}");
        put("bd_operator", "{\"id\": 305, \"operatorname\": \"采购员丙\"}");
        put("bd_material", "{\"id\": 700, \"name\": \"6205\"}");
        put("bd_measureunits", "{\"id\": 31, \"name\": \"个\"}");
        put("yem_pc_requirapplybill", "{\"id\": 1001, \"billno\": \"XQ-101\"}");
        put("yem_pc_reqpooltpl", "{\"id\": 6001, \"yem_prnum\": \"XQ-101\", \"yem_srcbillid\": \"1001\"}");
        put("yem_pc_reqpooltpl", "{\"id\": 6002, \"yem_prnum\": \"XQ-101\", \"yem_srcbillid\": \"1001\"}");
    }

    /**
     * Writes one handle-log row for task 6001 under number XQ-101-1, handled by user 1 at 09:00 on
     * 2024-06-0day, so day must be a single digit. more is appended as raw JSON and must begin
     * with a comma; row 7004 uses it to give yem_billid 6002.
     */
    private static void log(long id, String type, int day, String approve, String more) {
        put("yem_pc_handlelog", "{\"id\": " + id + ", \"yem_billid\": \"6001\", \"yem_billno\": \"XQ-101-1\", \"yem_operatortype\": \"" + type
                + "\", \"yem_handler\": " + ref("bos_user", 1) + ", \"yem_handledate\": \"2024-06-0" + day + " 09:00:00\", \"yem_isapprove\": \"" + approve + "\"" + more + "}");
    }

    /**
     * Reads one field from every row of the slide's yem_entryentity, in entry order.
     */
    private static List<String> lines(FormHost h, String field) {
        return h.data().getDynamicObjectCollection("yem_entryentity").stream().map(r -> r.getString(field)).collect(Collectors.toList());
    }

    @Test
    public void theLogSlideListsTheTasksLogsNewestFirstAsReadableLines() {
        // 7001 is an allocation (A) with a handling note and one waiting operator, 7002 a forward
        // (B) to operators 305 then 302, and 7003 a change (I) with quantity 2.5, unit and new
        // material. 7000 is a system allocation (H) with billid 0 and no handler.
        log(7001, "A", 2, "C", ", \"yem_handlingnote\": \"尽快\", \"yem_waithandlern\": [{\"fbasedataid\": " + ref("bd_operator", 302) + "}]");
        log(7002, "B", 3, "A", ", \"yem_waithandlern\": [{\"fbasedataid\": " + ref("bd_operator", 305) + "}, {\"fbasedataid\": " + ref("bd_operator", 302) + "}]");
        log(7003, "I", 4, "D", ", \"yem_applyqty\": 2.5, \"yem_unit\": " + ref("bd_measureunits", 31) + ", \"yem_changematerial\": " + ref("bd_material", 700));
        put("yem_pc_handlelog", "{\"id\": 7000, \"yem_billid\": \"0\", \"yem_billno\": \"XQ-101-1\", \"yem_operatortype\": \"H\", \"yem_handledate\": \"2024-06-01 08:00:00\","
                + " \"yem_isapprove\": \"B\", \"yem_waithandlern\": [{\"fbasedataid\": " + ref("bd_operator", 302) + "}]}");
        log(7004, "A", 5, "C", ", \"yem_billid\": \"6002\"");

        // The form is opened before the event is fired; the entry rows only exist after
        // afterShowSlideBill supplies pkId 6001 and the row number.
        FormHost h = new FormHost("yem_pc_log").plugins(PcLogFormPlugin.class.getName()).open();
        h.customEvent("afterShowSlideBill", "afterShowSlideBill", "{\"params\": {\"pkId\": \"6001\", \"billno\": \"XQ-101-1\"}}");
        // The order is newest first by handle date: 7003 (day 4), 7002 (day 3), 7001 (day 2), then
        // 7000 (day 1, 08:00). 7004 is absent because its billid is 6002, while 7000 is kept
        // despite billid 0. The quantity 2.5 prints as 2.500, and the forward lists its operators
        // in row order.
        assertEquals(List.of("张三进行了需求变更，将物料变更为6205，增加了数量：2.500个", "张三 转交任务给 采购员丙、组长乙", "张三 分配任务给 组长乙",
                "系统自动分配给 组长乙"), lines(h, "yem_remark"));
        // The approval codes D, A, C and B of those four rows map, in the same order, to the four
        // texts.
        assertEquals(List.of("审批驳回", "审批中", "不审批", "审批通过"), lines(h, "yem_isapprove"));
        // Index 2 is row 7001, the only one with a handling note, shown with a prefix.
        assertEquals("处理意见：尽快", lines(h, "yem_detail").get(2));
    }

    @Test
    public void theListOpensTheLogSlidesForOneSelectedTask() {
        ListHost list = new ListHost("yem_pc_reqpooltpl").plugins(PcViewLogListPlugin.class.getName()).open();
        // With one row selected, logquery must ask the client to show the yem_pc_log slide with
        // the task id and its requirement number XQ-101 (yem_prnum), not the task number.
        list.selectIds(6001L).itemClick("tbmain", "logquery", "logquery");
        assertTrue(list.getView().clientProxy.actions.contains("showSlideBill: {formId=yem_pc_log, params={pkId=6001, billno=XQ-101}}"));
        // Two selected rows make reqapprovelog refuse with a message asking for a single row.
        list.selectIds(6001L, 6002L).itemClick("tbmain", "reqapprovelog", "reqapprovelog");
        assertEquals(List.of("message: 请选择一条数据查看审批记录。"), list.messages());
    }

    @Test
    public void theApprovalSlideEmbedsTheSourceRequirementAsApprovalLog() {
        FormHost h = new FormHost("yem_pc_approvelog").plugins(PcReqApproveLogFormPlugin.class.getName()).open();
        // pkId 6002 leads through the task's string yem_srcbillid "1001" to requirement bill 1001,
        // opened with a long pk id and the approval-log bill type parameter.
        h.customEvent("afterShowSlideBill", "afterShowSlideBill", "{\"params\": {\"pkId\": \"6002\"}}");
        BillShowParameter shown = (BillShowParameter) h.lastShownForm();
        assertEquals("yem_pc_requirapplybill", shown.getFormId());
        assertEquals(1001L, shown.getPkId());
        assertEquals("yem_pc_reqapprovelog", shown.getCustomParams().get("yem_billtype"));
    }

    @Test
    public void theTaskBillOpensThePushedBillOfAnExecutionRow() {
        // The push bill type's number, src_demand, names the entity that holds the pushed bill
        // HZ-101 with id 8101.
        put("bos_billtype", "{\"id\": 61, \"number\": \"src_demand\", \"name\": \"需求汇总\"}");
        put("src_demand", "{\"id\": 8101, \"billno\": \"HZ-101\"}");
        put("yem_pc_reqpooltpl", "{\"id\": 6003, \"yem_pc_rwc_zxmx\": [{\"yem_oddnumber\": \"HZ-101\", \"yem_pushbilltype\": " + ref("bos_billtype", 61)
                + "}, {\"yem_oddnumber\": \"HZ-9\", \"yem_pushbilltype\": " + ref("bos_billtype", 61) + "}]}");
        FormHost h = new FormHost("yem_pc_reqpooltpl").bill().plugins(PcViewLogBillPlugin.class.getName()).data(Store.get("yem_pc_reqpooltpl", 6003L)).open();
        EntryGrid grid = h.control("yem_pc_rwc_zxmx");
        // A row is selected before its hyperlink is clicked, the same order a user would follow.
        h.selectRow("yem_pc_rwc_zxmx", 0);
        grid.clickHyperLink("yem_oddnumber", 0);
        // Row 0's number HZ-101 is found in src_demand, so its bill 8101 opens.
        assertEquals(8101L, ((BillShowParameter) h.lastShownForm()).getPkId());
        h.selectRow("yem_pc_rwc_zxmx", 1);
        grid.clickHyperLink("yem_oddnumber", 1);
        // Row 1's HZ-9 has no matching row, so only a tip naming the bill type (需求汇总) is expected.
        assertEquals(List.of("tip: 未找到对应需求汇总单信息！"), h.messages());
    }
}
