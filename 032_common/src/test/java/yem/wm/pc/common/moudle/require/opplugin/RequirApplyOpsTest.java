/*
 * Runs the requirement application bill's operations through the stub Operations registry: save,
 * submit, SAP sync (yem_purapply) and unaudit. Save and sync use the bill's op plugin, submit runs
 * that plugin and then the submit plugin, and unaudit uses a separate plugin. Shared fixtures are
 * two enabled users, operators 301 (user 1) and 302 (user 21), and an audited bill 1000 whose row
 * holds multi-select operator fields. The SAP tests install their own IscFlowService answer
 * through Settings.bizService, and the unaudit tests seed pool tasks and requisitions tied to the
 * bill.
 */
package yem.wm.pc.common.moudle.require.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 需求申请单保存/提交/同步SAP/反审核。 */
public class RequirApplyOpsTest {
    private static final String BILL = "yem_pc_requirapplybill";
    /**
     * Plugin class names are the keys Operations.register uses to attach plugins to an operation.
     */
    private static final String OP = PcRequirApplyOpPlugin.class.getName();
    private static final String SUBMIT = PcRequirApplySubmitOpPlugin.class.getName();

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Settings.clear();
        Operations.register(BILL, "save", OP);
        // Order matters: on submit the general op plugin runs before the submit-specific one.
        Operations.register(BILL, "submit", OP, SUBMIT);
        Operations.register(BILL, "yem_purapply", OP);
        Operations.register(BILL, "unaudit", PcRequirapplybillOpPlugin.class.getName());
        put("bos_user", "{\"id\": 1, \"enable\": \"1\"}");
        put("bos_user", "{\"id\": 21, \"enable\": \"1\"}");
        put("bd_operator", "{\"id\": 301, \"operatorid\": " + ref("bos_user", 1) + ", \"invalid\": false}");
        put("bd_operator", "{\"id\": 302, \"operatorid\": " + ref("bos_user", 21) + ", \"invalid\": false}");
        // 已有单据带出多选字段的结构
        put(BILL, "{\"id\": 1000, \"billstatus\": \"C\", \"yem_pc_xqsq_wlmx\": [{\"yem_overallcontroln\": [{\"fbasedataid\": " + ref("bd_operator", 302)
                + "}], \"yem_planusern\": [{\"fbasedataid\": " + ref("bd_operator", 302) + "}], \"yem_purteamleadern\": [{\"fbasedataid\": "
                + ref("bd_operator", 302) + "}], \"yem_entryoperatorn\": [{\"fbasedataid\": " + ref("bd_operator", 301) + "}]}]}");
    }

    /**
     * Seeds purchase group 401 (type CGZ, requirement type B) with members 301 (user 1, never
     * leader) and 302 (user 21), whose leader flag is withLeader; entry ids equal the operator
     * ids.
     */
    private static void group(boolean withLeader) {
        put("bd_operatorgroup", "{\"id\": 401, \"operatorgrouptype\": \"CGZ\", \"yem_reqtype\": \"B\", \"enable\": \"1\", \"entryentity\": ["
                + "{\"id\": 301, \"operator\": " + ref("bos_user", 1) + ", \"yem_groupleader\": false, \"invalid\": false},"
                + "{\"id\": 302, \"operator\": " + ref("bos_user", 21) + ", \"yem_groupleader\": " + withLeader + ", \"invalid\": false}]}");
    }

    /**
     * Builds an unsaved bill from JSON, so save and submit can be run on it directly without a
     * stored row.
     */
    private static DynamicObject bill(String json) {
        return Data.fromJson(BILL, JSON.parseObject(json));
    }

    /**
     * Runs an operation on a single in-memory bill with no option object.
     */
    private static OperationResult run(String op, DynamicObject bill) {
        return Operations.execute(op, BILL, new DynamicObject[]{bill}, null);
    }

    /**
     * Returns the id of the first operator referenced by a multi-select field of a row.
     */
    private static long first(DynamicObject row, String field) {
        return row.getDynamicObjectCollection(field).get(0).getDynamicObject("fbasedataid").getLong("id");
    }

    @Test
    public void saveCodesRowsFromTheApprovalNumberAndSubmitAssignsTheUsersPurchaseGroup() {
        group(true);
        // The bill type number selects the project variant; "USER 7" contains a space, which the
        // next test shows is dropped from codes.
        DynamicObject bill = bill("{\"id\": 1101, \"billno\": \"XQ-XM-01\", \"yem_reqappnum\": \"USER 7\", \"yem_billtype\": "
                + "{\"_entity\": \"bos_billtype\", \"id\": 51, \"number\": \"yem_pc_reqapplybill_xm\"}, \"yem_pc_xqsq_wlmx\": [{\"id\": 1}, {\"id\": 2}]}");
        assertTrue(run("save", bill).isSuccess());
        DynamicObjectCollection rows = Store.get(BILL, 1101L).getDynamicObjectCollection("yem_pc_xqsq_wlmx");
        // A row's unique code is the bill number plus a dash and its 1-based position: the second
        // row of XQ-XM-01 gets XQ-XM-01-2.
        assertEquals("XQ-XM-01-2", rows.get(1).getString("yem_requniqcode"));

        // Submit is run by pk id, so it loads the bill saved above. The group leader 302 becomes
        // overall control and team leader, and operator 301, the other member, becomes the entry
        // operator.
        assertTrue(Operations.execute("submit", BILL, new Object[]{1101L}, null).isSuccess());
        DynamicObject row = Store.get(BILL, 1101L).getDynamicObjectCollection("yem_pc_xqsq_wlmx").get(0);
        assertEquals(302, first(row, "yem_overallcontroln"));
        assertEquals(302, first(row, "yem_purteamleadern"));
        assertEquals(301, first(row, "yem_entryoperatorn"));
    }

    @Test
    public void chineseInTheApprovalNumberCancelsAndSpacesAreDroppedFromRowCodes() {
        // Chinese characters in the approval number make save fail with the illegal-character
        // message.
        OperationResult bad = run("save", bill("{\"id\": 1, \"billno\": \"B1\", \"yem_reqappnum\": \"审批01\"}"));
        assertFalse(bad.isSuccess());
        assertEquals("需求审批号中包含非法字符，请检查！", bad.getMessage());

        // The purchase code comes from the approval number with spaces removed plus the row
        // position: "AB 12" gives AB12-1.
        assertTrue(run("save", bill("{\"id\": 2, \"billno\": \"B2\", \"yem_reqappnum\": \"AB 12\", \"yem_pc_xqsq_wlmx\": [{\"id\": 3}]}")).isSuccess());
        assertEquals("AB12-1", Store.get(BILL, 2L).getDynamicObjectCollection("yem_pc_xqsq_wlmx").get(0).getString("yem_purchasecode"));
    }

    @Test
    public void submitIsRefusedWhenTheUsersGroupHasNoLeader() {
        group(false);
        // Submitting an unsaved bill whose group has no leader fails, and since nothing was saved,
        // bill 5 never reaches the store.
        OperationResult r = run("submit", bill("{\"id\": 5, \"billno\": \"B5\", \"yem_reqappnum\": \"\", \"yem_billtype\": "
                + "{\"_entity\": \"bos_billtype\", \"id\": 53, \"number\": \"yem_pc_purestiddemand\"}, \"yem_pc_xqsq_wlmx\": [{\"id\": 6}]}"));
        assertFalse(r.isSuccess());
        assertTrue(Store.rows(BILL).stream().noneMatch(b -> b.getLong("id") == 5));
    }

    @Test
    public void sapSyncTakesTheFlowOfTheSourceSystemAndStoresItsAnswer() {
        List<String> flows = new ArrayList<>();
        // The stub records "flow args" for each call and reports success with number 10001 only
        // for argument [PR-1]; every other call gets a failure message.
        Settings.bizService("isc", "iscb", "IscFlowService", "execute", p -> {
            flows.add(p[0] + " " + p[1]);
            boolean ok = "[PR-1]".equals(String.valueOf(p[1]));
            return Map.of("output", Map.of("result", List.of(ok ? Map.of("success", true, "sapreturnnumber", "10001")
                    : Map.of("success", false, "message", "工厂未维护"))));
        });
        // The org's source system chooses the flow: org 1 (SAP100) leads to the TFM flow, org 2
        // (SAP200) to the plain one, as the recorded calls show.
        put("bos_org", "{\"id\": 1, \"yem_sourcesys\": \"SAP100\"}");
        put("bos_org", "{\"id\": 2, \"yem_sourcesys\": \"SAP200\"}");
        put(BILL, "{\"id\": 11, \"billno\": \"PR-1\", \"billstatus\": \"C\", \"org\": " + ref("bos_org", 1) + "}");
        put(BILL, "{\"id\": 12, \"billno\": \"PR-2\", \"billstatus\": \"C\", \"org\": " + ref("bos_org", 2) + "}");

        OperationResult ok = Operations.execute("yem_purapply", BILL, new Object[]{11L}, null);
        assertTrue(ok.isSuccess());
        assertEquals("同步成功", ok.getMessage());
        // On success the sync status becomes B and SAP's number is stored; on failure the status
        // becomes C and SAP's message goes to yem_syncsaplarge.
        assertEquals("B", Store.get(BILL, 11L).getString("yem_syncsapstatus"));
        assertEquals("10001", Store.get(BILL, 11L).getString("yem_sapretrunnumber"));

        OperationResult failed = Operations.execute("yem_purapply", BILL, new Object[]{12L}, null);
        assertFalse(failed.isSuccess());
        assertEquals("C", Store.get(BILL, 12L).getString("yem_syncsapstatus"));
        assertEquals("工厂未维护", Store.get(BILL, 12L).getString("yem_syncsaplarge"));
        assertEquals(List.of("YEM_CMOC_purApplicationTFM [PR-1]", "YEM_CMOC_purApplication [PR-2]"), flows);
    }

    @Test
    public void sapSyncReportsAnAnswerWithoutResultsAsFailure() {
        // An answer whose output has no result list is reported as a failure; org 3 has no row at
        // all.
        Settings.bizService("isc", "iscb", "IscFlowService", "execute", p -> Map.of("output", Map.of()));
        put(BILL, "{\"id\": 13, \"billno\": \"PR-3\", \"billstatus\": \"C\", \"org\": {\"_entity\": \"bos_org\", \"id\": 3}}");
        OperationResult r = Operations.execute("yem_purapply", BILL, new Object[]{13L}, null);
        assertEquals("接口返回值异常", r.getMessage());
        // The return number stays null because no result was read.
        assertNull(Store.get(BILL, 13L).get("yem_sapretrunnumber"));
    }

    @Test
    public void unauditIsBlockedByAllocatedTasksAndOtherwiseDeletesTasksAndRequisitions() {
        put(BILL, "{\"id\": 21, \"billno\": \"PR-21\", \"billstatus\": \"C\"}");
        put(BILL, "{\"id\": 22, \"billno\": \"PR-22\", \"billstatus\": \"C\"}");
        // Bill 21 has one unallocated task (A) and one requisition. Bill 22 has tasks in states A
        // and C, and the C task is what blocks its unaudit.
        put("yem_pc_reqpooltpl", "{\"id\": 31, \"yem_srcbillid\": \"21\", \"yem_demandstate\": \"A\"}");
        put("yem_pc_reqpooltpl", "{\"id\": 32, \"yem_srcbillid\": \"22\", \"yem_demandstate\": \"A\"}");
        put("yem_pc_reqpooltpl", "{\"id\": 33, \"yem_srcbillid\": \"22\", \"yem_demandstate\": \"C\"}");
        put("yem_pc_purrequisition", "{\"id\": 41, \"yem_sourcebillid\": 21}");

        OperationResult blocked = Operations.execute("unaudit", BILL, new Object[]{22L}, null);
        assertEquals("PR号为PR-22的分录行所对应任务池单据存在已分配，不允许反审核", blocked.getMessage());
        // Unauditing 21 deletes its task 31 and requisition 41 and sets the bill back to A,
        // leaving tasks 32 and 33.
        assertTrue(Operations.execute("unaudit", BILL, new Object[]{21L}, null).isSuccess());
        assertEquals(2, Store.rows("yem_pc_reqpooltpl").size());
        assertTrue(Store.rows("yem_pc_purrequisition").isEmpty());
        assertEquals("A", Store.get(BILL, 21L).getString("billstatus"));
    }

    @Test
    public void unauditIsCancelledAndTheTasksKeptWhenARequisitionCannotBeDeleted() {
        put(BILL, "{\"id\": 23, \"billno\": \"PR-23\", \"billstatus\": \"C\"}");
        put("yem_pc_reqpooltpl", "{\"id\": 34, \"yem_srcbillid\": \"23\", \"yem_demandstate\": \"A\"}");
        // Requisition 42 is in status C and cannot be deleted, so the whole unaudit fails: the
        // bill stays C and its task 34 is kept.
        put("yem_pc_purrequisition", "{\"id\": 42, \"billstatus\": \"C\", \"yem_sourcebillid\": 23}");

        assertFalse(Operations.execute("unaudit", BILL, new Object[]{23L}, null).isSuccess());
        assertEquals("C", Store.get(BILL, 23L).getString("billstatus"));
        assertEquals(1, Store.rows("yem_pc_reqpooltpl").size());
    }
}
