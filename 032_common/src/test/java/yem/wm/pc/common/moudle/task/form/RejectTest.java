/*
 * Tests the reject dialog opened from the task lists. A rejection needs an uploaded attachment and
 * moves the task back a step: its state and pending user change, the rejection count and reject
 * list grow, and a message and a type B chat row with the attachment are written. A task with
 * executed quantity cannot be rejected. Each test seeds a task, opens the list with the
 * distribution plugin, clicks yem_rejectop, fills the dialog with handler 303 and presses btnok.
 */
package yem.wm.pc.common.moudle.task.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.mul;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;
import yem.wm.pc.common.moudle.task.list.PcDistributionListPlugin;

/** 任务驳回：需附件、退回上一环节并记录驳回人、消息与对话记录、已执行任务不可驳回。 */
public class RejectTest {
    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Settings.clear();
        put("bos_user", "{\"id\": 1, \"name\": \"张三\"}");
        put("bos_user", "{\"id\": 22, \"name\": \"总控乙\"}");
        put("bd_operator", "{\"id\": 301, \"operatorid\": " + ref("bos_user", 1) + "}");
        put("bd_operator", "{\"id\": 303, \"operatorid\": " + ref("bos_user", 22) + "}");
        // The static store, operations and settings are reset so messages and rows from one test
        // do not reach the next.
        put("yem_pc_handlelog", "{\"id\": 6000, \"yem_waithandlern\": [{\"fbasedataid\": " + ref("bd_operator", 301) + "}]}");
    }

    /**
     * Writes the same task into the pool entity and the list entity: state C, 10 applied and 10
     * remaining, executed as given, one earlier rejection by 303, overall control 303, and planner
     * and pending user 301.
     */
    private static void task(String list, long id, double executed) {
        for (String e : new String[]{"yem_pc_reqpooltpl", list}) {
            put(e, "{\"id\": " + id + ", \"yem_number\": \"XQ-" + id + "\", \"yem_newdemandstate\": \"C\", \"yem_taskclose\": false, \"yem_applyqty\": 10.0,"
                    + " \"yem_surplusqty\": 10.0, \"yem_totalexcuteqty\": " + executed + ", \"yem_rejectionsnum\": 1, \"yem_purmethod\": \"order\","
                    + " \"yem_overallcontroln\": [{\"fbasedataid\": " + ref("bd_operator", 303) + "}], \"yem_planusern\": [{\"fbasedataid\": " + ref("bd_operator", 301)
                    + "}], \"yem_plannerreject\": [{\"fbasedataid\": " + ref("bd_operator", 303) + "}], \"yem_pendingusern\": [{\"fbasedataid\": " + ref("bd_operator", 301) + "}]}");
        }
    }

    /**
     * toAllocate selects the buyer's to-allocate tab before the click, which changes which reject
     * dialog the list opens; the dialog is then given handler 303 on row 0.
     */
    private static FormHost reject(String list, long id, boolean toAllocate) {
        ListHost h = new ListHost(list).control("tabap", Tab.class).plugins(PcDistributionListPlugin.class.getName());
        h.billList().setEntityId(list);
        h.open();
        if (toAllocate) {
            ((Tab) h.form().control("tabap")).selectTab("yem_toallocate");
        }
        h.selectIds(id).itemClick("tbmain", "yem_rejectop", "yem_rejectop");
        FormHost dialog = h.form().openShown(0, PcReqtaskRejectFormPlugin.class.getName()).control("yem_attachmentpanelap", AttachmentPanel.class).open();
        // 处理人（主机把插件写入的 id 变成行）
        dialog.setValue("yem_processorn", mul("yem_processorn", "bd_operator", 303), 0);
        dialog.setValue("yem_pendingusern", mul("yem_pendingusern", "bd_operator", 303), 0);
        return dialog;
    }

    @Test
    public void aPlannerRejectsWithAnAttachmentBackToOverallControl() {
        task("yem_pc_myrequiretask", 5901, 0.0);
        FormHost h = reject("yem_pc_myrequiretask", 5901, false);
        h.setValue("yem_curhandleadvice", "数量有误", 0);
        // The first btnok without an attachment only yields a tip; the upload and the retry
        // follow.
        h.invokeOperation("btnok");
        assertEquals(List.of("tip: 请上传驳回附件信息！"), h.messages());
        ((AttachmentPanel) h.control("yem_attachmentpanelap")).uploadFile("驳回说明.pdf", "/tenant/account/reject/驳回说明.pdf");
        h.invokeOperation("btnok");

        DynamicObject task = Store.get("yem_pc_myrequiretask", 5901L);
        // The task goes back to state A, its rejection count rises from 1 to 2, the reject list
        // gains a second entry and 303 becomes the pending user.
        assertEquals("A", task.getString("yem_newdemandstate"));
        assertEquals(2, task.getInt("yem_rejectionsnum"));
        assertEquals(2, task.getDynamicObjectCollection("yem_plannerreject").size());
        assertEquals(303L, task.getDynamicObjectCollection("yem_pendingusern").get(0).getDynamicObject("fbasedataid").getLong("id"));
        MessageInfo message = (MessageInfo) Settings.messages().get(0);
        // The message goes to user 22, the user behind operator 303, and quotes the task number,
        // the rejecting user and the advice.
        assertEquals(List.of(22L), message.getUserIds());
        assertEquals("需求任务【XQ-5901】被【张三】退回，处理意见为：数量有误，请处理。", message.getContent());

        DynamicObject chat = Store.rows("yem_pc_chatdetails").get(0);
        assertEquals("B", chat.getString("yem_chatdetailtype"));
        DynamicObject attachment = Store.rows("bos_attachment").get(0);
        // The uploaded file is stored as an attachment whose FInterID is the new chat row's pk,
        // keeping its pdf extension.
        assertEquals(chat.getPkValue(), attachment.get("FInterID"));
        assertEquals("pdf", attachment.getString("fextname"));
        assertTrue(h.isClosed());
    }

    @Test
    public void aBuyerCannotRejectAPartlyExecutedTask() {
        task("yem_pc_mypurtask", 5902, 2.0);
        // Overwrites the list row with state N and remaining 8.0 but no applied quantity; the
        // expected tip shows 10.000 and 10.000, matching the pool row written by task.
        put("yem_pc_mypurtask", "{\"id\": 5902, \"yem_number\": \"XQ-5902\", \"yem_newdemandstate\": \"N\", \"yem_taskclose\": false, \"yem_surplusqty\": 8.0,"
                + " \"yem_totalexcuteqty\": 2.0, \"yem_purteamleadern\": [{\"fbasedataid\": " + ref("bd_operator", 303) + "}], \"yem_planusern\": [{\"fbasedataid\": "
                + ref("bd_operator", 301) + "}]}");
        FormHost h = reject("yem_pc_mypurtask", 5902, true);
        // On the to-allocate tab, the reject dialog is the buyer's yem_pc_mypurreject.
        assertEquals("yem_pc_mypurreject", h.getView().getFormShowParameter().getFormId());
        ((AttachmentPanel) h.control("yem_attachmentpanelap")).uploadFile("说明.pdf", "/tenant/account/reject/说明.pdf");
        h.invokeOperation("btnok");
        // Executed quantity 2 blocks the rejection even with an attachment; the dialog stays open
        // and the state stays N.
        assertTrue(h.messages().get(0).startsWith("tip: 第1行任务已有执行数量，需求唯一码XQ-5902，需求数量10.000，已执行数量2.000，剩余可用数量10.000"));
        assertFalse(h.isClosed());
        assertEquals("N", Store.get("yem_pc_mypurtask", 5902L).getString("yem_newdemandstate"));
    }
}
