/*
 * Tests that the audit and unaudit operation plugins for accidents, repair and maintenance,
 * violations and device requisitions write rows into vehicle archive 1 and remove them again.
 * Operations runs the registered plugins on bills placed in Store, and the tests then read the
 * archive's entries back from Store. A third test runs the accident inquiry report through
 * ReportHost with different filters and compares the accident numbers it lists. Plate 20 is linked
 * to archive 1 and plate 21 has no archive, which covers the case where nothing is written.
 */
package yem.wm.lg.trade.accident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.ReportHost;
import stubs.host.Store;

/** 车辆事件反写车辆档案：事故、维修保养、违章、设备领用审核写分录、反审核删除；事故查询报表。 */
public class VehicleEventsTest {
    /**
     * Prefix joined to each relative plugin class name below.
     */
    private static final String P = "yem.wm.lg.trade.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // Audit and unaudit map to the same plugin class, which handles both operations.
        register("yem_lg_accident", "accident.opplugin.op.AccidentOpPlugin");
        register("yem_lg_vmrm", "vmrm.opplugin.op.VmrmOpPlugin");
        register("yem_lg_vviolationm", "vviolationm.opplugin.op.VviolationmOpPlugin");
        register("yem_lg_vrq", "vrq.opplugin.op.VrqOpPlugin");
        put("bd_material", "{\"id\": 1, \"name\": \"钢卷\"}");
        put("yem_lg_vehiclefile", "{\"id\": 1, \"number\": \"VF-001\"}");
        put("yem_lg_carno", "{\"id\": 20, \"number\": \"粤B12345\", \"yem_vehiclearchive\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
        // Plate 21 has no yem_vehiclearchive, so getVehicle-style lookups for it end with null.
        put("yem_lg_carno", "{\"id\": 21, \"number\": \"粤B00000\"}");
    }

    private static void register(String entity, String op) {
        Operations.register(entity, "audit", P + op);
        Operations.register(entity, "unaudit", P + op);
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Boxes the long ids into primary keys and fails the test unless the operation reports
     * success.
     */
    private static void run(String op, String entity, long... ids) {
        Object[] pks = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pks[i] = ids[i];
        }
        assertTrue(Operations.execute(op, entity, pks, null).isSuccess());
    }

    /**
     * Reads archive 1 from Store on every call, so each assertion sees the latest saved entries.
     */
    private static DynamicObjectCollection entry(String key) {
        return Store.get("yem_lg_vehiclefile", 1L).getDynamicObjectCollection(key);
    }

    @Test
    public void eachAuditedEventAddsItsArchiveRowAndUnauditRemovesOnlyThatBillsRows() {
        put("yem_lg_accident", "{\"id\": 301, \"billstatus\": \"B\", \"yem_licenseplate\": {\"_entity\": \"yem_lg_carno\", \"id\": 20},"
                + " \"yem_certificateno\": \"SG-001\", \"yem_accidentloc\": \"北仑\", \"yem_loadedgoods\": [{\"fbasedataid\": {\"_entity\": \"bd_material\", \"id\": 1}}]}");
        put("yem_lg_accident", "{\"id\": 302, \"billstatus\": \"B\", \"yem_licenseplate\": {\"_entity\": \"yem_lg_carno\", \"id\": 20}, \"yem_certificateno\": \"SG-002\"}");
        put("yem_lg_vmrm", "{\"id\": 401, \"billstatus\": \"B\", \"yem_vehiclecardno\": {\"_entity\": \"yem_lg_carno\", \"id\": 20}, \"yem_repairreason\": \"换胎\"}");
        put("yem_lg_vviolationm", "{\"id\": 501, \"billstatus\": \"B\", \"yem_carnumber\": {\"_entity\": \"yem_lg_carno\", \"id\": 20}, \"yem_ticketno\": \"T-1\"}");
        // The requisition references archive 1 directly rather than through a plate.
        put("yem_lg_vrq", "{\"id\": 601, \"billstatus\": \"B\", \"yem_vehiclefile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1},"
                + " \"yem_lg_czsply_lyxx\": [{\"yem_material\": {\"_entity\": \"bd_material\", \"id\": 1}, \"yem_quantity\": 2.0, \"yem_actualusagedate\": \"2024-06-10\"}]}");
        // Auditing 301 and 302 in one call writes one accident row for each. Row 0 belongs to 301.
        run("audit", "yem_lg_accident", 301, 302);
        run("audit", "yem_lg_vmrm", 401);
        run("audit", "yem_lg_vviolationm", 501);
        run("audit", "yem_lg_vrq", 601);

        DynamicObject accident = entry("yem_lg_cldagl_sggl").get(0);
        assertEquals("SG-001", accident.getString("yem_certificateno"));
        assertEquals("钢卷", accident.getDynamicObjectCollection("yem_cargoinstalled").get(0).getDynamicObject("fbasedataid").getString("name"));
        assertEquals(301L, accident.getLong("yem_accidentid"));
        assertEquals("换胎", entry("yem_lg_cldagl_wxbygl").get(0).getString("yem_repairreason"));
        assertEquals(401L, entry("yem_lg_cldagl_wxbygl").get(0).getLong("yem_vmrmid"));
        assertEquals("T-1", entry("yem_lg_cldagl_wzgl").get(0).getString("yem_ticketno"));
        DynamicObject device = entry("yem_lg_cldagl_czsbgl").get(0);
        assertEquals(0, device.getBigDecimal("yem_quantity").compareTo(new java.math.BigDecimal("2")));
        // The archive's receive time is the actual usage date from the requisition row.
        assertEquals(Store.get("yem_lg_vrq", 601L).getDynamicObjectCollection("yem_lg_czsply_lyxx").get(0).getDate("yem_actualusagedate"),
                device.getDate("yem_receivetime"));

        // Unauditing 301 removes only its row and leaves 302's row in place. The repair row
        // remains because bill 401 is not unaudited.
        run("unaudit", "yem_lg_accident", 301);
        run("unaudit", "yem_lg_vrq", 601);
        assertEquals(1, entry("yem_lg_cldagl_sggl").size());
        assertEquals("SG-002", entry("yem_lg_cldagl_sggl").get(0).getString("yem_certificateno"));
        assertTrue(entry("yem_lg_cldagl_czsbgl").isEmpty());
        assertEquals(1, entry("yem_lg_cldagl_wxbygl").size());
    }

    @Test
    public void aPlateWithoutArchiveOrARequisitionWithoutRowsWritesNothing() {
        // Accident 303 uses plate 21, which has no archive. Requisition 602 has no usage rows.
        put("yem_lg_accident", "{\"id\": 303, \"billstatus\": \"B\", \"yem_licenseplate\": {\"_entity\": \"yem_lg_carno\", \"id\": 21}}");
        put("yem_lg_vrq", "{\"id\": 602, \"billstatus\": \"B\", \"yem_vehiclefile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
        run("audit", "yem_lg_accident", 303);
        run("audit", "yem_lg_vrq", 602);
        // The audit still succeeds and moves the bill to status C.
        assertEquals("C", Store.get("yem_lg_accident", 303L).getString("billstatus"));
        // No logged operation mentions yem_lg_vehiclefile, so the archive was never saved.
        assertEquals("[]", Operations.log().stream().filter(l -> l.contains("yem_lg_vehiclefile")).collect(java.util.stream.Collectors.toList()).toString());
    }

    @Test
    public void theAccidentReportListsAuditedAccidentsByPlateTimeAndNumber() {
        // Accidents 301 and 302 are audited (C), while 303 has status B and is left out of every
        // result below.
        put("yem_lg_accident", "{\"id\": 301, \"billstatus\": \"C\", \"yem_licenseplate\": {\"_entity\": \"yem_lg_carno\", \"id\": 20},"
                + " \"yem_certificateno\": \"SG-002\", \"yem_accidentdate\": \"2024-05-12 14:30:00\", \"yem_remark\": \"追尾\"}");
        put("yem_lg_accident", "{\"id\": 302, \"billstatus\": \"C\", \"yem_licenseplate\": {\"_entity\": \"yem_lg_carno\", \"id\": 21},"
                + " \"yem_certificateno\": \"SG-001\", \"yem_accidentdate\": \"2024-05-20 08:00:00\"}");
        put("yem_lg_accident", "{\"id\": 303, \"billstatus\": \"B\", \"yem_licenseplate\": {\"_entity\": \"yem_lg_carno\", \"id\": 20},"
                + " \"yem_certificateno\": \"SG-003\", \"yem_accidentdate\": \"2024-05-13 08:00:00\"}");
        assertEquals("[SG-001, SG-002]", numbers(null));
        // The plate filter keeps only audited accidents on plate 20, which is 301 alone.
        assertEquals("[SG-002]", numbers("{\"yem_licenseplateq\": {\"_entity\": \"yem_lg_carno\", \"id\": 20}}"));
        // 结束时间不含当天零点之后
        assertEquals("[SG-002]", numbers("{\"yem_accidenttime_s\": \"2024-05-01\", \"yem_accidenttime_e\": \"2024-05-20\"}"));
        assertEquals("[SG-001, SG-002]", numbers("{\"yem_accidenttime_s\": \"2024-05-01\"}"));
        // Filtering by accident number keeps only SG-001.
        assertEquals("[SG-001]", numbers("{\"yem_accidentno\": \"SG-001\"}"));
    }

    /**
     * Builds a fresh report for each call, applies the optional JSON filter and returns the "no"
     * column of each row in the order the report lists them.
     */
    private static String numbers(String filter) {
        ReportHost r = new ReportHost("yem_lg_incidentinquiry").listPlugin(P + "incidentinquiry.report.IncidentinquiryReptListPlugin")
                .columns("no", "yem_licenseplate", "yem_accidentdate", "yem_remarks");
        if (filter != null) {
            r.filter(filter);
        }
        r.open();
        r.search();
        List<Object> no = new ArrayList<>();
        for (Map<String, Object> row : r.rows()) {
            no.add(row.get("no"));
        }
        return no.toString();
    }
}
