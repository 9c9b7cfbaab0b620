/*
 * Tests ReqapplybillToTaskpoolConvertPlugin.afterConvert on demand-pool rows built by hand. setUp
 * stores operator groups and operators and declares the multi-select fields of the pool and
 * handling-log entities. task builds a pool row of the project bill type with the handler fields
 * given as JSON, and convert passes rows straight to afterConvert. The tests check the state,
 * handler names, pending users and log rows that result from different sets of handlers.
 */
package yem.wm.pc.common.moudle.require.convert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static yem.wm.pc.common.PcData.put;
import static yem.wm.pc.common.PcData.ref;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.property.MulBasedataProp;
import stubs.host.Data;
import stubs.host.Store;

/** 需求行下推需求任务池：按采购员/组长/计划员逐级自动分配。 */
public class TaskpoolConvertTest {
    private static final String POOL = "yem_pc_reqpooltpl";

    @Before
    public void setUp() {
        Store.clear();
        // Operators 302 and 305 belong to purchase group 401, and 303 and 304 to plan group 402.
        put("bd_operatorgroup", "{\"id\": 401, \"name\": \"采购组\"}");
        put("bd_operatorgroup", "{\"id\": 402, \"name\": \"计划组\"}");
        put("bd_operator", "{\"id\": 302, \"operatorname\": \"组长甲\", \"operatorgrpid\": 401}");
        put("bd_operator", "{\"id\": 303, \"operatorname\": \"总控乙\", \"operatorgrpid\": 402}");
        put("bd_operator", "{\"id\": 304, \"operatorname\": \"计划员丙\", \"operatorgrpid\": 402}");
        put("bd_operator", "{\"id\": 305, \"operatorname\": \"采购员丁\", \"operatorgrpid\": 401}");
        // 任务池与处理日志的多选字段结构（实体元数据声明，库里没有行）
        EntityMetadataCache.clear();
        // Field names and base entities are given in pairs: three fields for the pool and one for
        // the log.
        declare(POOL, "yem_pendingusern", "bd_operator", "yem_entrygroupn", "bd_operatorgroup", "yem_purgroupn", "bd_operatorgroup");
        declare("yem_pc_handlelog", "yem_waithandlern", "bd_operator");
    }

    /** 实体的多选基础资料字段：字段名、基础资料实体，成对给出。 */
    private static void declare(String entity, String... fields) {
        BillEntityType type = new BillEntityType(entity);
        // The loop steps by two and reads fields[i + 1], so an odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            MulBasedataProp p = new MulBasedataProp();
            p.setName(fields[i]);
            p.setBaseEntityId(fields[i + 1]);
            type.addProperty(p);
        }
        EntityMetadataCache.register(type);
    }

    /** 项目需求申请单类型的任务池行（转换后的目标数据）。 */
    private static DynamicObject task(long id, String handlers) {
        // Every task starts in state A with source bill type 51, numbered yem_pc_reqapplybill_xm;
        // the handlers fragment is pasted in just before the closing brace.
        DynamicObject t = Data.fromJson(POOL, JSON.parseObject("{\"id\": " + id + ", \"yem_number\": \"XQ-" + id + "\", \"yem_demandstate\": \"A\", "
                + "\"yem_srcreqbilltype\": {\"_entity\": \"bos_billtype\", \"id\": 51, \"number\": \"yem_pc_reqapplybill_xm\"}" + handlers + "}"));
        Store.fillRefs(t);
        return t;
    }

    private static String mul(String field, long... ids) {
        // The fragment starts with ", " so it can follow the previous key; no ids gives an empty
        // array.
        StringBuilder sb = new StringBuilder(", \"" + field + "\": [");
        for (int i = 0; i < ids.length; i++) {
            sb.append(i > 0 ? "," : "").append("{\"fbasedataid\": ").append(ref("bd_operator", ids[i])).append("}");
        }
        return sb.append("]").toString();
    }

    private static void convert(DynamicObject... targets) {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (int i = 0; i < targets.length; i++) {
            // Each target is added to the set under the pool entity, with its position as index.
            set.add(POOL, new ExtendedDataEntity(targets[i], i, 0));
        }
        // afterConvert is called directly on a new plugin instance, with the built set as its only
        // input.
        new ReqapplybillToTaskpoolConvertPlugin().afterConvert(new AfterConvertEventArgs(set));
    }

    private static List<Long> pending(long id) {
        return Store.get(POOL, id).getDynamicObjectCollection("yem_pendingusern").stream()
                .map(r -> r.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toList());
    }

    @Test
    public void projectLinesGoToTheirBuyersAndDropToTheTeamLeaderWhenThereIsNone() {
        // Task 1 has buyer 305, leader 302 and planner 304; task 2 has the same leader and planner
        // but no buyer.
        convert(task(1, mul("yem_entryoperatorn", 305) + mul("yem_purteamleadern", 302) + mul("yem_planusern", 304)),
                task(2, mul("yem_purteamleadern", 302) + mul("yem_planusern", 304)));
        DynamicObject first = Store.get(POOL, 1L);
        // With a buyer, the line moves to state G, gets the buyer's and leader's names as text,
        // takes purchase group 401 from the buyer and waits on 305 alone.
        assertEquals("G", first.getString("yem_demandstate"));
        assertEquals("采购员丁", first.getString("yem_puruserntext"));
        assertEquals("组长甲", first.getString("yem_purleaderntext"));
        assertEquals(401L, first.getDynamicObjectCollection("yem_purgroupn").get(0).getDynamicObject("fbasedataid").getLong("id"));
        assertEquals(List.of(305L), pending(1));

        // With no buyer the line moves to state E and waits on leader 302.
        assertEquals("E", Store.get(POOL, 2L).getString("yem_demandstate"));
        assertEquals(List.of(302L), pending(2));
        // Exactly two log rows with operator type H are written for the two lines.
        assertEquals(2, Store.rows("yem_pc_handlelog").stream().filter(l -> "H".equals(l.getString("yem_operatortype"))).count());
    }

    @Test
    public void aLineWithOnlyOverallControlKeepsItsStateAndIsLoggedToOverallControl() {
        DynamicObject t = task(3, mul("yem_overallcontroln", 303));
        convert(t);
        // With only overall control 303 the stored state stays A.
        assertEquals("A", Store.get(POOL, 3L).getString("yem_demandstate"));
        // The advice is read from the passed object t, which the plugin set directly.
        assertEquals("系统自动分配", t.getString("yem_curhandleadvice"));
        DynamicObject log = Store.rows("yem_pc_handlelog").stream().filter(l -> l.getLong("yem_billid") == 3).findFirst().get();
        // The log row for bill 3 lists 303 as the handler it waits on.
        assertEquals(303L, log.getDynamicObjectCollection("yem_waithandlern").get(0).getDynamicObject("fbasedataid").getLong("id"));
    }

    @Test
    public void aLineWithNobodyIsNeitherSavedNorLogged() {
        convert(task(4, ""));
        // A line with no handlers is not stored, and no log row is written.
        assertTrue(Store.rows(POOL).stream().noneMatch(r -> r.getLong("id") == 4));
        assertTrue(Store.rows("yem_pc_handlelog").isEmpty());
    }
}
