/*
 * Tests the salable-inventory report list plugin through a report host that shows bill number,
 * material and quantity. setUp adds a second purchase bill whose single line is fully used by a
 * relation. The test then checks the remaining quantities, unfiltered and filtered by material.
 */
package yem.wm.pa.trade.bill.salableinventory.report;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import stubs.host.ReportHost;
import yem.wm.pa.PaWorld;

/** 可消耗库存报表：各采购库存单据的数量减退货、减已匹配，用完的行不列出；按物料过滤。 */
public class SalableInventoryTest {

    @Before
    public void setUp() {
        PaWorld.load();
        // Bill 1002 has one line of 30 for material 2 and no returns.
        PaWorld.put("im_purinbill", "{\"id\": 1002, \"billno\": \"CGRK-2\", \"billentry\": ["
                + "{\"id\": 10021, \"material\": {\"_entity\": \"bd_materialinventoryinfo\", \"id\": 2}, \"qty\": 30.0, \"returnqty\": 0.0}]}");
        PaWorld.relation(7001, 20, 101, 1001, 10011, 102, 2009, 20091);
        PaWorld.relation(7002, 30, 101, 1002, 10021, 102, 2009, 20092);
    }

    private static List<Map<String, Object>> search(String filter) {
        ReportHost report = new ReportHost("yem_pa_salableinventory").listPlugin(SalableinventoryReptListPlugin.class.getName())
                .columns("yem_billno", "yem_materiel", "yem_qty").filter(filter).open();
        // search must follow open; rows then returns what that search produced.
        report.search();
        return report.rows();
    }

    @Test
    public void rowsShowWhatIsLeftToSell() {
        List<Map<String, Object>> rows = search("{}");
        assertEquals(2, rows.size());
        assertEquals(0, new BigDecimal("70").compareTo((BigDecimal) rows.get(0).get("yem_qty")));
        assertEquals(0, new BigDecimal("50").compareTo((BigDecimal) rows.get(1).get("yem_qty")));

        // With only material 1 in the filter, one row is left and it belongs to bill CGRK-0001.
        rows = search("{\"yem_materiels\": [{\"id\": 1}]}");
        assertEquals(1, rows.size());
        assertEquals("CGRK-0001", rows.get(0).get("yem_billno"));
    }
}
