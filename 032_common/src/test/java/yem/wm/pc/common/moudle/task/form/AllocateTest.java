/*
 * Tests the allocate and forward dialog opened from the task lists. Each test seeds a task into
 * the pool entity and a list entity and opens a ListHost with the distribution list plugin. It
 * then selects the task, clicks an operation, opens the dialog the list recorded as shown, picks
 * handlers and presses btnok. The checks cover the task written back by role, the notification
 * mail, a forward routed into a task approval bill, and the refusal to forward a task with
 * executed quantity.
 */
package yem.wm.pc.common.moudle.task.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.mul;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.message.service.handler.EmailHandler;
import stubs.host.Convert;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pc.common.moudle.task.list.PcDistributionListPlugin;

/** 任务分配/转交弹窗：按角色写回任务、邮件与日志、转交走审批、已执行任务不能转交。 */
public class AllocateTest {
    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Convert.clear();
        // Sent mails collect in a static list, so it is emptied with the other hosts.
        EmailHandler.SENT.clear();
        put("bos_user", "{\"id\": 1, \"name\": \"张三\"}");
        put("bos_user", "{\"id\": 22, \"name\": \"组长乙\", \"email\": \"leader@example.com\"}");
        put("bd_operatorgroup", "{\"id\": 401, \"name\": \"采购一组\"}");
        // Operator 302 is user 22 in group 401; operator 304 is user 1 in group 402.
        put("bd_operator", "{\"id\": 302, \"operatorid\": " + ref("bos_user", 22) + ", \"operatorgrpid\": 401}");
        put("bd_operator", "{\"id\": 304, \"operatorid\": " + ref("bos_user", 1) + ", \"operatorgrpid\": 402}");
        put("yem_pc_handlelog", "{\"id\": 6000, \"yem_waithandlern\": [{\"fbasedataid\": " + ref("bd_operator", 302) + "}]}");
    }

    /**
     * Writes the same task row into the pool entity and the given list entity: quantities 10
     * applied, 3 executed, 7 remaining, with 304 as planner and pending user and 302 as team
     * leader, entry operator and transfer user. more is appended as raw JSON after the last field.
     */
    private static void task(String list, long id, String state, String more) {
        for (String e : new String[]{"yem_pc_reqpooltpl", list}) {
            put(e, "{\"id\": " + id + ", \"yem_number\": \"XQ-" + id + "\", \"yem_demandstate\": \"" + state + "\", \"yem_taskclose\": false, \"yem_trade\": false,"
                    + " \"yem_reqtype\": \"A\", \"yem_applyqty\": 10.0, \"yem_surplusqty\": 7.0, \"yem_totalexcuteqty\": 3.0,"
                    + " \"yem_planusern\": [{\"fbasedataid\": " + ref("bd_operator", 304) + "}], \"yem_purteamleadern\": [{\"fbasedataid\": " + ref("bd_operator", 302)
                    + "}], \"yem_pendingusern\": [{\"fbasedataid\": " + ref("bd_operator", 304) + "}], \"yem_purgroupn\": [{\"fbasedataid\": " + ref("bd_operatorgroup", 401)
                    + "}], \"yem_entryoperatorn\": [{\"fbasedataid\": " + ref("bd_operator", 302) + "}], \"yem_purusertransfer\": [{\"fbasedataid\": " + ref("bd_operator", 302) + "}]" + more + "}");
        }
    }

    /**
     * The list's entity id is set on the bill list before opening, since the plugin checks which
     * list it runs in; then one row is selected and op is clicked.
     */
    private static ListHost list(String entity, long id, String op) {
        ListHost h = new ListHost(entity).control("tabap", Tab.class).plugins(PcDistributionListPlugin.class.getName());
        h.billList().setEntityId(entity);
        h.open();
        h.selectIds(id).itemClick("tbmain", op, op);
        return h;
    }

    /** The user picks the handlers (pending users and groups follow them, as rows). */
    private static void pick(FormHost h, long operator, long group) {
        // Index 0 is the dialog's first entry row; handlers, pending users and groups are set
        // together, matching what the user's pick fills in.
        h.setValue("yem_processorn", mul("yem_processorn", "bd_operator", operator), 0);
        h.setValue("yem_pendingusern", mul("yem_pendingusern", "bd_operator", operator), 0);
        h.setValue("yem_busgroupn", mul("yem_busgroupn", "bd_operatorgroup", group), 0);
    }

    /**
     * Opens the first form the list showed, with the allocate plugin and the four handler and
     * group edits the plugin reads.
     */
    private static FormHost dialog(ListHost list) {
        return list.form().openShown(0, PcAllocateFormPlugin.class.getName()).control("yem_processorn", MulBasedataEdit.class)
                .control("yem_busgroupn", MulBasedataEdit.class).control("yem_busgroup", BasedataEdit.class).control("yem_processor", BasedataEdit.class).open();
    }

    @Test
    public void aPlannerAllocatesToTheChosenTeamLeaderWhoGetsTheTaskAndAMail() {
        task("yem_pc_myrequiretask", 5702, "C", "");
        ListHost list = list("yem_pc_myrequiretask", 5702, "yem_distribution");
        FormHost h = dialog(list);
        // Allocating from the planner's list defaults the operator type to B.
        assertEquals("B", h.value("yem_operatortype", 0));
        pick(h, 302, 401);
        h.setValue("yem_curhandleadvice", "请安排采购", 0);
        assertTrue(h.invokeOperation("btnok").isSuccess());

        DynamicObject task = Store.get("yem_pc_myrequiretask", 5702L);
        // After btnok the task's new state is E, the chosen operator 302 is its team leader and
        // the advice is copied. One mail goes to user 22, the list reports success and the dialog
        // closes.
        assertEquals("E", task.getString("yem_newdemandstate"));
        assertEquals(302L, task.getDynamicObjectCollection("yem_purteamleadern").get(0).getDynamicObject("fbasedataid").getLong("id"));
        assertEquals("请安排采购", task.getString("yem_curhandleadvice"));
        assertEquals(List.of("leader@example.com"), EmailHandler.SENT.get(0).getReceiver());
        assertEquals("需求任务分配通知！", EmailHandler.SENT.get(0).getTitle());
        assertTrue(list.messages().contains("success: 操作成功！"));
        assertTrue(h.isClosed());
    }

    @Test
    public void aForwardWithAnApprovalSettingGoesToTaskApprovalAndLeavesTheTask() {
        task("yem_pc_taskmanage", 5703, "E", "");
        // An approval setting for type B makes the forward create an approval instead of changing
        // the task; the Convert rule maps the task id into yem_srcbillid of yem_pc_taskapprove.
        put("yem_pc_approveconf", "{\"id\": 801, \"yem_operatortype\": \"B\", \"yem_prehandlerpost\": \"C\"}");
        Convert.register("2059552887977036800", "yem_pc_reqpooltpl", "yem_pc_taskapprove").map("yem_srcbillid", "id");
        ListHost list = list("yem_pc_taskmanage", 5703, "yem_forward");
        FormHost h = dialog(list);
        pick(h, 302, 401);
        h.invokeOperation("btnok");

        // Exactly one approval bill is created with status B and the task id 5703 as its source,
        // while the task keeps state E.
        List<DynamicObject> approvals = Store.rows("yem_pc_taskapprove");
        assertEquals(1, approvals.size());
        assertEquals("B", approvals.get(0).getString("billstatus"));
        assertEquals("5703", approvals.get(0).getString("yem_srcorgbillid"));
        assertEquals("E", Store.get("yem_pc_taskmanage", 5703L).getString("yem_demandstate"));
        assertTrue(list.messages().contains("success: 处理成功，请关注审批状态。"));
    }

    @Test
    public void aBuyerCannotForwardATaskWithExecutedQuantity() {
        task("yem_pc_mypurtask", 5704, "N", "");
        ListHost list = new ListHost("yem_pc_mypurtask").control("tabap", Tab.class).plugins(PcDistributionListPlugin.class.getName());
        list.billList().setEntityId("yem_pc_mypurtask");
        list.open();
        ((Tab) list.form().control("tabap")).selectTab("yem_toallocate");
        list.selectIds(5704L).itemClick("tbmain", "yem_forward", "yem_forward");
        assertEquals("yem_pc_mypurforward", list.getView().shownForms.get(0).getFormId());
        FormHost h = dialog(list);
        h.invokeOperation("btnok");
        // Executed quantity 3 blocks the forward; the tip prints 10, 3 and 7 with three decimals
        // and asks to split first, and the dialog stays open.
        assertEquals(List.of("tip: 第1行任务已有执行数量，需求唯一码XQ-5704，需求数量10.000，已执行数量3.000，剩余可用数量7.000，"
                + "此时不能转交，请通过【拆分】操作按钮：先拆分出剩余可用数量，再进行转交！！"), h.messages());
        assertTrue(!h.isClosed());
    }
}
