/*
 * Tests fuel card audits, card forms and the fuel card balance report against an in-memory host.
 * Each test starts from a cleared Store and Operations registry, seeded with two vehicle files,
 * one customer and two cards. Audits go through Operations.execute with the plugin each test
 * registers. The ledger helper reads the resulting yem_lg_carduse rows back as billno/vehicle
 * strings, so one assertion checks both their order and their content. Form tests drive bill
 * plugins through FormHost, and the report test seeds ledger rows itself and reads the rows that
 * ReportHost returns.
 */
package yem.wm.lg.trade.fuelcardset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.ReportHost;
import stubs.host.Store;

/** 燃油卡：使用类型清空绑定、充值余额、审核写燃油卡使用台账（换车另起一行）、余额报表。 */
public class FuelCardTest {
    /**
     * Audit plugin for the direct card operation, registered by the first audit test; INH_OP below
     * is the inherited variant, registered by the second.
     */
    private static final String SET_OP = "yem.wm.lg.trade.fuelcardset.opplugin.op.FuelcardsetOpPlugin";
    private static final String INH_OP = "yem.wm.lg.trade.fuelcards.opplugin.op.FuelcardsetInhOpPlugin";
    private static final String CARD = "yem_lg_fuelcardset";

    /**
     * Clearing both registries first keeps rows and plugin registrations from an earlier test out
     * of this one. Card 1 is use type A, bound to vehicle 1, with 1000 remaining; card 2 is use
     * type B, bound to customer 1, with 300 remaining.
     */
    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("yem_lg_vehiclefile", "{\"id\": 1, \"number\": \"VF-001\"}");
        put("yem_lg_vehiclefile", "{\"id\": 2, \"number\": \"VF-002\"}");
        put("bd_customer", "{\"id\": 1, \"number\": \"C01\"}");
        put(CARD, "{\"id\": 1, \"billno\": \"YK-0001\", \"billstatus\": \"B\", \"yem_usetype\": \"A\", \"yem_remainingamt\": 1000.0,"
                + " \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}, \"createtime\": \"2024-06-01 09:00:00\"}");
        put(CARD, "{\"id\": 2, \"billno\": \"YK-0002\", \"billstatus\": \"B\", \"yem_usetype\": \"B\", \"yem_remainingamt\": 300.0,"
                + " \"yem_service\": {\"_entity\": \"bd_customer\", \"id\": 1}, \"createtime\": \"2024-06-03 10:00:00\"}");
    }

    /**
     * Nested objects carry an _entity key that names the entity of the referenced row, as the
     * seeded cards show.
     */
    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Boxes each id into an Object array, the primary-key form Operations.execute takes, and
     * passes no option argument.
     */
    private static void audit(long... ids) {
        Object[] pks = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pks[i] = ids[i];
        }
        Operations.execute("audit", CARD, pks, null);
    }

    /**
     * Row order follows Store.rows. A row without a vehicle prints "-"; card 2, bound only to a
     * customer, gives "YK-0002/-".
     */
    private static List<String> ledger() {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : Store.rows("yem_lg_carduse")) {
            DynamicObject v = r.getDynamicObject("yem_vehicleprofile");
            out.add(r.getString("billno") + "/" + (v == null ? "-" : v.getString("number")));
        }
        return out;
    }

    @Test
    public void auditKeepsOneLedgerRowPerCardAndVehicle() {
        Operations.register(CARD, "audit", SET_OP);
        audit(1, 2);
        // After the first audit, card 1 has a vehicle row and card 2, which has no vehicle, gets a
        // row without one.
        assertEquals("[YK-0001/VF-001, YK-0002/-]", ledger().toString());
        // The ledger row keeps the card's primary key as well as its billno.
        assertEquals(1L, Store.rows("yem_lg_carduse").get(0).getLong("yem_fuelcardid"));

        // 再审核：非临时卡按卡+车辆、其它按卡找到原台账行覆盖
        put(CARD, "{\"id\": 1, \"billno\": \"YK-0001\", \"billstatus\": \"B\", \"yem_usetype\": \"A\", \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
        // Card 2 now has use type C and vehicle 2. The ledger staying at two rows, with row 1 now
        // carrying C and VF-002, shows the earlier rows were overwritten rather than appended.
        put(CARD, "{\"id\": 2, \"billno\": \"YK-0002\", \"billstatus\": \"B\", \"yem_usetype\": \"C\", \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 2}}");
        audit(1, 2);
        assertEquals("[YK-0001/VF-001, YK-0002/VF-002]", ledger().toString());
        assertEquals("C", Store.rows("yem_lg_carduse").get(1).getString("yem_usetype"));
    }

    @Test
    public void theInheritedAuditAddsALedgerRowOnlyWhenTheVehicleChanged() {
        Operations.register(CARD, "audit", INH_OP);
        audit(1);
        // Under the inherited plugin, auditing card 1 with its original vehicle writes no ledger
        // row.
        assertEquals("[]", ledger().toString());

        DynamicObject changed = Store.get(CARD, 1L);
        changed.set("yem_vehicleprofile", Store.get("yem_lg_vehiclefile", 2L));
        changed.set("billstatus", "B");
        // The changed in-memory object is passed directly instead of its id, so the audit sees
        // vehicle 2 and status B without a store round trip.
        Operations.execute("audit", CARD, new DynamicObject[] {changed}, null);
        assertEquals("[YK-0001/VF-002]", ledger().toString());
    }

    @Test
    public void theFormClearsBindingsOnUseTypeAndAddsATopUpToTheStoredBalance() {
        // Both bill plugins are loaded on card 2, which starts with 300 remaining and a customer
        // binding.
        FormHost h = new FormHost(CARD).bill().plugins("yem.wm.lg.trade.fuelcardset.form.FuelcardsetBillPlugin",
                "yem.wm.lg.trade.fuelcards.form.FuelcardsetInhBillPlugin").data(Store.get(CARD, 2L)).open();
        h.setValue("yem_usetype", "A");
        assertNull(h.value("yem_service"));
        // Each top-up is added to the stored balance, not to the form's current value: 300 + 50 =
        // 350, then 300 + 80 = 380, not 430. compareTo ignores scale, so 350.0 still equals 350.
        h.setValue("yem_amt", new BigDecimal("50"));
        assertEquals(0, new BigDecimal("350").compareTo((BigDecimal) h.value("yem_remainingamt")));
        h.setValue("yem_amt", new BigDecimal("80"));
        assertEquals(0, new BigDecimal("380").compareTo((BigDecimal) h.value("yem_remainingamt")));
    }

    @Test
    public void aTopUpOnANewCardStartsFromZero() {
        // With no data supplied the form opens a new card, so the top-up adds to zero: 0 + 50 =
        // 50.
        FormHost h = new FormHost(CARD).bill().plugins("yem.wm.lg.trade.fuelcards.form.FuelcardsetInhBillPlugin").open();
        h.setValue("yem_amt", new BigDecimal("50"));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) h.value("yem_remainingamt")));
    }

    @Test
    public void theBalanceReportJoinsCardsWithTheirLedgerAndFilters() {
        // Ledger row 90 for YK-0001 has one detail line of 200. Row 91 for YK-0002 has no detail
        // lines.
        put("yem_lg_carduse", "{\"id\": 90, \"billno\": \"YK-0001\", \"yem_lg_yksygl_yksylb\": [{\"yem_amount\": 200.0, \"yem_cardbalance\": 800.0}]}");
        put("yem_lg_carduse", "{\"id\": 91, \"billno\": \"YK-0002\"}");
        // Unfiltered, both cards appear, YK-0002 first, with a null consumption because its ledger
        // has no detail lines.
        assertEquals("[YK-0002/null, YK-0001/200]", report(null));
        assertEquals("[YK-0001/200]", report("{\"yem_fuelcardnum\": \"YK-0001\"}"));
        // Filtering on the application date that matches card 2's creation day keeps only YK-0002.
        assertEquals("[YK-0002/null]", report("{\"yem_applicationdate\": \"2024-06-03\"}"));
    }

    /**
     * Applies the filter JSON only when one is given, then opens and searches. Each row becomes
     * "cardno/amount", with a missing amount printed as null and others passed through
     * ReportHost.format, e.g. 200.0 gives "200".
     */
    private static String report(String filter) {
        ReportHost r = new ReportHost("yem_lg_fuelcardbalance").listPlugin("yem.wm.lg.trade.fuelcardbalance.report.FuelcardbalanceReptListPlugin")
                .columns("yem_fuelcardno", "yem_consumptionamount");
        if (filter != null) {
            r.filter(filter);
        }
        r.open();
        r.search();
        List<String> out = new ArrayList<>();
        for (Map<String, Object> row : r.rows()) {
            out.add(row.get("yem_fuelcardno") + "/" + (row.get("yem_consumptionamount") == null ? null : ReportHost.format(row.get("yem_consumptionamount"))));
        }
        return out.toString();
    }
}
