/*
 * Checks the fwg purchase and sales delivery bill plugins on a stub host. Picking a warehouse
 * fills address, contact and phone, but only on the purchase bill. Both bills keep the total
 * quantity equal to the sum of the goods rows' quantities after edits and row deletions. Setup
 * stores one user and two warehouses, one with that user as principal and one without.
 */
package yem.wm.fwg.trade.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** fwg 采购/销售送货单：仓库带出地址、联系人、电话，总数量为商品行数量之和。 */
public class DeliverBillTest {
    private static final String PKG = "yem.wm.fwg.trade.bill.";

    @Before
    public void setUp() {
        Store.clear();
        Store.put(Data.fromJson("bos_user", JSON.parseObject("{'id': 8, 'name': '周仓管'}")));
        // Warehouse 11 names user 8 as principal, which supplies the contact name; warehouse 12
        // has no principal.
        Store.put(Data.fromJson("bd_warehouse", JSON.parseObject("{'id': 11, 'name': '义乌集货仓', 'address': '义乌市',"
                + " 'detailaddress': '物流园3号', 'principal': {'_entity': 'bos_user', 'id': 8}, 'telephone': '0579-1'}")));
        Store.put(Data.fromJson("bd_warehouse", JSON.parseObject("{'id': 12, 'name': '临时仓', 'address': '金华市',"
                + " 'detailaddress': '仓储路9号', 'telephone': '0579-2'}")));
    }

    private static FormHost open(String entity, String plugin, String data) {
        return new FormHost(entity).bill().plugins(PKG + plugin).data(data).open();
    }

    private static void assertTotal(String expected, FormHost h) {
        // compareTo ignores scale, so 165.5 and 165.50 count as equal, which equals would not
        // accept.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) h.value("yem_totalqty")));
    }

    @Test
    public void purchaseBillFillsWarehouseInfoAndKeepsTheTotal() {
        FormHost h = open("yem_fwg_purdeliver", "purdeliver.form.PurdeliverBillPlugin",
                "{'yem_materialentry': [{'yem_qty': 120.0}, {'yem_qty': 35.5}, {'yem_qty': 8.0}]}");
        h.setValue("yem_warehouses", Store.get("bd_warehouse", 11L));
        // The address joins the warehouse's address and detail address with nothing between them.
        assertEquals("义乌市物流园3号", h.value("yem_warehouseaddress"));
        assertEquals("周仓管", h.value("yem_warehouselinkman"));
        assertEquals("0579-1", h.value("yem_warehousetel"));

        // Setting row 2 to 10 gives 120 + 35.5 + 10 = 165.5, and deleting row 1 then leaves 120 +
        // 10 = 130.
        h.setValue("yem_qty", new BigDecimal("10"), 2);
        assertTotal("165.5", h);
        h.deleteRow("yem_materialentry", 1);
        assertTotal("130", h);
    }

    @Test
    public void aWarehouseWithoutPrincipalLeavesNoContactAndClearingEmptiesTheInfo() {
        FormHost h = open("yem_fwg_purdeliver", "purdeliver.form.PurdeliverBillPlugin", "{'billno': 'CG-1'}");
        h.setValue("yem_warehouses", Store.get("bd_warehouse", 11L));
        // Switching to warehouse 12 replaces the address and clears the contact, instead of
        // keeping the contact from warehouse 11.
        h.setValue("yem_warehouses", Store.get("bd_warehouse", 12L));
        assertEquals("金华市仓储路9号", h.value("yem_warehouseaddress"));
        assertNull(h.value("yem_warehouselinkman"));
        h.setValue("yem_warehouses", null);
        assertNull(h.value("yem_warehouseaddress"));
        assertNull(h.value("yem_warehousetel"));
    }

    @Test
    public void salesBillOnlyKeepsTheTotal() {
        FormHost h = open("yem_fwg_salesdeliver", "salesdeliver.form.SalesdeliverBillPlugin",
                "{'yem_totalqty': 0.0, 'yem_materialentry': [{'yem_qty': 60.0}, {'yem_qty': 15.25}], 'yem_otherentry': [{'yem_note': 'a'}]}");
        h.setValue("yem_warehouses", Store.get("bd_warehouse", 11L));
        assertNull(h.value("yem_warehouseaddress"));
        // The total goes from 60 + 15.25 to 60 + 20 = 80. Deleting a row of the other entry keeps
        // it at 80, and deleting goods row 0 leaves 20.
        h.setValue("yem_qty", new BigDecimal("20"), 1);
        assertTotal("80", h);
        h.deleteRow("yem_otherentry", 0);
        h.deleteRow("yem_materialentry", 0);
        assertTotal("20", h);
    }
}
