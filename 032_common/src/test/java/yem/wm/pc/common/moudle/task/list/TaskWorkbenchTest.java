/*
 * Runs the task workbench lists through the host stubs. It checks row filtering per tab and per
 * current user, the checks behind the allocate, merge, reject, change, stock query and
 * execution-method buttons, and which forms or messages result. setUp seeds seven tasks through
 * task(), which copies each into all four task entities so that every list and the pool agree.
 * list() opens one entity with plugins named relative to PKG, and ids() reads the visible keys.
 * Messages accumulate on a host across clicks, so tests index them in order.
 */
package yem.wm.pc.common.moudle.task.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 需求任务池工作台列表：页签与人员过滤、分配/合并/拆分/驳回、发起变更、库存查询、执行方式。 */
public class TaskWorkbenchTest {
    /**
     * Plugin package; list() prefixes it to the simple class names the tests pass.
     */
    private static final String PKG = "yem.wm.pc.common.moudle.task.list.";
    /**
     * Every seeded task is written to each of these entities, the pool first.
     */
    private static final String[] ENTITIES = {"yem_pc_reqpooltpl", "yem_pc_requirtaskbill", "yem_pc_myrequiretask", "yem_pc_mypurtask"};

    /**
     * Operator 301 belongs to user 1 and operator 302 to user 21, and the service parameter names
     * user 21 as task manager. The seven tasks vary state, closed and over-split flags, handler
     * field and operator, so each list plugin has rows to keep or drop: 5605 is handled by 302,
     * 5606 is closed, 5603 is over-split and 5604 already has an execution row.
     */
    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bos_user", "{\"id\": 21, \"name\": \"李四\"}");
        put("bos_org", "{\"id\": 1, \"number\": \"4030\"}");
        put("bos_org", "{\"id\": 3, \"number\": \"5010\"}");
        put("bd_material", "{\"id\": 700, \"number\": \"M700\"}");
        put("bd_operator", "{\"id\": 301, \"operatorid\": {\"_entity\": \"bos_user\", \"id\": 1}}");
        put("bd_operator", "{\"id\": 302, \"operatorid\": " + ref("bos_user", 21) + "}");
        put("yem_pc_servicepara", "{\"id\": 900, \"yem_issingle\": true, \"yem_reqtaskmanager\": [{\"fbasedataid\": " + ref("bos_user", 21) + "}]}");
        task(5601, "X-1", "A", false, false, "yem_overallcontroln", 301, "");
        task(5602, "X-2", "C", false, false, "yem_planusern", 301, "");
        task(5603, "X-2", "C", false, true, "yem_planusern", 301, "");
        task(5604, "X-3", "G", false, false, "yem_entryoperatorn", 301, ", \"yem_pc_rwc_zxmx\": [{\"yem_excutestatus\": \"A\"}]");
        task(5605, "X-4", "G", false, false, "yem_entryoperatorn", 302, "");
        task(5606, "X-5", "G", true, false, "yem_entryoperatorn", 301, "");
        task(5607, "X-6", "E", false, false, "yem_purteamleadern", 301, "");
    }

    /** 任务池任务（各工作台列表与任务池共用数据）。 */
    private static void task(long id, String number, String state, boolean closed, boolean trade, String handler, long operator, String more) {
        // The source entry id is id + 90, so 5602 maps to "5692" and 5604 to "5694", the keys the
        // change bill and the material application in later tests point at. Every task shares
        // source bill "1601", surplus 2, material 700 and org 1; handler names the multi-valued
        // field that holds the operator.
        for (String e : ENTITIES) {
            put(e, "{\"id\": " + id + ", \"billno\": \"RW-" + id + "\", \"yem_number\": \"" + number + "\", \"yem_srcbillid\": \"1601\", \"yem_srcentryid\": \"" + (id + 90)
                    + "\", \"yem_demandstate\": \"" + state + "\", \"yem_newdemandstate\": \"" + state + "\", \"yem_taskclose\": " + closed + ", \"yem_trade\": " + trade
                    + ", \"yem_surplusqty\": 2.0, \"yem_purmethod\": \"order\", \"yem_material\": " + ref("bd_material", 700) + ", \"yem_purorg\": " + ref("bos_org", 1)
                    + ", \"" + handler + "\": [{\"fbasedataid\": " + ref("bd_operator", operator) + "}]" + more + "}");
        }
    }

    /**
     * Plugin names are prefixed with PKG and added in the order given before the list is opened.
     */
    private static ListHost list(String entity, String... plugins) {
        ListHost h = new ListHost(entity).control("tabap", Tab.class);
        // 列表控件一开始就知道其单据实体（主机侧）
        h.billList().setEntityId(entity);
        for (String p : plugins) {
            h.plugins(PKG + p);
        }
        return h.open();
    }

    /**
     * Primary keys of the rows the list currently shows, in display order.
     */
    private static List<Object> ids(ListHost h) {
        return h.rows().stream().map(r -> r.getPkValue()).collect(Collectors.toList());
    }

    @Test
    public void myPurchaseTasksShowMyOpenPendingTasksAndTheToAllocateTabItsOwnView() {
        // As user 1, the purchase-task list shows only 5604: 5605 belongs to operator 302 and 5606
        // is closed.
        ListHost h = list("yem_pc_mypurtask", "PcTaskManageListPlugin", "PcLoginFilterListPlugin");
        assertEquals(List.of(5604L), ids(h));
        ((Tab) h.form().control("tabap")).selectTab("yem_toallocate");
        // Picking the to-allocate tab swaps the list to its own view, which holds no rows here,
        // and leaves split enabled but merge disabled.
        assertEquals(List.of("yem_pc_mypurtask_han"), h.getView().getListViewChanges());
        assertTrue(ids(h).isEmpty());
        assertEquals(Boolean.TRUE, h.form().enabled("yem_split"));
        assertEquals(Boolean.FALSE, h.form().enabled("yem_merge"));
    }

    @Test
    public void aTaskManagerSeesEveryonesForwardedTasks() {
        // Task 5609 exists only in the requirement-task entity and is forwarded to operator 302,
        // who belongs to user 21.
        put("yem_pc_requirtaskbill", "{\"id\": 5609, \"yem_controltransfer\": [{\"fbasedataid\": " + ref("bd_operator", 302) + "}]}");
        ListHost mine = list("yem_pc_requirtaskbill", "PcTaskManageListPlugin", "PcLoginFilterListPlugin");
        ((Tab) mine.form().control("tabap")).selectTab("yem_alfforward");
        assertTrue(ids(mine).isEmpty());

        // RequestContext is shared, so the user is set back to 1 in finally even when an assertion
        // fails; as manager 21, the default tab shows 5601 and the forwarded tab shows 5609.
        kd.bos.context.RequestContext.get().setCurrUserId(21L);
        try {
            ListHost manager = list("yem_pc_requirtaskbill", "PcTaskManageListPlugin", "PcLoginFilterListPlugin");
            assertEquals(List.of(5601L), ids(manager));
            ((Tab) manager.form().control("tabap")).selectTab("yem_alfforward");
            assertEquals(List.of(5609L), ids(manager));
        } finally {
            kd.bos.context.RequestContext.get().setCurrUserId(1L);
        }
    }

    @Test
    public void aPlannerFindsTheTasksTheyRejectedOnTheRejectedTab() {
        // Task 5608 records operator 301 as the planner who rejected it; the rejected tab must not
        // be hidden and lists it alone.
        put("yem_pc_myrequiretask", "{\"id\": 5608, \"yem_plannerreject\": [{\"fbasedataid\": " + ref("bd_operator", 301) + "}]}");
        ListHost h = list("yem_pc_myrequiretask", "PcTaskManageListPlugin", "PcLoginFilterListPlugin");
        assertNotEquals(Boolean.FALSE, h.form().visible("yem_alreject"));
        ((Tab) h.form().control("tabap")).selectTab("yem_alreject");
        assertEquals(List.of(5608L), ids(h));
    }

    @Test
    public void allocationOpensTheDialogOfTheRoleUnlessATaskIsClosedOrAlreadyPassedDown() {
        ListHost planner = list("yem_pc_myrequiretask", "PcDistributionListPlugin");
        // 5602 opens the planner-to-purchase dialog, 5604 is refused as already passed down and
        // 5606 as closed; messages accumulate, so the second refusal is read at index 1.
        planner.selectIds(5602L).itemClick("tbmain", "yem_distribution", "yem_distribution");
        assertEquals("yem_pc_plantopur", planner.getView().shownForms.get(0).getFormId());
        planner.selectIds(5604L).itemClick("tbmain", "yem_distribution", "yem_distribution");
        assertEquals("tip: 选择数据已向下分配，无法修改分配", planner.messages().get(0));
        planner.selectIds(5606L).itemClick("tbmain", "yem_distribution", "yem_distribution");
        assertEquals("tip: 不允许操作已关闭数据", planner.messages().get(1));
    }

    @Test
    public void mergeNeedsTwoTasksOfOneCodeWithoutOverSplitAndRejectNeedsASuperior() {
        ListHost h = list("yem_pc_myrequiretask", "PcDistributionListPlugin");
        // Four refusals in order: a single task, two tasks with codes X-2 and X-3, two X-2 tasks
        // where 5603 is over-split, and a reject with no superior on record; none of them opens a
        // form.
        h.selectIds(5602L).itemClick("tbmain", "yem_merge", "yem_merge");
        h.selectIds(5602L, 5604L).itemClick("tbmain", "yem_merge", "yem_merge");
        h.selectIds(5602L, 5603L).itemClick("tbmain", "yem_merge", "yem_merge");
        h.selectIds(5602L).itemClick("tbmain", "yem_rejectop", "yem_rejectop");
        assertEquals(List.of("tip: 最少选择两条数据进行合并操作", "tip: 只能合并采购唯一码相同的数据！",
                "tip: 只能进行非超额拆分类型数据合并！", "tip: 无上级对应信息，无法驳回，请联系管理员检查数据！"), h.messages());
        assertTrue(h.getView().shownForms.isEmpty());
    }

    @Test
    public void aChangeFromTasksCarriesTheirIdsUnlessAnOpenChangeHoldsTheirLines() {
        ListHost h = list("yem_pc_myrequiretask", "PcMyReuireTaskListPlugin");
        // Both tasks share source bill 1601, so the change form gets it as pkId and the task ids
        // as a JSON array.
        h.selectIds(5602L, 5603L).itemClick("tbmain", "yem_change");
        var params = h.getView().shownForms.get(0).getCustomParams();
        assertEquals("task", params.get("editsource"));
        assertEquals("[5602,5603]", params.get("yem_planinitiaids"));
        assertEquals(1601L, params.get("pkId"));

        // An open change bill (status B) on source bill 1601 points at "5692", task 5602's source
        // entry, with code X-2, and blocks a new change for 5602.
        put("yem_pc_changebill", "{\"id\": 3600, \"billstatus\": \"B\", \"yem_srcbillid\": \"1601\", \"yem_pc_bgdj_bgfl\": [{\"yem_srcbillentryid\": \"5692\", \"yem_purchasecode\": \"X-2\"}]}");
        h.selectIds(5602L).itemClick("tbmain", "yem_change");
        assertEquals(List.of("tip: 需求唯一码：X-2已经存在变更单，无法进行变更操作！"), h.messages());
    }

    @Test
    public void theStockQueryOnlyKnowsTheTwoWarehouseOrgs() {
        ListHost h = list("yem_pc_mypurtask", "PcMyReuireTaskListPlugin");
        // Task 5604 sits in org 1, number 4030, so the query form gets its material number M700
        // under the plugin's key for that org.
        h.selectIds(5604L).itemClick("tbmain", "yem_querywms", "yem_querywms");
        assertEquals("{\"KFM\":[\"M700\"]}", h.getView().shownForms.get(0).getCustomParams().get("params"));

        // Only the pool copy of 5604 is rewritten with org 3 (5010), and that alone makes the next
        // query on the same selection fail; the AssertionError marks a missing exception.
        put("yem_pc_reqpooltpl", "{\"id\": 5604, \"yem_material\": " + ref("bd_material", 700) + ", \"yem_purorg\": " + ref("bos_org", 3) + "}");
        try {
            h.itemClick("tbmain", "yem_querywms", "yem_querywms");
            throw new AssertionError("no error");
        } catch (KDBizException e) {
            assertEquals("组织请选择4030或CD01-T！！！", e.getMessage());
        }
    }

    @Test
    public void executionMethodIsLockedOnceExecutedAndSourcingAsksForMissingMaterialApplications() {
        ListHost h = list("yem_pc_mypurtask", "PcReqpooltplListPlugin");
        // 5604 has an execution row, so changing its execution method is refused.
        h.selectIds(5604L).itemClick("tbmain", "yem_confirmexe", "yem_confirmexe");
        assertEquals("tip: 任务需求唯一码X-3，已有向下执行，无法修改执行方式！", h.messages().get(0));

        // Material application 7001 has a row tied to 5694, task 5604's source entry, in confirm
        // status A. push_source then stops at a confirmation and is recorded as cancelled;
        // answering Yes to srcDemandOrder runs it again to success.
        put("yem_src_materialapply", "{\"id\": 7001, \"billno\": \"WLSQ-1\", \"yem_src_wlsq_mxxx\": [{\"yem_reqbillentryid\": 5694, \"yem_confrmstatus\": \"A\"}]}");
        h.invokeOperation("push_source");
        assertEquals("push_source: cancelled", last(h.getView().operations));
        assertTrue(h.messages().get(1).startsWith("confirm: [srcDemandOrder] 任务需求唯一码X-3"));
        h.form().confirm("srcDemandOrder", MessageBoxResult.Yes);
        assertEquals("push_source: success", last(h.getView().operations));
    }

    /**
     * Last element of a list; an empty list throws.
     */
    private static String last(List<String> l) {
        return l.get(l.size() - 1);
    }
}
