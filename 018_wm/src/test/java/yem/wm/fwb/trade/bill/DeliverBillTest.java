/*
 * Checks two outbound bill plugins on a form host. The purchase bill copies warehouse address,
 * contact and phone from the chosen warehouse, and it keeps yem_totalqty equal to the sum of
 * material entry quantities. The sales bill only recomputes the total and fills no warehouse data.
 * Setup seeds two warehouses and the user named as the first one's principal.
 */
package yem.wm.fwb.trade.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 采购/销售出库单：仓库信息带出、总数量合计。 */
public class DeliverBillTest {
    private static final String PKG = "yem.wm.fwb.trade.bill.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Store.put(Data.fromJson("bos_user", JSON.parseObject("{\"id\": 7, \"name\": \"李仓管\"}")));
        // Warehouse 1 has principal user 7. Warehouse 2 has no principal, which tests the contact
        // being cleared.
        Store.put(Data.fromJson("bd_warehouse", JSON.parseObject("{\"id\": 1, \"name\": \"一号库\", \"address\": \"宁波市\","
                + " \"detailaddress\": \"港口路18号\", \"principal\": {\"_entity\": \"bos_user\", \"id\": 7}, \"telephone\": \"0574-1\"}")));
        Store.put(Data.fromJson("bd_warehouse", JSON.parseObject("{\"id\": 2, \"name\": \"二号库\", \"address\": \"上海市\","
                + " \"detailaddress\": \"外高桥1号\", \"telephone\": \"021-5\"}")));
    }

    private static FormHost open(String entity, String plugin, String data) {
        return new FormHost(entity).bill().plugins(PKG + plugin).data(data).open();
    }

    private static BigDecimal total(FormHost h) {
        return (BigDecimal) h.value("yem_totalqty");
    }

    @Test
    public void purchaseBillFillsWarehouseInfoAndSumsQuantity() {
        FormHost h = open("yem_fwb_purdeliver", "purdeliver.form.PurdeliverBillPlugin",
                "{\"yem_materialentry\": [{\"yem_qty\": 3.0}, {\"yem_qty\": 4.5}, {\"yem_qty\": 2.0}]}");
        h.setValue("yem_warehouses", Store.get("bd_warehouse", 1L));
        // The address is address and detailaddress joined with no separator: "宁波市" + "港口路18号".
        assertEquals("宁波市港口路18号", h.value("yem_warehouseaddress"));
        assertEquals("李仓管", h.value("yem_warehouselinkman"));
        assertEquals("0574-1", h.value("yem_warehousetel"));
        h.setValue("yem_warehouses", Store.get("bd_warehouse", 2L));
        assertEquals("上海市外高桥1号", h.value("yem_warehouseaddress"));
        // Switching to a warehouse without a principal clears the contact instead of keeping the
        // previous one.
        assertNull(h.value("yem_warehouselinkman"));
        assertEquals("021-5", h.value("yem_warehousetel"));
        h.setValue("yem_warehouses", null);
        assertNull(h.value("yem_warehouseaddress"));
        assertNull(h.value("yem_warehousetel"));

        // Row 1 (zero-based) changes from 4.5 to 5.5, so the total is 3 + 5.5 + 2 = 10.5.
        h.setValue("yem_qty", new BigDecimal("5.5"), 1);
        assertEquals(0, new BigDecimal("10.5").compareTo(total(h)));
        // Deleting row 0 removes 3.0, leaving 5.5 + 2 = 7.5.
        h.deleteRow("yem_materialentry", 0);
        assertEquals(0, new BigDecimal("7.5").compareTo(total(h)));
    }

    @Test
    public void salesBillSumsOnlyTheMaterialEntryAndFillsNoWarehouse() {
        // yem_totalqty starts at 0.0 even though the entries sum to 16.25. The total changes only
        // when the plugin reacts to an edit.
        FormHost h = open("yem_fwb_salesdeliver", "salesdeliver.form.SalesdeliverBillPlugin",
                "{\"yem_totalqty\": 0.0, \"yem_materialentry\": [{\"yem_qty\": 10.0}, {\"yem_qty\": 6.25}],"
                        + " \"yem_otherentry\": [{\"yem_note\": \"a\"}, {\"yem_note\": \"b\"}]}");
        h.setValue("yem_warehouses", Store.get("bd_warehouse", 1L));
        assertNull(h.value("yem_warehouseaddress"));

        // Deleting a row of yem_otherentry leaves the total at 0, so only material entry deletions
        // recompute it.
        h.deleteRow("yem_otherentry", 0);
        assertEquals(0, BigDecimal.ZERO.compareTo(total(h)));
        // Deleting 10.0 leaves 6.25. Deleting the last row gives 0 for the empty entry.
        h.deleteRow("yem_materialentry", 0);
        assertEquals(0, new BigDecimal("6.25").compareTo(total(h)));
        h.deleteRow("yem_materialentry", 0);
        assertEquals(0, BigDecimal.ZERO.compareTo(total(h)));
    }
}
