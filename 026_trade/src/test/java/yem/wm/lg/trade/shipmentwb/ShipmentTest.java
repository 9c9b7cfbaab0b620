/*
 * Tests the shipment workbench and transport order bills together with the logistics plan they
 * write back to. setUp seeds vehicles, car numbers, a trailer and plan 801, whose first goods row
 * has vehicle lines for tasks T1 and T2. It also seeds workbench 901, where row 9101 already has
 * order YS-000 (1001) with T1 and T2 and row 9102 has unissued task T3, and order 1001 itself.
 * Tests open bills in a FormHost, import entries, or execute submit and delete. They then read the
 * Store to see which statuses, quantities and mileage changed on the workbench, the plan, the
 * order and the vehicle files.
 */
package yem.wm.lg.trade.shipmentwb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 发运工作台与运输单：车辆重复校验、下发生成运输单并回写、到货回填与导入回写、删除运输单撤销回写。 */
public class ShipmentTest {
    private static final String WB = "yem_lg_shipmentwb";
    private static final String TS = "yem_lg_transportation";
    private static final String WB_PLUGIN = "yem.wm.lg.trade.shipmentwb.from.ShipmentwbBillPlugin";
    private static final String TS_PLUGIN = "yem.wm.lg.trade.transportation.form.TransportationBillPlugin";
    /**
     * Task ids shared across bills: the same value is the workbench task id, the plan line's
     * yem_srcentrytryid and the order task's yem_srcentrytryid, which links the three.
     */
    private static final long T1 = 1900000000000009201L;
    private static final long T2 = 1900000000000009202L;
    private static final long T3 = 1900000000000009203L;

    @Before
    public void setUp() {
        // Store, operations and conversion rules are reset; the tests rely on the plugins for
        // workbench submit and transport-order delete.
        Store.clear();
        Operations.clear();
        Convert.clear();
        Operations.register(WB, "submit", "yem.wm.lg.trade.shipmentwb.opplugin.op.ShipmentwbOpPlugin");
        Operations.register(TS, "delete", "yem.wm.lg.trade.transportation.opplugin.op.TransportationOpPlugin");
        put("bd_material", "{\"id\": 2, \"name\": \"铝锭\"}");
        put("bd_measureunits", "{\"id\": 1, \"name\": \"吨\"}");
        put("yem_lg_carstatus", "{\"id\": 2, \"name\": \"在途\"}");
        // Vehicle 1 starts at 50000; deleting order 1001, whose T1 task on this vehicle has
        // mileage 220, must bring it to 49780.
        put("yem_lg_vehiclefile", "{\"id\": 1, \"number\": \"VF-001\", \"yem_totalmileage\": 50000.0}");
        put("yem_lg_vehiclefile", "{\"id\": 4, \"number\": \"VF-004\", \"yem_totalmileage\": 18000.0}");
        put("yem_lg_trailerfms", "{\"id\": 7, \"billno\": \"TF-001\"}");
        put("yem_lg_carno", "{\"id\": 20, \"number\": \"粤B12345\"}");
        put("yem_lg_carno", "{\"id\": 23, \"number\": \"粤B67890\"}");
        // This trailer car number refers to trailer file 7, which issue later records on vehicle
        // 4.
        put("yem_lg_carno", "{\"id\": 22, \"number\": \"粤挂0321\", \"yem_vehiclearchive\": {\"_entity\": \"yem_lg_trailerfms\", \"id\": 7}}");
        // Plan 801 at status A. Goods row 8101 has two vehicle lines with quantity 30, car status
        // B and nothing arrived, tied to T1 and T2; goods row 8102 has no lines yet.
        put("yem_lg_logistics", "{\"id\": 801, \"yem_logisticsstatus\": \"A\", \"yem_lg_materialinfo\": ["
                + "{\"id\": 8101, \"yem_lg_wlwt_cl\": [{\"yem_carqty\": 30.0, \"yem_arrcarqty\": 0.0, \"yem_statuscar\": \"B\", \"yem_srcentrytryid\": " + T1 + "},"
                + " {\"yem_carqty\": 30.0, \"yem_arrcarqty\": 0.0, \"yem_statuscar\": \"B\", \"yem_srcentrytryid\": " + T2 + "}]}, {\"id\": 8102}]}");
        // Workbench 901: row 9101 carries order number YS-000 with T1 (car 20) and T2 (car 23) on
        // vehicle 1. Row 9102 has no order number, a material and unit, and T3 on car 20 with
        // vehicle 4.
        put(WB, "{\"id\": 901, \"billno\": \"GZT-001\", \"billstatus\": \"A\", \"yem_sourcebillid\": 801, \"yem_lg_materialinfo\": ["
                + "{\"id\": 9101, \"yem_srcbillid\": 801, \"yem_srcentryid\": 8101, \"yem_shippingnumber\": \"YS-000\", \"yem_lg_ysrwgzt_ysrw\": ["
                + task(T1, 20, 1) + ", " + task(T2, 23, 1) + "]},"
                + "{\"id\": 9102, \"yem_srcbillid\": 801, \"yem_srcentryid\": 8102, \"yem_shippingnumber\": \"\", \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 2},"
                + " \"yem_baseunit\": {\"_entity\": \"bd_measureunits\", \"id\": 1}, \"yem_lg_ysrwgzt_ysrw\": [" + task(T3, 20, 4) + "]}]}");
        // Order 1001 mirrors row 9101: task 10011 is T1 on vehicle 1 with mileage 220, and task
        // 10012 is T2 with no vehicle and mileage 0, both at status A.
        put(TS, "{\"id\": 1001, \"billno\": \"YS-000\", \"billstatus\": \"A\", \"yem_sourcebillid\": 901, \"yem_lg_materialinfo\": [{\"id\": 10010,"
                + " \"yem_srcbillid\": 901, \"yem_srcentryid\": 9101, \"yem_lg_ysd_ysrw\": ["
                + "{\"id\": 10011, \"yem_srcentrytryid\": " + T1 + ", \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}, \"yem_vehicleweight\": 30.0, \"yem_status\": \"A\", \"yem_mileage\": 220.0},"
                + "{\"id\": 10012, \"yem_srcentrytryid\": " + T2 + ", \"yem_vehicleweight\": 30.0, \"yem_status\": \"A\", \"yem_mileage\": 0.0}]}]}");
    }

    /**
     * Task row at status B with weight 30 and nothing arrived; car and vehicle are ids of seeded
     * car numbers and vehicle files.
     */
    private static String task(long id, long car, long vehicle) {
        return "{\"id\": " + id + ", \"yem_carno\": {\"_entity\": \"yem_lg_carno\", \"id\": " + car + "}, \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": "
                + vehicle + "}, \"yem_vehicleweight\": 30.0, \"yem_actualarrivalqty\": 0.0, \"yem_status\": \"B\"}";
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open(String entity, String plugin, long id) {
        return new FormHost(entity).bill().plugins(plugin).data(Store.get(entity, id)).open();
    }

    /** 用户引入分录：导入前事件，然后表单重新绑定数据 */
    private static void importEntry(FormHost h, String json) {
        // Keys are entry names; each value array becomes a mutable list, and LinkedHashMap keeps
        // the input order.
        JSONObject rows = JSON.parseObject(json);
        Map<String, List<Object>> data = new LinkedHashMap<>();
        rows.keySet().forEach(k -> data.put(k, new ArrayList<>(rows.getJSONArray(k))));
        BeforeImportEntryEventArgs e = new BeforeImportEntryEventArgs(h.getView(), data);
        // Listeners are copied first, so a listener that changes the listener list during the
        // event does not break the loop.
        for (IDataModelChangeListener l : new ArrayList<>(h.getModel().getListeners())) {
            l.beforeImportEntry(e);
        }
        EventObject evt = new EventObject(h.getView());
        h.getView().fire(p -> p.afterBindData(evt));
    }

    /**
     * Plan 801 vehicle line: material picks the goods row, row the line inside it.
     */
    private static DynamicObject planRow(int material, int row) {
        return Store.get("yem_lg_logistics", 801L).getDynamicObjectCollection("yem_lg_materialinfo").get(material)
                .getDynamicObjectCollection("yem_lg_wlwt_cl").get(row);
    }

    private static DynamicObjectCollection tasks(long wb, int material) {
        return Store.get(WB, wb).getDynamicObjectCollection("yem_lg_materialinfo").get(material).getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");
    }

    /**
     * Compares by value, so 29.5 and 29.50 give 0; a field that is not a BigDecimal fails with
     * ClassCastException.
     */
    private static int cmp(String expected, Object actual) {
        return new BigDecimal(expected).compareTo((BigDecimal) actual);
    }

    @Test
    public void issuingAGoodsRowPushesATransportOrderAndPutsItsVehiclesInTransit() {
        // Conversion rule: workbench id into yem_sourcebillid, fixed number YS-001, and each goods
        // row id into the order row's yem_srcentryid.
        Convert.register("2273983445187196928", WB, TS).map("yem_sourcebillid", "id").constant("billno", "YS-001")
                .entry("yem_lg_materialinfo", "yem_lg_materialinfo").map("yem_lg_materialinfo.yem_srcentryid", "yem_lg_materialinfo.id");
        DynamicObject wb = Store.get(WB, 901L);
        // T3 gets trailer file 7 and is saved before the form opens, so issue can record the
        // trailer on vehicle 4.
        DynamicObject t3 = wb.getDynamicObjectCollection("yem_lg_materialinfo").get(1).getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw").get(0);
        t3.set("yem_trailerprofile", Store.get("yem_lg_trailerfms", 7L));
        Store.put(wb);
        FormHost h = open(WB, WB_PLUGIN, 901L);
        // Issuing with no selection only shows a message.
        h.invokeOperation("ysrwgzt_rwxf");
        assertEquals("[message: 请至少选择一行！！！]", h.messages().toString());

        ((EntryGrid) h.control("yem_lg_materialinfo")).selectRows(1);
        // Row 9102, which has no order yet, is selected both in the grid control and in the model.
        h.selectRow("yem_lg_materialinfo", 1);
        h.invokeOperation("ysrwgzt_rwxf");
        // The new order number is written back to row 9102, and the order joins 1001 in the store.
        assertEquals("YS-001", Store.get(WB, 901L).getDynamicObjectCollection("yem_lg_materialinfo").get(1).getString("yem_shippingnumber"));
        assertEquals(2, Store.rows(TS).size());
        assertEquals("B", tasks(901L, 1).get(0).getString("yem_status"));
        // Plan goods row 8102 now has a vehicle line for T3 at car status B, and the plan moves
        // from A to B.
        DynamicObject plan = planRow(1, 0);
        assertEquals((Object) T3, plan.get("yem_srcentrytryid"));
        assertEquals("B", plan.getString("yem_statuscar"));
        assertEquals("B", Store.get("yem_lg_logistics", 801L).getString("yem_logisticsstatus"));
        // Vehicle 4, T3's vehicle, is set in transit and gets a trailer row with the trailer's car
        // number.
        DynamicObject vehicle = Store.get("yem_lg_vehiclefile", 4L);
        assertEquals("在途", vehicle.getDynamicObject("yem_vehiclestatus").getString("name"));
        assertEquals("粤挂0321", vehicle.getDynamicObjectCollection("yem_lg_cldagl_glgcxx").get(0).getDynamicObject("yem_trailercardnum").getString("number"));

        // 已有运输单的行不能再下发
        try {
            // Row 9102 now has an order number, so a second issue throws.
            h.invokeOperation("ysrwgzt_rwxf");
            fail("pushed twice");
        } catch (KDBizException e) {
            assertEquals("当前行已存在运输单", e.getMessage());
        }
    }

    @Test
    public void submitRefusesTheSameVehicleTwiceInOneGoodsRowAndANewTaskRowTakesItsGoods() {
        // Workbench 902 repeats car 20 in tasks 1 and 3 of the first goods row. The second row's
        // car 20 is not reported, because repeats are checked per goods row.
        put(WB, "{\"id\": 902, \"billstatus\": \"A\", \"yem_lg_materialinfo\": [{\"yem_lg_ysrwgzt_ysrw\": [" + task(1L, 20, 1) + ", " + task(2L, 22, 1)
                + ", " + task(3L, 20, 1) + "]}, {\"yem_lg_ysrwgzt_ysrw\": [" + task(4L, 20, 1) + "]}]}");
        OperationResult r = Operations.execute("submit", WB, new Object[] {902L}, null);
        assertFalse(r.isSuccess());
        // Goods row and task row are counted from 1: the repeat is goods row 1, task row 3, with
        // car 20's number.
        assertEquals("商品明细第1行, 车辆重复：运输任务第3行车牌号粤B12345。", r.getMessage());
        // Save is not blocked by the repeated vehicle.
        assertTrue(Operations.execute("save", WB, new Object[] {902L}, null).isSuccess());
        // 901 repeats car 20 only across different goods rows (T1 in 9101, T3 in 9102), so it
        // submits.
        assertTrue(Operations.execute("submit", WB, new Object[] {901L}, null).isSuccess());

        FormHost h = open(WB, WB_PLUGIN, 901L);
        h.selectRow("yem_lg_materialinfo", 1);
        // A task row added under goods row 9102 starts at status A and takes the row's material
        // and unit as cargo name and unit.
        int row = h.addRow("yem_lg_ysrwgzt_ysrw");
        DynamicObject added = h.getModel().getEntryEntity("yem_lg_ysrwgzt_ysrw").get(row);
        assertEquals("A", added.getString("yem_status"));
        assertEquals("铝锭", added.getDynamicObject("yem_cargoname").getString("name"));
        assertEquals("吨", added.getDynamicObject("yem_unit").getString("name"));
    }

    @Test
    public void arrivalEnteredOnTheTransportOrderGoesBackToTheWorkbenchAndThePlan() {
        // The task entry is a child of the goods entry, so selecting goods row 0 scopes the tasks
        // the backfill works on.
        FormHost h = new FormHost(TS).bill().plugins(TS_PLUGIN).subEntry("yem_lg_ysd_ysrw", "yem_lg_materialinfo").data(Store.get(TS, 1001L)).open();
        h.selectRow("yem_lg_materialinfo", 0);
        // The backfill button opens a form with the selected goods row id 10010 as srcEntryRowId.
        h.itemClick("yem_ysrw_ysrwtool", "yem_ysrw_backfillarrival");
        assertEquals((Object) 10010L, h.lastShownForm().getCustomParam("srcEntryRowId"));
        // The opened form lists both tasks of that goods row.
        FormHost d = h.openShown(0, "yem.wm.lg.trade.transportation.form.TransportationFormPlugin").open();
        assertEquals(2, d.getModel().getEntryEntity("yem_lg_ysdhtbd_ysrw").size());
        // Only the first task gets an arrival quantity and time before btnok.
        d.setValue("yem_actualarrivalqty", new BigDecimal("29.5"), 0);
        d.setValue("yem_actualarrivaltime", new java.util.Date(0), 0);
        d.click("btnok");

        assertTrue(d.isClosed());
        DynamicObject order = Store.get(TS, 1001L).getDynamicObjectCollection("yem_lg_materialinfo").get(0).getDynamicObjectCollection("yem_lg_ysd_ysrw").get(0);
        // Order task T1 goes to C with damage 30 - 29.5 = 0.5.
        assertEquals("C", order.getString("yem_status"));
        assertEquals(0, cmp("0.5", order.get("yem_landdamage")));
        assertEquals("C", tasks(901L, 0).get(0).getString("yem_status"));
        assertEquals(0, cmp("29.5", tasks(901L, 0).get(0).get("yem_actualarrivalqty")));
        assertEquals(0, cmp("29.5", planRow(0, 0).get("yem_arrcarqty")));
        assertEquals(0, cmp("0.5", planRow(0, 0).get("yem_injure")));
        // T2 has no arrival and keeps status B.
        assertEquals("B", tasks(901L, 0).get(1).getString("yem_status"));
    }

    @Test
    public void importedArrivalsAreWrittenBackOnceFromEitherBill() {
        FormHost ts = open(TS, TS_PLUGIN, 1001L);
        // Import on the order: task 10012 (T2) gets 28 arrived.
        importEntry(ts, "{\"yem_lg_materialinfo\": [{\"id\": 10010, \"yem_lg_ysd_ysrw\": [{\"id\": 10012, \"yem_actualarrivalqty\": 28.0,"
                + " \"yem_actualarrivaltime\": \"2024-06-20 16:00:00\"}]}]}");
        // T2 becomes C on the workbench and on its plan line, and the plan itself moves to C.
        assertEquals("C", tasks(901L, 0).get(1).getString("yem_status"));
        assertEquals(0, cmp("28", planRow(0, 1).get("yem_arrcarqty")));
        assertEquals("C", planRow(0, 1).getString("yem_statuscar"));
        assertEquals("C", Store.get("yem_lg_logistics", 801L).getString("yem_logisticsstatus"));

        FormHost wb = open(WB, WB_PLUGIN, 901L);
        importEntry(wb, "{\"yem_lg_materialinfo\": [{\"id\": 9101, \"yem_lg_ysrwgzt_ysrw\": [{\"id\": " + T1 + ", \"yem_actualarrivalqty\": 29.8,"
                + " \"yem_actualarrivaltime\": \"2024-06-20 11:00:00\"}]}]}");
        assertEquals(0, cmp("29.8", planRow(0, 0).get("yem_arrcarqty")));
        DynamicObject order = Store.get(TS, 1001L).getDynamicObjectCollection("yem_lg_materialinfo").get(0).getDynamicObjectCollection("yem_lg_ysd_ysrw").get(0);
        assertEquals(0, cmp("29.8", order.get("yem_actualarrivalqty")));
        assertEquals("C", order.getString("yem_status"));

        // 已回写的导入不再重复回写
        DynamicObject plan = Store.get("yem_lg_logistics", 801L);
        plan.getDynamicObjectCollection("yem_lg_materialinfo").get(0).getDynamicObjectCollection("yem_lg_wlwt_cl").get(0).set("yem_arrcarqty", BigDecimal.ONE);
        Store.put(plan);
        importEntry(open(WB, WB_PLUGIN, 901L), "{\"yem_lg_materialinfo\": [{\"id\": 9102, \"yem_lg_ysrwgzt_ysrw\": [{\"id\": " + T3
                + ", \"yem_actualarrivalqty\": 0.0}]}]}");
        assertEquals(0, cmp("1", planRow(0, 0).get("yem_arrcarqty")));
    }

    @Test
    public void anImportedArrivalTimeWithoutQuantityChangesNoStatus() {
        // Imports on either bill that carry only an arrival time leave T1 at B and the plan at A.
        importEntry(open(TS, TS_PLUGIN, 1001L), "{\"yem_lg_materialinfo\": [{\"id\": 10010, \"yem_lg_ysd_ysrw\": [{\"id\": 10012,"
                + " \"yem_actualarrivaltime\": \"2024-06-20 16:00:00\"}]}]}");
        importEntry(open(WB, WB_PLUGIN, 901L), "{\"yem_lg_materialinfo\": [{\"id\": 9101, \"yem_lg_ysrwgzt_ysrw\": [{\"id\": " + T1
                + ", \"yem_actualarrivaltime\": \"2024-06-20 11:00:00\"}]}]}");
        assertEquals("B", tasks(901L, 0).get(0).getString("yem_status"));
        assertEquals("A", Store.get("yem_lg_logistics", 801L).getString("yem_logisticsstatus"));
    }

    @Test
    public void deletingTheTransportOrderResetsTheWorkbenchAndPlanAndTakesBackTheMileage() {
        // Deleting order 1001 clears row 9101's order number and returns T1 and the plan to A. It
        // also takes T1's 220 off vehicle 1: 50000 - 220 = 49780.
        assertTrue(Operations.execute("delete", TS, new Object[] {1001L}, null).isSuccess());
        assertEquals("", Store.get(WB, 901L).getDynamicObjectCollection("yem_lg_materialinfo").get(0).getString("yem_shippingnumber"));
        assertEquals("A", tasks(901L, 0).get(0).getString("yem_status"));
        assertEquals("A", Store.get("yem_lg_logistics", 801L).getString("yem_logisticsstatus"));
        assertEquals(0, cmp("49780", Store.get("yem_lg_vehiclefile", 1L).get("yem_totalmileage")));
    }

    @Test
    public void deletingATransportOrderWithGoodsRowsFromTwoWorkbenchRowsResetsBothSources() {
        // Plan 801 is replaced by one arrived line under each goods row: T1 with 29 and T3 with
        // 24.
        put("yem_lg_logistics", "{\"id\": 801, \"yem_logisticsstatus\": \"B\", \"yem_lg_materialinfo\": ["
                + "{\"id\": 8101, \"yem_lg_wlwt_cl\": [{\"yem_arrcarqty\": 29.0, \"yem_srcentrytryid\": " + T1 + "}]},"
                + " {\"id\": 8102, \"yem_lg_wlwt_cl\": [{\"yem_arrcarqty\": 24.0, \"yem_srcentrytryid\": " + T3 + "}]}]}");
        // Order 1002 has goods rows from both workbench rows 9101 and 9102.
        put(TS, "{\"id\": 1002, \"billno\": \"YS-000\", \"billstatus\": \"A\", \"yem_sourcebillid\": 901, \"yem_lg_materialinfo\": ["
                + "{\"id\": 10020, \"yem_srcbillid\": 901, \"yem_srcentryid\": 9101, \"yem_lg_ysd_ysrw\": [{\"id\": 10021, \"yem_srcentrytryid\": " + T1
                + ", \"yem_mileage\": 0.0}]}, {\"id\": 10022, \"yem_srcbillid\": 901, \"yem_srcentryid\": 9102, \"yem_lg_ysd_ysrw\": [{\"id\": 10023,"
                + " \"yem_srcentrytryid\": " + T3 + ", \"yem_mileage\": 0.0}]}]}");
        // Delete resets the tasks under both sources and zeroes the arrived quantity on both plan
        // lines.
        assertTrue(Operations.execute("delete", TS, new Object[] {1002L}, null).isSuccess());
        assertEquals("", Store.get(WB, 901L).getDynamicObjectCollection("yem_lg_materialinfo").get(0).getString("yem_shippingnumber"));
        assertEquals("A", tasks(901L, 0).get(0).getString("yem_status"));
        assertEquals("A", tasks(901L, 1).get(0).getString("yem_status"));
        assertEquals(0, cmp("0", planRow(0, 0).get("yem_arrcarqty")));
        assertEquals(0, cmp("0", planRow(1, 0).get("yem_arrcarqty")));
    }

    @Test
    public void theBackfillDialogListsTheChosenTasksWithTheirWaybillState() {
        // Opens the backfill form with a workbench number and the task ids T1 and T3 as the data
        // parameter.
        FormHost d = new FormHost("yem_lg_dynamicbackfill").bill().plugins("yem.wm.lg.trade.shipmentwb.from.DynamicBackfillBillPlugin")
                .customParam("data", JSON.parseObject("{\"billno\": \"GZT-001\", \"list\": [" + T1 + ", " + T3 + "]}")).open();
        // One row per listed id in the given order; T1 is flagged as having a waybill and shows
        // status C.
        DynamicObjectCollection rows = d.getModel().getEntryEntity("yem_entryentity");
        assertEquals(2, rows.size());
        assertEquals((Object) T3, rows.get(1).get("yem_bigintid"));
        assertTrue(rows.get(0).getBoolean("yem_presencewaybill"));
        assertEquals("C", rows.get(0).getString("yem_status"));
        // Confirming closes the form and returns data equal to the listed rows.
        d.click("btnok");
        assertTrue(d.isClosed());
        assertEquals(rows, d.returnData());
    }
}
