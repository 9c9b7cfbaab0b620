/*
 * Tests for vehicle archives, run against an in-memory store and operation registry that setUp
 * resets before each test. setUp registers the operation plugins for archive audit and unaudit and
 * for trailer audit. It also seeds lookup rows, two archives and one existing plate record. Each
 * test drives operations through run, which loads rows by id and executes one operation on the
 * whole batch. Results are read back through carno lookups by plate number or through Store.rows.
 * Because everything is reseeded each time, the tests do not depend on their order.
 */
package yem.wm.lg.trade.vehiclefile;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;
import stubs.host.TaskHost;

/** 车辆档案：审核生成或启用车牌号，反审核停用；挂车审核生成车牌号；定时任务注销已到报废日期的档案。 */
public class VehicleArchiveTest {
    /**
     * Plugin class name, registered by name for both the audit and the unaudit operation of the
     * archive entity.
     */
    private static final String OP = "yem.wm.lg.trade.vehiclefile.opplugin.op.VehiclefileOpPlugin";

    @Before
    public void setUp() {
        // Clearing both the store and the registrations first stops rows and plugins from an
        // earlier test leaking into this one.
        Store.clear();
        Operations.clear();
        Operations.register("yem_lg_vehiclefile", "audit", OP);
        Operations.register("yem_lg_vehiclefile", "unaudit", OP);
        Operations.register("yem_lg_trailerfms", "audit", "yem.wm.lg.trade.trailerfms.opplugin.op.TrailerfmsOpPlugin");
        put("bos_user", "{\"id\": 1, \"name\": \"管理员\"}");
        put("yem_lg_province", "{\"id\": 1, \"name\": \"粤\"}");
        put("yem_lg_carstatus", "{\"id\": 1, \"name\": \"正常\"}");
        put("yem_lg_carstatus", "{\"id\": 3, \"name\": \"注销\"}");
        put("yem_lg_reasonoff", "{\"id\": 1, \"name\": \"自动注销\"}");
        // Archive 1 has a province, a plate and a scrap date already past, and no plate record, so
        // its audit has to create one.
        put("yem_lg_vehiclefile", "{\"id\": 1, \"yem_provincialcode\": {\"_entity\": \"yem_lg_province\", \"id\": 1},"
                + " \"yem_vehiclenumber\": \"B12345\", \"yem_vehiclestatus\": {\"_entity\": \"yem_lg_carstatus\", \"id\": 1}, \"yem_scrapenddate\": \"2020-01-31\"}");
        // Archive 2 has no province and a scrap date far in the future, so the scheduled task must
        // leave it alone.
        put("yem_lg_vehiclefile", "{\"id\": 2, \"yem_vehiclenumber\": \"B67890\","
                + " \"yem_vehiclestatus\": {\"_entity\": \"yem_lg_carstatus\", \"id\": 1}, \"yem_scrapenddate\": \"2099-12-31\"}");
        // Plate record 20 is already linked to archive 2 but disabled ("0"), so auditing archive 2
        // should enable it rather than add a second record.
        put("yem_lg_carno", "{\"id\": 20, \"number\": \"B67890\", \"enable\": \"0\", \"yem_vehiclearchive\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 2}}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Finds the plate record whose number equals the given text, so assertions can reach plates
     * created during the test without knowing their ids.
     */
    private static DynamicObject carno(String number) {
        return BusinessDataServiceHelper.loadSingle("yem_lg_carno", new QFilter[] {new QFilter("number", "=", number)});
    }

    /**
     * Rows are loaded in the order of the ids and executed as one batch, so run(entity, op, 1, 2)
     * exercises the plugin on both archives in a single call.
     */
    private static void run(String entity, String op, long... ids) {
        DynamicObject[] rows = new DynamicObject[ids.length];
        for (int i = 0; i < ids.length; i++) {
            rows[i] = Store.get(entity, ids[i]);
        }
        Operations.execute(op, entity, rows, OperateOption.create());
    }

    @Test
    public void auditCreatesOrEnablesThePlateAndUnauditDisablesIt() {
        // Auditing archives 1 and 2 together covers both branches: a new plate for 1 and enabling
        // the existing plate for 2.
        run("yem_lg_vehiclefile", "audit", 1, 2);
        // 车牌号 = 省份简称 + 车牌
        DynamicObject created = carno("粤B12345");
        assertEquals("1", created.getString("enable"));
        assertEquals("C", created.getString("status"));
        assertEquals("yem_lg_vehiclefile", created.getString("yem_vehicletype"));
        // Archive 2 has no province, so its plate keeps the plain number "B67890" and matches the
        // seeded record.
        assertEquals("1", carno("B67890").getString("enable"));

        run("yem_lg_vehiclefile", "unaudit", 2);
        assertEquals("0", carno("B67890").getString("enable"));
        // The count is 2: the plate created for archive 1 plus record 20. This shows that unaudit
        // only sets enable to "0" and deletes nothing.
        assertEquals(2, Store.rows("yem_lg_carno").size());
    }

    @Test
    public void aTrailerGetsItsPlateOnlyOnce() {
        put("yem_lg_trailerfms", "{\"id\": 7, \"yem_vehiclenumber\": \"挂0321\"}");
        run("yem_lg_trailerfms", "audit", 7);
        // Auditing the same trailer a second time must not add another plate.
        run("yem_lg_trailerfms", "audit", 7);
        assertEquals("yem_lg_trailerfms", carno("挂0321").getString("yem_vehicletype"));
        // The 2 rows are seeded record 20 plus one trailer plate, which confirms the repeated
        // audit left the count unchanged.
        assertEquals(2, Store.rows("yem_lg_carno").size());
    }

    @Test
    public void theTaskDeregistersArchivesPastTheirScrapDate() {
        // Archives are audited first so that archive 1 has the plate "粤B12345" that the
        // deregistration record points to.
        run("yem_lg_vehiclefile", "audit", 1, 2);
        // The task takes an empty parameter map. It is expected to pick out archives whose
        // yem_scrapenddate has passed.
        TaskHost.run("yem.wm.lg.trade.vehiclefile.task.VehiclefileTaskPlugin", new HashMap<>());

        // Archive 1 (scrap date 2020-01-31) moves to the status row named 注销, while archive 2
        // (2099-12-31) keeps 正常.
        assertEquals("注销", Store.get("yem_lg_vehiclefile", 1L).getDynamicObject("yem_vehiclestatus").getString("name"));
        assertEquals("正常", Store.get("yem_lg_vehiclefile", 2L).getDynamicObject("yem_vehiclestatus").getString("name"));
        // Exactly one deregistration row is written. It holds the plate record, the seeded reason
        // row and the seeded user's name as yem_person.
        List<DynamicObject> cms = Store.rows("yem_lg_vehiclecms");
        assertEquals(1, cms.size());
        assertEquals("粤B12345", cms.get(0).getDynamicObject("yem_vehiclenumber").getString("number"));
        assertEquals("自动注销", cms.get(0).getDynamicObject("yem_logoutreason").getString("name"));
        assertEquals("管理员", cms.get(0).getString("yem_person"));

        // 已注销的档案不再处理
        TaskHost.run("yem.wm.lg.trade.vehiclefile.task.VehiclefileTaskPlugin", new HashMap<>());
        // The count is still 1 after a second run, so archives already deregistered are skipped
        // instead of being logged again.
        assertEquals(1, Store.rows("yem_lg_vehiclecms").size());
    }
}
