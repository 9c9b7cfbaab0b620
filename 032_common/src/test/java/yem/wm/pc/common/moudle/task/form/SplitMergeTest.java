/*
 * Drives the split, over-split and merge dialogs end to end through the host stubs and checks what
 * lands in the store. Most tests seed tasks with task(), which writes the same record into the
 * request pool and into one workbench list entity. open() then clicks a toolbar operation on that
 * list and returns the dialog it shows. Assertions read quantities back from the pool copy via
 * qty(), or scan Store rows for the new copy. Every dialog test relies on operator 301 and handle
 * log 6001 from setUp, while the last test calls the static status method directly on records
 * built from JSON.
 */
package yem.wm.pc.common.moudle.task.form;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.mul;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.container.Tab;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pc.common.moudle.task.list.PcDistributionListPlugin;

/** 任务拆分/超额拆分/合并。 */
public class SplitMergeTest {
    /**
     * Entity holding the request pool copy of every task; a split writes its new task here, and
     * qty() reads from it.
     */
    private static final String POOL = "yem_pc_reqpooltpl";

    /**
     * Store and Operations are static, so they are emptied before each test. Operator 301 is then
     * the handler on every seeded task and the pending user set in open(). Handle log 6001 belongs
     * to bill "5801", and it is the distribution log the split copy of 5801 is expected to carry
     * over.
     */
    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bd_operator", "{\"id\": 301, \"operatorid\": {\"_entity\": \"bos_user\", \"id\": 1}}");
        put("yem_pc_handlelog", "{\"id\": 6001, \"yem_billid\": \"5801\", \"yem_optype\": \"distribution\", \"yem_waithandlern\": [{\"fbasedataid\": " + ref("bd_operator", 301) + "}]}");
    }

    /**
     * Writes one task under the same id into the pool and into the given list entity, with applied
     * and surplus quantity both equal to qty and nothing executed yet. more is raw JSON spliced in
     * before the closing brace, so it must be empty or start with a comma, as the execution-row
     * arguments in the tests do.
     */
    private static void task(String list, long id, String number, double qty, String more) {
        for (String e : new String[]{POOL, list}) {
            put(e, "{\"id\": " + id + ", \"yem_number\": \"" + number + "\", \"yem_newdemandstate\": \"N\", \"yem_demandstate\": \"N\", \"yem_taskclose\": false,"
                    + " \"yem_trade\": false, \"yem_applyqty\": " + qty + ", \"yem_surplusqty\": " + qty + ", \"yem_totalexcuteqty\": 0.0,"
                    + " \"yem_entryoperatorn\": [{\"fbasedataid\": " + ref("bd_operator", 301) + "}], \"yem_planusern\": [{\"fbasedataid\": " + ref("bd_operator", 301) + "}]" + more + "}");
        }
    }

    /**
     * Opens the list with the distribution plugin, selects the ids, clicks op on the toolbar and
     * opens the first form the list showed, under the given dialog plugin. Dialog row i is filled
     * for the i-th id, so ids go in the order the dialog rows are expected.
     */
    private static FormHost open(String list, String op, String plugin, Long... ids) {
        ListHost h = new ListHost(list).control("tabap", Tab.class).plugins(PcDistributionListPlugin.class.getName());
        h.billList().setEntityId(list);
        h.open();
        h.selectIds((Object[]) ids).itemClick("tbmain", op, op);
        FormHost dialog = h.form().openShown(0, plugin).fields("yem_entryentity", "yem_surplus").open();
        for (int i = 0; i < ids.length; i++) {
            // 待处理人（主机把插件写入的 id 变成行）
            dialog.setValue("yem_pendingusern", mul("yem_pendingusern", "bd_operator", 301), i);
        }
        return dialog;
    }

    /**
     * Reads a quantity from the pool copy, not from the list entity the dialog was opened on.
     */
    private static BigDecimal qty(long id, String field) {
        return Store.get(POOL, id).getBigDecimal(field);
    }

    @Test
    public void aSplitLeavesTheRestOnTheTaskAndMakesACopyWithTheLogs() {
        task("yem_pc_mypurtask", 5801, "X-1", 10.0, ", \"yem_pc_rwc_zxmx\": [{\"yem_excutestatus\": \"A\", \"yem_excuteqty\": 4.0}, {\"yem_excutestatus\": \"B\", \"yem_excuteqty\": 2.0}]");
        FormHost h = open("yem_pc_mypurtask", "yem_split", PcReqtaskNewSpliteFormPlugin.class.getName(), 5801L);
        // Only the A-status execution row is offered as executable: 4, not 4 + 2.
        assertEquals(0, new BigDecimal("4").compareTo((BigDecimal) h.value("yem_excuteqty", 0)));
        h.setValue("yem_spiltqty", new BigDecimal("3"), 0);
        assertEquals(0, new BigDecimal("3").compareTo((BigDecimal) h.value("yem_surplus", 0)));
        h.click("btnok");

        // Splitting 3 off an applied quantity of 10 leaves 7 on the original, and its surplus is
        // expected at 3.
        assertEquals(0, new BigDecimal("7").compareTo(qty(5801, "yem_applyqty")));
        assertEquals(0, new BigDecimal("3").compareTo(qty(5801, "yem_surplusqty")));
        // The copy is the only pool row with another id; it keeps the task code and carries the
        // split quantity.
        DynamicObject copy = Store.rows(POOL).stream().filter(r -> r.getLong("id") != 5801).findFirst().get();
        assertEquals(0, new BigDecimal("3").compareTo(copy.getBigDecimal("yem_applyqty")));
        assertEquals("X-1", copy.getString("yem_number"));
        // Logs of the copy are matched by its new id; 5801's distribution log is expected to be
        // copied ahead of a new split log.
        List<String> copiedLogs = Store.rows("yem_pc_handlelog").stream().filter(l -> l.getLong("yem_billid") == copy.getLong("id"))
                .map(l -> l.getString("yem_optype")).collect(Collectors.toList());
        assertEquals(List.of("distribution", "split"), copiedLogs);
        assertTrue(h.isClosed());
    }

    @Test
    public void splitQuantitiesAreCheckedAgainstTheQuantityAndWhatIsStillExecutable() {
        task("yem_pc_mypurtask", 5801, "X-1", 10.0, ", \"yem_pc_rwc_zxmx\": [{\"yem_excutestatus\": \"A\", \"yem_excuteqty\": 4.0}]");
        FormHost h = open("yem_pc_mypurtask", "yem_split", PcReqtaskNewSpliteFormPlugin.class.getName(), 5801L);
        // Each entry is checked as soon as it is set: 12 exceeds the original 10, 10 equals it,
        // and 7 exceeds the executable 4, so all three are refused with their own tip.
        h.setValue("yem_spiltqty", new BigDecimal("12"), 0);
        h.setValue("yem_spiltqty", new BigDecimal("10"), 0);
        h.setValue("yem_spiltqty", new BigDecimal("7"), 0);
        // Confirming with 7 still in the row repeats the executable check, giving the fourth tip,
        // and no copy is written, so the pool keeps its single row.
        h.click("btnok");
        assertEquals(List.of("tip: 第1行拆分数量不能大于原数量!", "tip: 第1行拆分数量不能等于原数量！", "tip: 第1行拆分数量不能大于可执行数量!",
                "tip: 第1行拆分数量不能大于可执行数量!"), h.messages());
        assertEquals(1, Store.rows(POOL).size());
    }

    @Test
    public void aSplitRefusedOnConfirmIsSavedWhenConfirmedAgainAfterCorrection() {
        task("yem_pc_mypurtask", 5801, "X-1", 10.0, ", \"yem_pc_rwc_zxmx\": [{\"yem_excutestatus\": \"A\", \"yem_excuteqty\": 4.0}]");
        FormHost h = open("yem_pc_mypurtask", "yem_split", PcReqtaskNewSpliteFormPlugin.class.getName(), 5801L);
        h.setValue("yem_spiltqty", new BigDecimal("7"), 0);
        // The first confirm with 7 is refused because 7 exceeds the executable 4. The dialog stays
        // open, and the second confirm with 3 saves the split, leaving 10 - 3 = 7 and a second
        // pool row.
        h.click("btnok");
        h.setValue("yem_spiltqty", new BigDecimal("3"), 0);
        h.click("btnok");
        assertEquals(0, new BigDecimal("7").compareTo(qty(5801, "yem_applyqty")));
        assertEquals(2, Store.rows(POOL).size());
    }

    @Test
    public void anOverSplitCopyIsMarkedTradeAndTheOriginalKeepsItsQuantity() {
        task("yem_pc_mypurtask", 5802, "X-2", 5.0, "");
        FormHost h = open("yem_pc_mypurtask", "yem_oversplit", PcReqtaskNewSpliteFormPlugin.class.getName(), 5802L);
        // Over-split accepts the whole quantity 5 of a task with no execution rows; the copy is
        // flagged trade and the original's applied quantity stays at 5 instead of dropping to 0.
        h.setValue("yem_spiltqty", new BigDecimal("5"), 0);
        h.click("btnok");
        DynamicObject copy = Store.rows(POOL).stream().filter(r -> r.getLong("id") != 5802).findFirst().get();
        assertTrue(copy.getBoolean("yem_trade"));
        assertEquals(0, new BigDecimal("5").compareTo(copy.getBigDecimal("yem_applyqty")));
        assertEquals(0, new BigDecimal("5").compareTo(qty(5802, "yem_applyqty")));
    }

    @Test
    public void aMergeSumsIntoTheFirstTaskAndClosesTheOthers() {
        task("yem_pc_myrequiretask", 5803, "X-3", 6.0, "");
        task("yem_pc_myrequiretask", 5804, "X-3", 4.0, "");
        FormHost h = open("yem_pc_myrequiretask", "yem_merge", PcReqtaskSplitMergeFormPlugin.class.getName(), 5803L, 5804L);
        // Each selected row gets the merge advice before confirming; then 6 + 4 = 10 is summed
        // into 5803, the first selected id, and 5804 is closed with state M.
        h.setValue("yem_curhandleadvice", "合并", 0);
        h.setValue("yem_curhandleadvice", "合并", 1);
        h.click("btnok");
        DynamicObject kept = Store.get("yem_pc_myrequiretask", 5803L);
        DynamicObject closed = Store.get("yem_pc_myrequiretask", 5804L);
        assertEquals(0, new BigDecimal("10").compareTo(kept.getBigDecimal("yem_applyqty")));
        assertEquals("M", closed.getString("yem_newdemandstate"));
        assertTrue(closed.getBoolean("yem_taskclose"));
    }

    @Test
    public void statusFollowsExecutionWhenTheWholeQuantityIsExecuted() {
        // Fully executed (5 of 5) with one execution row in state B and one not gives demand state
        // Q.
        DynamicObject done = Data.fromJson(POOL, JSON.parseObject("{\"yem_applyqty\": 5.0, \"yem_totalexcuteqty\": 5.0, \"yem_newdemandstate\": \"N\", \"yem_pc_rwc_zxmx\": ["
                + "{\"yem_excutestatus\": \"A\", \"yem_executionstate\": \"A\"}, {\"yem_excutestatus\": \"A\", \"yem_executionstate\": \"B\"}]}"));
        PcReqtaskNewSpliteFormPlugin.setPurTaskStatus(done);
        assertEquals("Q", done.getString("yem_demandstate"));

        // When every execution row is in state B, the new demand state becomes R instead.
        DynamicObject cancelled = Data.fromJson(POOL, JSON.parseObject("{\"yem_applyqty\": 5.0, \"yem_totalexcuteqty\": 5.0, \"yem_pc_rwc_zxmx\": ["
                + "{\"yem_excutestatus\": \"A\", \"yem_executionstate\": \"B\"}]}"));
        PcReqtaskNewSpliteFormPlugin.setPurTaskStatus(cancelled);
        assertEquals("R", cancelled.getString("yem_newdemandstate"));

        // With 5 executed of 8 and no execution rows, a task marked Q is put back to demand state
        // N.
        DynamicObject reopened = Data.fromJson(POOL, JSON.parseObject("{\"yem_applyqty\": 8.0, \"yem_totalexcuteqty\": 5.0, \"yem_newdemandstate\": \"Q\"}"));
        PcReqtaskNewSpliteFormPlugin.setPurTaskStatus(reopened);
        assertEquals("N", reopened.getString("yem_demandstate"));
    }
}
