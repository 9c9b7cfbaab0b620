/*
 * Tests SalesdeliverBillPlugin on a sales delivery bill: after the base-currency amount changes a
 * second time, the match sub-entry uav6_fwb_match is rebuilt from the relations of the material
 * row. setUp adds configs 106 and 108, a currency with amount precision 2, two suppliers, a
 * contract business node, a purchase contract, and a purchase order. It then stores delivery 6101
 * with rate 7, whose first row (30 units, 300 / 339 / 39) has relation 7040 (20, from the
 * contract) and relation 7041 (10, stock with main order 901). The test checks the quantities per
 * relation, the amounts split in proportion with the remainder on the last relation, the
 * suppliers, and the main bill number.
 */
package yem.wm.pa.shmjs.purSalmatch.form;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import stubs.host.FormHost;
import stubs.host.Store;
import yem.wm.pa.PaWorld;

/** 销售送货单：本位币金额第二次变化后按物料行的匹配关系重建匹配子分录，金额按关系数量分摊、尾差归最后一行。 */
public class SalesDeliverTest {

    @Before
    public void setUp() {
        PaWorld.load();
        PaWorld.put("yem_pa_inventorybills", "{\"id\": 106, \"number\": \"yem_cnb_purcontract\", \"yem_matchentry\": \"yem_materialentry\","
                + " \"enable\": \"1\", \"status\": \"C\"}");
        PaWorld.put("yem_pa_inventorybills", "{\"id\": 108, \"number\": \"yem_fwb_salesdeliver\", \"enable\": \"1\", \"status\": \"C\"}");
        PaWorld.put("bd_currency", "{\"id\": 7, \"number\": \"USD\", \"amtprecision\": 2, \"priceprecision\": 4}");
        PaWorld.put("bd_supplier", "{\"id\": 31, \"name\": \"佛山陶瓷厂\"}");
        PaWorld.put("bd_supplier", "{\"id\": 32, \"name\": \"宁波五金\"}");
        PaWorld.put("yem_pa_businessnode", "{\"id\": 206, \"number\": \"CG-HT\", \"name\": \"合同\"}");
        PaWorld.put("yem_cnb_purcontract", "{\"id\": 5001, \"yem_supplier\": {\"_entity\": \"bd_supplier\", \"id\": 31}, \"yem_materialentry\": [{\"id\": 50011}]}");
        PaWorld.put("pm_purorderbill", "{\"id\": 901, \"yem_supplier\": {\"_entity\": \"bd_supplier\", \"id\": 32}}");
        PaWorld.put("yem_fwb_salesdeliver", "{\"id\": 6101, \"billno\": \"SHD-1\", \"billstatus\": \"A\", \"yem_stocktype\": \"A\", \"yem_exrate\": 7.0,"
                + " \"yem_fromcurr\": {\"_entity\": \"bd_currency\", \"id\": 7}, \"yem_amtbase\": 2100.0,"
                + " \"yem_materialentry\": [{\"id\": 61011, \"yem_qty\": 30.0, \"yem_pricetax\": 11.3, \"yem_taxratevalue\": 13.0,"
                + " \"yem_amt\": 300.0, \"yem_amttax\": 339.0, \"yem_taxrateamt\": 39.0, \"uav6_brand\": \"马可波罗\"}, {\"id\": 61012, \"yem_qty\": 5.0}],"
                + " \"uav6_fwb_match\": [{\"id\": 69001, \"uav6_qtyc\": 30.0}]}");
        // Contract relation 7040 gets node 206 and stock relation 7041 gets node 201; the rebuilt
        // rows below come out in relation order, contract first.
        DynamicObject contractRel = PaWorld.relation(7040, 20, 106, 5001, 50011, 108, 6101, 61011);
        contractRel.set("yem_businessnode_p", Store.get("yem_pa_businessnode", 206L));
        Store.put(contractRel);
        DynamicObject stockRel = PaWorld.relation(7041, 10, 101, 1001, 10011, 108, 6101, 61011);
        stockRel.set("yem_businessnode_p", Store.get("yem_pa_businessnode", 201L));
        // The main bill fields on 7041 are where the stock match row gets its order number and
        // supplier.
        stockRel.set("yem_mainbillkey_p", "pm_purorderbill");
        stockRel.set("yem_mainbillid_p", 901L);
        stockRel.set("yem_mainbillno_p", "CGDD-1");
        Store.put(stockRel);
    }

    @Test
    public void secondAmountChangeRebuildsTheMatchRows() {
        FormHost form = new FormHost("yem_fwb_salesdeliver").bill().plugins(SalesdeliverBillPlugin.class.getName())
                .data(Store.get("yem_fwb_salesdeliver", 6101L)).open();
        // After the first change the match entry still has its original single row.
        form.setValue("yem_amtbase", new BigDecimal("2170"));
        assertEquals(1, form.data().getDynamicObjectCollection("uav6_fwb_match").size());
        // The second change triggers the rebuild, which is also saved, because the assertions read
        // the bill back from Store.
        form.setValue("yem_amttaxbase", new BigDecimal("2452.1"));

        DynamicObjectCollection match = Store.get("yem_fwb_salesdeliver", 6101L).getDynamicObjectCollection("uav6_fwb_match");
        assertEquals(2, match.size());
        DynamicObject contract = match.get(0);
        assertEquals(0, new BigDecimal("20").compareTo(contract.getBigDecimal("uav6_qtyc")));
        // 20 of 30 units: 339 * 20 / 30 = 226 and 300 * 20 / 30 = 200; the base amount is 226 * 7
        // = 1582.
        assertEquals(0, new BigDecimal("226").compareTo(contract.getBigDecimal("uav6_amttax")));
        assertEquals(0, new BigDecimal("200").compareTo(contract.getBigDecimal("uav6_amt")));
        assertEquals(0, new BigDecimal("1582").compareTo(contract.getBigDecimal("uav6_amttaxbase")));
        // The contract row takes the supplier of purchase contract 5001 (31) and the row's brand.
        assertEquals(31L, contract.getDynamicObject("uav6_supplier").getPkValue());
        assertEquals("马可波罗", contract.getString("uav6_brandc"));
        DynamicObject stock = match.get(1);
        // 最后一条关系取行金额余数：339 - 226，300 - 200，39 - 26
        assertEquals(0, new BigDecimal("113").compareTo(stock.getBigDecimal("uav6_amttax")));
        assertEquals(0, new BigDecimal("100").compareTo(stock.getBigDecimal("uav6_amt")));
        assertEquals(0, new BigDecimal("13").compareTo(stock.getBigDecimal("uav6_taxrateamt")));
        // The stock row takes the supplier of main order 901 (32) rather than anything on
        // purchase-in 1001.
        assertEquals(32L, stock.getDynamicObject("uav6_supplier").getPkValue());
        assertEquals("CGDD-1", stock.getString("uav6_mainbillno"));
        // Each match row keeps the id of the material row it was built from.
        assertEquals(61011L, stock.getLong("uav6_materialentryid"));
    }
}
