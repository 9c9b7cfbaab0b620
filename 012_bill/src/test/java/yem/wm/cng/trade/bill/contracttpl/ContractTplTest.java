/*
 * Covers the contract template plugin and its submit operation. Commission price and amount derive
 * from each other through the row quantity, volume comes from the dimensions, and plan quantities
 * follow the material row. Submit checks the plans when the yem_isplan parameter is on and adds a
 * default plan to rows without one. setUp extends the cached bill type with two
 * currency-controlled amount fields, names the plan entry for messages and seeds units,
 * conversions and one bill. tearDown registers a fresh type so the added fields do not reach other
 * tests.
 */
package yem.wm.cng.trade.bill.contracttpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.AmountProp;
import kd.bos.form.field.AmountEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 合同模板：佣金、体积、收发货计划跟随商品明细；提交校验计划并补默认计划行。 */
public class ContractTplTest {
    private static final String BILL = "yem_cng_contracttpl";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Settings.clear();
        BillEntityType type = new BillEntityType(BILL);
        DynamicObject sample = new DynamicObject(type);
        // The entry's type is reached through a sample object; fields added to it become part of
        // the type registered below.
        DynamicObjectType entry = sample.getDynamicObjectCollection("yem_materialentry").getDynamicObjectType();
        // Amount fields controlled by yem_settlecurrency take that currency's precision of 2,
        // which is why the commission amount comes back as 125.00.
        entry.addProperty(amount("yem_commissionprice"));
        entry.addProperty(amount("yem_commissionamount"));
        DynamicObjectType plan = new DynamicObject(entry).getDynamicObjectCollection("yem_cng_recdelplan").getDynamicObjectType();
        // This display name appears in braces in the submit messages.
        plan.setDisplayName(new LocaleString("收发货计划"));
        EntityMetadataCache.register(type);
        put("bd_currency", "{'id': 1, 'number': 'CNY', 'amtprecision': 2}");
        put("bd_measureunits", "{'id': 1, 'number': 'pcs'}");
        put("bd_measureunits", "{'id': 2, 'number': 'box'}");
        put("bd_measureunits", "{'id': 3, 'number': 'm'}");
        put("bd_measureunits", "{'id': 4, 'number': 'cm'}");
        // One box converts to 12 pcs, the base unit; row 0 is entered in boxes, so each base plan
        // quantity is 12 times the plan quantity.
        put("bd_measureunitconv", "{'id': 11, 'measureunit': {'_entity': 'bd_measureunits', 'id': 2}, 'desmuid': {'_entity': 'bd_measureunits', 'id': 1}, 'numerator': 12, 'denominator': 1}");
        // One cm converts to 1/100 m, used to turn dimensions in cm into cubic metres.
        put("bd_measureunitconv", "{'id': 12, 'measureunit': {'_entity': 'bd_measureunits', 'id': 4}, 'desmuid': {'_entity': 'bd_measureunits', 'id': 3}, 'numerator': 1, 'denominator': 100}");
        // Row 0 has qty 100 in boxes and one plan row (100, base 1200); row 1 has qty 500 in pcs
        // and no plan row, which lets submit add one.
        put("bd_material", "{'id': 101, 'number': 'M-001', 'baseunit': {'_entity': 'bd_measureunits', 'id': 1}}");
        put(BILL, "{'id': 9001, 'billno': 'HT-1', 'billstatus': 'A', 'yem_settlecurrency': {'_entity': 'bd_currency', 'id': 1},"
                + "'yem_materialentry': [{'yem_material': {'_entity': 'bd_material', 'id': 101}, 'yem_unit': {'_entity': 'bd_measureunits', 'id': 2},"
                + "'yem_baseunit': {'_entity': 'bd_measureunits', 'id': 1}, 'yem_qty': 100.0, 'yem_commissionprice': 0.0, 'yem_commissionamount': 0.0,"
                + "'yem_lenghtunitid': {'_entity': 'bd_measureunits', 'id': 4}, 'yem_long': 0.0, 'yem_wide': 0.0, 'yem_high': 0.0, 'yem_forwarddate': '2026-03-20',"
                + "'yem_cng_recdelplan': [{'yem_planqty': 100.0, 'yem_baseplanqty': 1200.0}]},"
                + "{'yem_material': {'_entity': 'bd_material', 'id': 101}, 'yem_unit': {'_entity': 'bd_measureunits', 'id': 1},"
                + "'yem_baseunit': {'_entity': 'bd_measureunits', 'id': 1}, 'yem_qty': 500.0, 'yem_forwarddate': '2026-04-10'}]}");
        Operations.register(BILL, "submit", "yem.wm.cng.trade.bill.contracttpl.opplugin.op.ContractTplSubmitOpPlugin");
    }

    @After
    public void tearDown() {
        // Registering a fresh bill type drops the added amount and integer fields before any other
        // test reads the cache.
        EntityMetadataCache.register(new BillEntityType(BILL));
        Settings.clear();
    }

    private static AmountProp amount(String name) {
        AmountProp p = new AmountProp();
        p.setName(name);
        p.setControlPropName("yem_settlecurrency");
        return p;
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open() {
        return new FormHost(BILL).bill().plugins("yem.wm.cng.trade.bill.contracttpl.form.ContractTplBillPlugin")
                .control("yem_commissionprice", AmountEdit.class).control("yem_commissionamount", AmountEdit.class)
                .data(Store.get(BILL, 9001L)).open();
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 3 and 3.00 both match.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    private static String day(Object date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    @Test
    public void materialRowDrivesCommissionVolumeAndPlan() throws Exception {
        FormHost h = open();
        // 1.25 × qty 100 gives amount 125.00; setting the amount to 300 gives back price 300 / 100
        // = 3.
        h.setValue("yem_commissionprice", new BigDecimal("1.25"), 0);
        assertEquals(new BigDecimal("125.00"), h.value("yem_commissionamount", 0));
        h.setValue("yem_commissionamount", new BigDecimal("300"), 0);
        assertAmount("3", h.value("yem_commissionprice", 0));
        h.setValue("yem_long", new BigDecimal("120"), 0);
        h.setValue("yem_wide", new BigDecimal("80"), 0);
        h.setValue("yem_high", new BigDecimal("15"), 0);
        // 120cm × 80cm × 15cm = 0.144 m³
        assertAmount("0.144", h.value("yem_volm3", 0));
        // With one plan row, the plan follows the new qty: planqty 150 and base 150 × 12 = 1800;
        // setting planqty to 60 gives base 720.
        h.setValue("yem_qty", new BigDecimal("150"), 0);
        assertAmount("150", h.value("yem_planqty", 0));
        assertAmount("1800", h.value("yem_baseplanqty", 0));
        h.setValue("yem_planqty", new BigDecimal("60"), 0);
        assertAmount("720", h.value("yem_baseplanqty", 0));
        // The new plan row is at index 1 and gets the unplanned rest, 150 − 60 = 90, with base 90
        // × 12 = 1080.
        assertEquals(1, h.addRow("yem_cng_recdelplan"));
        assertAmount("90", h.value("yem_planqty", 1));
        assertAmount("1080", h.value("yem_baseplanqty", 1));
        h.setValue("yem_plandate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-25"), 0);
        // Lead time is the number of days from the delivery date to the plan date, here 7; setting
        // it to 10 moves the delivery date 10 days before the plan date.
        h.setValue("yem_plandeliverydate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-18"), 0);
        assertEquals(7, h.value("yem_transportleadtime", 0));
        h.setValue("yem_transportleadtime", 10, 0);
        assertEquals("2026-03-15", day(h.value("yem_plandeliverydate", 0)));
    }

    @Test
    public void aLeadTimeTypedAsAWholeNumberIsHeldByTheIntegerField() throws Exception {
        DynamicObjectType plan = new DynamicObject(EntityMetadataCache.getDataEntityType(BILL)).getDynamicObjectCollection("yem_materialentry")
                .getDynamicObjectType();
        plan = new DynamicObject(plan).getDynamicObjectCollection("yem_cng_recdelplan").getDynamicObjectType();
        IntegerProp leadTime = new IntegerProp();
        leadTime.setName("yem_transportleadtime");
        // With lead time as an integer field, a Long value of 5 is stored and the delivery date is
        // set 5 days before the plan date.
        plan.addProperty(leadTime);
        FormHost h = open();
        h.setValue("yem_plandate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-03-25"), 0);
        h.setValue("yem_transportleadtime", 5L, 0);
        assertEquals("2026-03-20", day(h.value("yem_plandeliverydate", 0)));
    }

    @Test
    public void qtyOfARowWithSeveralPlanRowsIsLeftToTheUser() {
        FormHost h = open();
        // The existing plan already covers qty 100, so the new row gets 100 − 100 = 0; with two
        // plan rows, a qty change leaves the plan quantities as they are.
        h.addRow("yem_cng_recdelplan");
        assertAmount("0", h.value("yem_planqty", 1));
        h.setValue("yem_qty", new BigDecimal("150"), 0);
        assertAmount("100", h.value("yem_planqty", 0));
    }

    @Test
    public void submitChecksPlanDatesAndQuantitiesOnlyWhenPlansAreOn() throws Exception {
        DynamicObject bill = Store.get(BILL, 9001L);
        DynamicObject first = bill.getDynamicObjectCollection("yem_materialentry").get(0);
        DynamicObject plan = first.getDynamicObjectCollection("yem_cng_recdelplan").get(0);
        plan.set("yem_planqty", new BigDecimal("60"));
        // Both plan rows fall on the same delivery day at different times, and 60 + 30 = 90 does
        // not equal qty 100, so both checks fail.
        plan.set("yem_plandeliverydate", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-18 08:00"));
        DynamicObject second = first.getDynamicObjectCollection("yem_cng_recdelplan").addNew();
        second.set("yem_planqty", new BigDecimal("30"));
        second.set("yem_plandeliverydate", new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2026-03-18 17:30"));
        Store.put(bill);

        Settings.appParam("yem_cn", "yem_isplan", true);
        OperationResult r = submit();
        assertFalse(r.isSuccess());
        // Both validation messages are joined with "; " in row order, and the failed submit leaves
        // billstatus A.
        assertEquals("商品明细第1行，{收发货计划}中存在【计划发运日期】相同，请检查！; "
                + "商品明细第1行，商品明细行数量和{收发货计划}数量之和不相同，请检查！", r.getMessage());
        assertEquals("A", Store.get(BILL, 9001L).getString("billstatus"));

        Settings.appParam("yem_cn", "yem_isplan", false);
        // With plans switched off, the same bill submits.
        assertTrue(submit().isSuccess());
    }

    @Test
    public void submitAddsADefaultPlanRowToRowsWithoutPlan() {
        Settings.appParam("yem_cn", "yem_isplan", true);
        OperationResult r = submit();
        assertTrue(r.isSuccess());
        // The default row is reported as information while the submit still succeeds.
        assertEquals("商品明细第2行，不存在{收发货计划}数据，系统会自动添加一行数据，请知悉。",
                r.getAllErrorOrValidateInfo().get(0).getMessage());
        DynamicObject row = Store.get(BILL, 9001L).getDynamicObjectCollection("yem_materialentry").get(1);
        DynamicObject plan = row.getDynamicObjectCollection("yem_cng_recdelplan").get(0);
        // The added plan row copies row 1's qty 500 (pcs to pcs, so base 500) and uses the row's
        // forward date for both plan and delivery date.
        assertAmount("500", plan.getBigDecimal("yem_planqty"));
        assertAmount("500", plan.getBigDecimal("yem_baseplanqty"));
        assertEquals("2026-04-10", day(plan.getDate("yem_plandate")));
        assertEquals("2026-04-10", day(plan.getDate("yem_plandeliverydate")));
    }

    private static OperationResult submit() {
        // Submit runs on the object currently in the Store, so changes saved into the Store before
        // the call are what it checks.
        return Operations.execute("submit", BILL, new DynamicObject[] {Store.get(BILL, 9001L)}, OperateOption.create());
    }
}
