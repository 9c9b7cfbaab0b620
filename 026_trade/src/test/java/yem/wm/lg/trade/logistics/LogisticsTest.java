/*
 * Tests logistics orders and route management through FormHost, Operations and Convert over an
 * in-memory Store. Setup seeds two places, route 50 (type A) with legs 501–503, where leg 501 has
 * mileage 220 and both places as track points, route 60 (type B) with the single leg 601, and
 * order 801 on route 50, which has head leg 501, three unreplaced legs and one vehicle row with an
 * arrcarqty of 30. Tests that need extra fields declare entity types in EntityMetadataCache first.
 * They cover route selection, vehicle counting, carriage registration, route replacement dialogs,
 * next-leg pushes and local-currency amounts.
 */
package yem.wm.lg.trade.logistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 物流委托单与线路：选线路带出里程与子路线、车辆数、运输登记、更换路线、下推下一段路线、本位币金额。 */
public class LogisticsTest {
    private static final String BILL = "yem.wm.lg.trade.logistics.from.LogisticsBillPlugin";
    private static final String LOGISTICS = "yem_lg_logistics";

    /**
     * Convert rules and registered entity types are cleared as well, because some tests register
     * their own metadata, which would otherwise carry over into later tests.
     */
    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Convert.clear();
        EntityMetadataCache.clear();
        put("yem_lg_place", "{\"id\": 1, \"name\": \"嘉兴服务区\"}");
        put("yem_lg_place", "{\"id\": 2, \"name\": \"杭州湾大桥\"}");
        put("yem_lg_linemanage", "{\"id\": 50, \"yem_routetype\": \"A\", \"yem_lg_xlgl_ysxl\": ["
                + "{\"id\": 501, \"yem_originlocats\": \"宁波\", \"yem_destinations\": \"上海\", \"yem_packagmethod\": \"A\", \"yem_mileage\": 220.0,"
                + " \"yem_trackpoint\": [{\"pkid\": 1, \"fbasedataid\": {\"_entity\": \"yem_lg_place\", \"id\": 1}}, {\"pkid\": 2, \"fbasedataid\": {\"_entity\": \"yem_lg_place\", \"id\": 2}}]},"
                + "{\"id\": 502, \"yem_originlocats\": \"上海\", \"yem_destinations\": \"南京\", \"yem_packagmethod\": \"B\"},"
                + "{\"id\": 503, \"yem_originlocats\": \"南京\", \"yem_destinations\": \"合肥\", \"yem_packagmethod\": \"C\"}]}");
        put("yem_lg_linemanage", "{\"id\": 60, \"yem_routetype\": \"B\", \"yem_lg_xlgl_ysxl\": [{\"id\": 601, \"yem_originlocats\": \"上海\", \"yem_destinations\": \"南京\"}]}");
        put(LOGISTICS, "{\"id\": 801, \"billno\": \"WL-001\", \"billstatus\": \"C\", \"yem_corelogisticsid\": 0, \"yem_routetype\": \"A\","
                + " \"yem_transportroutes\": {\"_entity\": \"yem_lg_linemanage\", \"id\": 50}, \"yem_transportrouteid\": 50, \"yem_headrouteid\": 501,"
                + " \"yem_lg_wlwt_lx\": [{\"yem_routeid\": 501, \"yem_originlocats\": \"宁波\", \"yem_destinations\": \"上海\", \"yem_isreplace\": false},"
                + " {\"yem_routeid\": 502, \"yem_originlocats\": \"上海\", \"yem_destinations\": \"南京\", \"yem_isreplace\": false},"
                + " {\"yem_routeid\": 503, \"yem_originlocats\": \"南京\", \"yem_destinations\": \"合肥\", \"yem_isreplace\": false}],"
                + " \"yem_lg_materialinfo\": [{\"yem_lg_wlwt_cl\": [{\"yem_arrcarqty\": 30.0}]}]}");
    }

    private static void put(String entity, String json) {
        // Feature.OrderedField keeps each JSON object's keys in their written order when the
        // object is parsed.
        Store.put(Data.fromJson(entity, JSON.parseObject(json, Feature.OrderedField)));
    }

    /** 设计器里的实体：表头或一个分录的文本字段 */
    private static void declare(String entity, String entry, String... fields) {
        BillEntityType type = new BillEntityType(entity);
        EntityType target = type;
        if (entry != null) {
            target = (EntityType) type.newEntryType(entry);
            type.addProperty(new EntryProp(entry, target));
        }
        for (String f : fields) {
            TextProp p = new TextProp();
            p.setName(f);
            target.addProperty(p);
        }
        EntityMetadataCache.register(type);
    }

    /**
     * Opens an unsaved order built from JSON. The route and vehicle fields get BasedataEdit
     * controls so tests can query their F7 rows.
     */
    private static FormHost order(String json) {
        return new FormHost(LOGISTICS).bill().plugins(BILL).control("yem_transportroutes", BasedataEdit.class)
                .control("yem_vehicle", BasedataEdit.class).data(Data.fromJson(LOGISTICS, JSON.parseObject(json))).open();
    }

    @Test
    public void clearingTheRouteZeroesItsLongRouteIds() {
        // With both route-id fields declared as long properties, clearing the route is expected to
        // read back as 0 and leave no leg rows.
        BillEntityType type = new BillEntityType(LOGISTICS);
        for (String f : new String[] {"yem_transportrouteid", "yem_headrouteid"}) {
            LongProp p = new LongProp();
            p.setName(f);
            type.addProperty(p);
        }
        EntityMetadataCache.register(type);
        FormHost h = order("{\"billno\": \"WL-003\", \"yem_corelogisticsid\": 0, \"yem_sourcebillid\": 0}");
        h.setValue("yem_transportroutes", Store.get("yem_lg_linemanage", 50L));
        h.setValue("yem_transportroutes", null);
        assertEquals(0L, h.value("yem_headrouteid"));
        assertEquals(0, h.getModel().getEntryRowCount("yem_lg_wlwt_lx"));
    }

    @Test
    public void aRouteGivesTheOrderItsMileageRowsAndFirstLegAndTheVehiclesAreCounted() {
        FormHost h = order("{\"billno\": \"WL-003\", \"yem_corelogisticsid\": 0, \"yem_sourcebillid\": 0}");
        // For an order with core id 0, the route F7 offers one of the two seeded routes.
        assertEquals(1, ((BasedataEdit) h.control("yem_transportroutes")).f7Rows(-1).size());
        ((EntryGrid) h.control("yem_lg_wlwt_lx")).setFieldKeys(Arrays.asList("yem_originlocats", "yem_destinations", "yem_mileage", "yem_routeid", "yem_isreplace"));
        h.setValue("yem_transportroutes", Store.get("yem_lg_linemanage", 50L));
        // Picking route 50 sets its id, makes leg 501 the head, builds the passing point as
        // "origin - destination" of that leg, and copies all three legs, each with its route id.
        assertEquals(50L, h.getModel().getDataEntity().getLong("yem_transportrouteid"));
        assertEquals(501L, h.value("yem_headrouteid"));
        assertEquals("宁波 - 上海", h.value("yem_passingpoint"));
        DynamicObjectCollection lx = h.getModel().getEntryEntity("yem_lg_wlwt_lx");
        assertEquals(3, lx.size());
        assertEquals("上海", lx.get(1).getString("yem_originlocats"));
        assertEquals(502L, lx.get(1).get("yem_routeid"));
        // 包装方式 A：隐藏 C 组字段
        assertFalse(h.visible("yem_carriagenumber"));
        assertTrue(h.visible("yem_casenumber"));

        // Two rows added and one deleted leave one row, and the vehicle count follows that final
        // row count.
        h.addRow("yem_lg_logistics_cl");
        h.addRow("yem_lg_logistics_cl");
        h.deleteRow("yem_lg_logistics_cl", 0);
        assertEquals(1, ((Number) h.value("yem_vehiclesd")).intValue());
    }

    @Test
    public void aFollowingOrderOnTheSameRouteTakesTheSourcesNextLeg() {
        // The order's core and source are both 801, whose head is leg 501, so picking the same
        // route should start from the next leg, 502.
        FormHost h = order("{\"yem_corelogisticsid\": 801, \"yem_sourcebillid\": 801}");
        assertEquals(1, ((BasedataEdit) h.control("yem_transportroutes")).f7Rows(-1).size());
        h.setValue("yem_transportroutes", Store.get("yem_lg_linemanage", 50L));
        assertEquals(502L, h.value("yem_headrouteid"));
        assertEquals("上海 - 南京", h.value("yem_passingpoint"));
        // 包装方式 B：隐藏 B 组字段
        assertFalse(h.visible("yem_casenumber"));

        // 换了线路则从其第一段开始
        h.setValue("yem_transportroutes", Store.get("yem_lg_linemanage", 60L));
        // Route 60 is not the source order's route, so its first leg, 601, becomes the head.
        assertEquals(601L, h.value("yem_headrouteid"));
    }

    @Test
    public void theCarriageRegisterOffersTheLegsWaypointsNotYetRegisteredAndAddsTheRow() {
        // The carriage register entity is declared with two head text fields for the dialog to
        // bind.
        declare("yem_lg_carriageregister", null, "yem_waypoint", "yem_arrivaltime");
        // Order 803 is on route 50 at leg 501 and already has a carriage row for the first track
        // point.
        put(LOGISTICS, "{\"id\": 803, \"yem_corelogisticsid\": 0, \"yem_transportroutes\": {\"_entity\": \"yem_lg_linemanage\", \"id\": 50},"
                + " \"yem_transportrouteid\": 50, \"yem_headrouteid\": 501, \"yem_carriage\": [{\"id\": 1, \"seq\": 1, \"yem_waypoint\": \"嘉兴服务区\"}]}");
        FormHost h = new FormHost(LOGISTICS).bill().plugins(BILL).control("yem_transportroutes", BasedataEdit.class)
                .control("yem_vehicle", BasedataEdit.class).data(Store.get(LOGISTICS, 803L)).open();
        h.invokeOperation("carriageregister");
        // The operation passes both track point names of leg 501 as contents, including the one
        // already registered.
        assertEquals(Arrays.asList("嘉兴服务区", "杭州湾大桥"), h.lastShownForm().getCustomParam("contents"));
        FormHost d = h.openShown(0, "yem.wm.lg.trade.carriageregister.from.CarriageRegisterFormPlugin").control("yem_waypoint", ComboEdit.class).open();
        // The dialog's combo offers only the unregistered track point, with the name used as both
        // value and caption.
        assertEquals("[杭州湾大桥:杭州湾大桥]", ((ComboEdit) d.control("yem_waypoint")).getComboItems().toString());
        d.setValue("yem_waypoint", "杭州湾大桥");
        // Confirming closes the dialog and appends the chosen track point as the second carriage
        // row on the parent order.
        d.invokeOperation("confirm");
        assertTrue(d.isClosed());
        DynamicObjectCollection carriage = h.getModel().getEntryEntity("yem_carriage");
        assertEquals(2, carriage.size());
        assertEquals("杭州湾大桥", carriage.get(1).getString("yem_waypoint"));
    }

    @Test
    public void aReplacementOrderTicksLegsOfItsCoreOrderWhoseCompletedLegsAreLocked() {
        declare("yem_lg_replaceroute", "yem_lg_thlx_yslx", "yem_originlocats", "yem_destinations", "yem_routeid", "yem_isreplace");
        FormHost h = order("{\"yem_corelogisticsid\": 801, \"yem_sourcebillid\": 801}");
        h.click("yem_replaceroutes");
        // Clicking the replace-route field passes the core order id, 801, to the dialog as
        // corelogistics.
        assertEquals((Object) 801L, h.lastShownForm().getCustomParam("corelogistics"));
        FormHost d = h.openShown(0, "yem.wm.lg.trade.logistics.from.ReplacerouteBackFormPlugin").open();
        // The dialog lists all three legs of order 801.
        assertEquals(3, d.getModel().getEntryEntity("yem_lg_thlx_yslx").size());
        // 核心单已完成到第 1 段
        assertTrue(d.log().contains("setEnable false row 0 [yem_originlocats, yem_destinations, yem_routeid, yem_isreplace]"));
        // Ticks legs 502 and 503.
        d.setValue("yem_isreplace", true, 1);
        d.setValue("yem_isreplace", true, 2);
        d.invokeOperation("btnok");

        assertTrue(d.isClosed());
        // The parent shows the origin of leg 502 and the destination of leg 503 joined by "-". The
        // id field holds 503, the last ticked leg.
        assertEquals("上海-合肥", h.value("yem_replaceroutes"));
        assertEquals(503L, h.value("yem_replaceroutesid"));
        // The ticks are saved on core order 801 in the Store, leaving leg 501 unticked.
        DynamicObjectCollection lx = Store.get(LOGISTICS, 801L).getDynamicObjectCollection("yem_lg_wlwt_lx");
        assertEquals("[false, true, true]", Arrays.asList(lx.get(0).getBoolean("yem_isreplace"), lx.get(1).getBoolean("yem_isreplace"),
                lx.get(2).getBoolean("yem_isreplace")).toString());
    }

    @Test
    public void thePushMovesToTheNextLegOnlyForACompleteMultimodalOrderWithFinishedReplacements() {
        // The rule maps the source id to yem_corelogisticsid, carries the route fields and the leg
        // entry across, and runs the convert plugin on the result.
        Convert.register(LOGISTICS, LOGISTICS).map("yem_corelogisticsid", "id").map("yem_routetype", "yem_routetype")
                .map("yem_transportroutes", "yem_transportroutes").map("yem_headrouteid", "yem_headrouteid")
                .entry("yem_lg_wlwt_lx", "yem_lg_wlwt_lx").map("yem_lg_wlwt_lx.yem_routeid", "yem_lg_wlwt_lx.yem_routeid")
                .map("yem_lg_wlwt_lx.yem_isreplace", "yem_lg_wlwt_lx.yem_isreplace").plugins("yem.wm.lg.trade.logistics.convert.LogisticsConvertPlugin");
        // With head leg 501 and nothing replaced, the push moves to leg 502 and rebuilds the
        // passing point from that leg.
        DynamicObject next = push(801L).getTargetDataObjects().get(0);
        assertEquals(502L, next.getLong("yem_headrouteid"));
        assertEquals("上海 - 南京", next.getString("yem_passingpoint"));

        DynamicObject core = Store.get(LOGISTICS, 801L);
        // Marking leg 502 as replaced while no replacement order for it has finished makes the
        // push fail.
        core.getDynamicObjectCollection("yem_lg_wlwt_lx").get(1).set("yem_isreplace", true);
        Store.put(core);
        assertPushFails(801L, "当前物流委托单临时路线未完成，不允许下推！");
        // Order 804 replaces leg 502 for core 801. Its vehicle row has a zero arrcarqty and an
        // actual date, and with it in place the push skips leg 502 and lands on 503.
        put(LOGISTICS, "{\"id\": 804, \"billstatus\": \"C\", \"yem_corelogisticsid\": 801, \"yem_replaceroutesid\": 502, \"yem_routetype\": \"B\","
                + " \"yem_transportroutes\": {\"_entity\": \"yem_lg_linemanage\", \"id\": 60}, \"yem_headrouteid\": 601,"
                + " \"yem_lg_materialinfo\": [{\"yem_lg_wlwt_cl\": [{\"yem_arrcarqty\": 0.0, \"yem_actualdate\": \"2024-06-20\"}]}]}");
        assertEquals(503L, push(801L).getTargetDataObjects().get(0).getLong("yem_headrouteid"));

        // Order 805 has no route type of its own and sits on route 60, a type B route, so it is
        // rejected as not multimodal.
        put(LOGISTICS, "{\"id\": 805, \"yem_transportroutes\": {\"_entity\": \"yem_lg_linemanage\", \"id\": 60}, \"yem_headrouteid\": 601}");
        assertPushFails(805L, "不是多式联运，不允许下推！");
        // Order 806 has a vehicle row with a zero arrcarqty and no actual date, and it fails on
        // completeness instead. Order 805, which has no vehicle rows, gets past that check.
        put(LOGISTICS, "{\"id\": 806, \"yem_lg_materialinfo\": [{\"yem_lg_wlwt_cl\": [{\"yem_arrcarqty\": 0.0}]}]}");
        assertPushFails(806L, "当前物流委托单未完成，不允许下推！");
    }

    /**
     * Pushes one selected order, using the logistics entity as both source and target.
     */
    private static ConvertOperationResult push(long id) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(LOGISTICS);
        args.setTargetEntityNumber(LOGISTICS);
        List<ListSelectedRow> rows = Arrays.asList(new ListSelectedRow(id));
        args.setSelectedRows(rows);
        return Convert.push(args);
    }

    /**
     * fail throws an AssertionError, which the catch below does not catch. The check passes only
     * when the push throws a KDBizException with exactly the expected message.
     */
    private static void assertPushFails(long id, String message) {
        try {
            push(id);
            fail("push of " + id + " went through");
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void theRouteSettlementInLocalCurrencyIsAmountTimesRate() {
        put("bd_currency", "{\"id\": 1, \"number\": \"USD\"}");
        put("bd_currency", "{\"id\": 2, \"number\": \"CNY\"}");
        // The billing currency is USD and the local currency is CNY, with a rate of 7.1.
        FormHost h = new FormHost("yem_lg_linemanage").bill().plugins("yem.wm.lg.trade.linemanagement.from.linemanagement")
                .data("{\"yem_billingcurrency\": {\"_entity\": \"bd_currency\", \"id\": 1}, \"yem_localcurrency\": {\"_entity\": \"bd_currency\", \"id\": 2},"
                        + " \"yem_billingamount\": 0.0, \"yem_exchangerate\": 7.1}").open();
        // The local amount is the billing amount times the rate: 1000.00 × 7.1 = 7100. Changing
        // the rate to 7.2 recomputes it to 7200.
        h.setValue("yem_billingamount", new BigDecimal("1000.00"));
        assertEquals(0, new BigDecimal("7100").compareTo((BigDecimal) h.value("yem_localamount")));
        h.setValue("yem_exchangerate", new BigDecimal("7.2"));
        assertEquals(0, new BigDecimal("7200").compareTo((BigDecimal) h.value("yem_localamount")));
    }
}
