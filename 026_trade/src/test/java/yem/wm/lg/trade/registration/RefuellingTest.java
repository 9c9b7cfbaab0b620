/*
 * Tests refuelling registration bills: the form's dependent fields, and audit and unaudit effects
 * on the fuel card, its ledger and the vehicle file. Setup registers the same two operation
 * plugins for both audit and unaudit. It seeds two fuel types, a refuelling type under each, a
 * vehicle file, a plate, and card 1 with a balance of 1000, a minimum of 700 and user 7 as
 * creator. It also seeds card 1's ledger row 90 and bill 701, which charges 300 for 40 units of
 * fuel. Assertions read the persisted rows back from Store, and balance() does so for the card.
 */
package yem.wm.lg.trade.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 加油登记：加油类型按燃料类型过滤、油卡带出；审核扣卡余额（低于下限提醒）、记台账与车辆档案，反审核还原。 */
public class RefuellingTest {
    private static final String BILL = "yem_lg_vfuelcm";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Settings.clear();
        // Both operations run the same plugin pair in the same order.
        for (String op : new String[] {"audit", "unaudit"}) {
            Operations.register(BILL, op, "yem.wm.lg.trade.registration.op.RegistrationOpPlugin", "yem.wm.lg.trade.vfuelcm.opplugin.op.VfuelcmOpPlugin");
        }
        put("bos_user", "{\"id\": 7, \"name\": \"李四\"}");
        put("yem_lg_fueltype", "{\"id\": 1, \"name\": \"柴油\"}");
        put("yem_lg_fueltype", "{\"id\": 2, \"name\": \"汽油\"}");
        put("yem_lg_refuelingtype", "{\"id\": 1, \"name\": \"0#柴油\", \"group\": {\"_entity\": \"yem_lg_fueltype\", \"id\": 1}}");
        put("yem_lg_refuelingtype", "{\"id\": 3, \"name\": \"92#汽油\", \"group\": {\"_entity\": \"yem_lg_fueltype\", \"id\": 2}}");
        put("yem_lg_vehiclefile", "{\"id\": 1, \"number\": \"VF-001\"}");
        put("yem_lg_carno", "{\"id\": 20, \"number\": \"粤B12345\"}");
        put("yem_lg_fuelcardset", "{\"id\": 1, \"billno\": \"YK-0001\", \"yem_usetype\": \"A\", \"yem_carno\": {\"_entity\": \"yem_lg_carno\", \"id\": 20},"
                + " \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}, \"yem_remainingamt\": 1000.0, \"yem_mixamt\": 700.0,"
                + " \"creator\": {\"_entity\": \"bos_user\", \"id\": 7}}");
        put("yem_lg_carduse", "{\"id\": 90, \"billno\": \"YK-0001\", \"yem_fuelcardid\": 1, \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}}");
        put(BILL, "{\"id\": 701, \"billno\": \"JY-0701\", \"billstatus\": \"B\", \"yem_usetype\": \"A\", \"yem_oilcardno\": {\"_entity\": \"yem_lg_fuelcardset\", \"id\": 1},"
                + " \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}, \"yem_vehiclefile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1},"
                + " \"yem_refuelingtype\": {\"_entity\": \"yem_lg_refuelingtype\", \"id\": 1}, \"yem_amount\": 300.0, \"yem_addoilweight\": 40.0}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Reads the balance back from the Store, so assertions see what the operation persisted rather
     * than a form value.
     */
    private static BigDecimal balance() {
        return Store.get("yem_lg_fuelcardset", 1L).getBigDecimal("yem_remainingamt");
    }

    @Test
    public void auditChargesTheCardAndLogsTheRefuelWhichUnauditTakesBack() {
        assertTrue(Operations.execute("audit", BILL, new Object[] {701L}, null).isSuccess());
        // Audit charges the card: 1000 − 300 = 700.
        assertEquals(0, new BigDecimal("700").compareTo(balance()));
        // The new ledger line records the bill number and the card balance before the charge,
        // 1000.
        DynamicObject log = Store.get("yem_lg_carduse", 90L).getDynamicObjectCollection("yem_lg_yksygl_yksylb").get(0);
        assertEquals("JY-0701", log.getString("yem_vfuelcmnum"));
        assertEquals(0, new BigDecimal("1000").compareTo(log.getBigDecimal("yem_cardbalance")));
        // The vehicle file gains a refuelling row with the card's billno and the bill's 40 as
        // yem_addoilvalue.
        DynamicObject refuel = Store.get("yem_lg_vehiclefile", 1L).getDynamicObjectCollection("yem_lg_cldagl_yhgl").get(0);
        assertEquals("YK-0001", refuel.getString("yem_oilcardno"));
        assertEquals(0, new BigDecimal("40").compareTo(refuel.getBigDecimal("yem_addoilvalue")));
        // 余额 700 等于下限，不提醒
        assertTrue(Settings.messages().isEmpty());

        // Unaudit restores the balance to 1000 and removes both rows it had added.
        assertTrue(Operations.execute("unaudit", BILL, new Object[] {701L}, null).isSuccess());
        assertEquals(0, new BigDecimal("1000").compareTo(balance()));
        assertTrue(Store.get("yem_lg_carduse", 90L).getDynamicObjectCollection("yem_lg_yksygl_yksylb").isEmpty());
        assertTrue(Store.get("yem_lg_vehiclefile", 1L).getDynamicObjectCollection("yem_lg_cldagl_yhgl").isEmpty());
    }

    @Test
    public void aBillWithoutOilCardOrVehicleFileAuditsAndUnaudits() {
        // Bill 703 has no card, vehicle or use type. Both operations must still succeed and leave
        // card 1 unchanged.
        put(BILL, "{\"id\": 703, \"billno\": \"JY-0703\", \"billstatus\": \"B\", \"yem_amount\": 100.0}");
        assertTrue(Operations.execute("audit", BILL, new Object[] {703L}, null).isSuccess());
        assertTrue(Operations.execute("unaudit", BILL, new Object[] {703L}, null).isSuccess());
        assertEquals(0, new BigDecimal("1000").compareTo(balance()));
    }

    @Test
    public void aBalanceBelowTheCardsMinimumWarnsItsCreator() {
        // 1000 − 300.01 = 699.99, which is below the 700 minimum, so one message is expected.
        put(BILL, "{\"id\": 702, \"billno\": \"JY-0702\", \"billstatus\": \"B\", \"yem_usetype\": \"A\", \"yem_oilcardno\": {\"_entity\": \"yem_lg_fuelcardset\", \"id\": 1},"
                + " \"yem_vehicleprofile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}, \"yem_vehiclefile\": {\"_entity\": \"yem_lg_vehiclefile\", \"id\": 1}, \"yem_amount\": 300.01}");
        // The operation result is not checked here; only the message is.
        Operations.execute("audit", BILL, new Object[] {702L}, null);
        List<Object> sent = Settings.messages();
        assertEquals(1, sent.size());
        MessageInfo m = (MessageInfo) sent.get(0);
        // The message goes to the card's creator, id 7.
        assertEquals("[7]", m.getUserIds().toString());
        assertEquals("油卡YK-0001余额不足，请及时充值", m.getContent());
    }

    @Test
    public void theRefuellingTypeFollowsTheFuelTypeAndTheOilCardFillsItsBindings() {
        // A new bill with no data, with a BasedataEdit on the refuelling type so its F7 rows can
        // be read.
        FormHost h = new FormHost(BILL).bill().plugins("yem.wm.lg.trade.registration.form.RegistrationBillPlugin")
                .control("yem_refuelingtype", BasedataEdit.class).open();
        BasedataEdit f7 = h.control("yem_refuelingtype");
        // With no fuel type chosen yet, both refuelling types are offered.
        assertEquals(2, f7.f7Rows(-1).size());
        // Picking type 3 sets the fuel type to that type's group, fuel type 2, after which the F7
        // offers only types in that group.
        h.setValue("yem_refuelingtype", Store.get("yem_lg_refuelingtype", 3L));
        assertEquals("汽油", ((DynamicObject) h.value("yem_fueltype")).getString("name"));
        assertEquals("[92#汽油]", names(f7.f7Rows(-1)));

        // Picking card 1 fills the use type, plate and vehicle profile from the card.
        h.setValue("yem_oilcardno", Store.get("yem_lg_fuelcardset", 1L));
        assertEquals("A", h.value("yem_usetype"));
        assertEquals("粤B12345", ((DynamicObject) h.value("yem_vehiclecardno")).getString("number"));
        assertEquals("VF-001", ((DynamicObject) h.value("yem_vehicleprofile")).getString("number"));
        // Clearing the card clears those bindings again.
        h.setValue("yem_oilcardno", null);
        assertNull(h.value("yem_usetype"));
        assertNull(h.value("yem_vehicleprofile"));
    }

    private static String names(List<DynamicObject> rows) {
        StringBuilder sb = new StringBuilder("[");
        for (DynamicObject r : rows) {
            // A length above 1 means something follows "[", so a separator goes before each name
            // after the first.
            sb.append(sb.length() > 1 ? ", " : "").append(r.getString("name"));
        }
        return sb.append(']').toString();
    }
}
