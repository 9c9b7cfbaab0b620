/*
 * Tests SaloutbillAuditOpPlugin on sales outbound submit and delete, together with a registered
 * push rule from purchase contract to purchase-in. setUp stores configs 106 and 107, a currency,
 * and a contract with one row of 100 at 10 / 11.3, rate 7 and tax included. It also stores
 * outbound 6001 of stock type A with rows of 40 and 20, each tied by a relation to contract row
 * 50011, and registers the rule with its field maps and convert plugin. Tests cover the rows and
 * amounts of the pushed bill, the note written back on the outbound, no push for stock type B,
 * deletion of the noted purchase-in, and a manual push limited by the quantity already taken.
 */
package yem.wm.pa.shmjs.saloutbill.op.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import stubs.host.Convert;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.pa.PaWorld;

/** 寄售销售出库：提交时把匹配的采购合同下推为采购入库单（按出库行拆行、重算金额、提交审核），删除时删掉记下的采购入库单。 */
public class ConsignmentTest {
    /**
     * The same rule id is used to register the conversion and to build the manual PushArgs, so the
     * two must match.
     */
    private static final String RULE = "2298051178916754432";

    @Before
    public void setUp() {
        PaWorld.load();
        // Clears conversion rules registered by earlier tests before this one registers its own.
        Convert.clear();
        Operations.register("im_saloutbill", "submit", SaloutbillAuditOpPlugin.class.getName());
        Operations.register("im_saloutbill", "delete", SaloutbillAuditOpPlugin.class.getName());
        PaWorld.put("yem_pa_inventorybills", "{\"id\": 106, \"number\": \"yem_cnb_purcontract\", \"enable\": \"1\", \"status\": \"C\"}");
        PaWorld.put("yem_pa_inventorybills", "{\"id\": 107, \"number\": \"im_saloutbill\", \"enable\": \"1\", \"status\": \"C\"}");
        PaWorld.put("bos_user", "{\"id\": 11, \"name\": \"李四\"}");
        PaWorld.put("bd_currency", "{\"id\": 1, \"number\": \"CNY\", \"amtprecision\": 2, \"priceprecision\": 4}");
        PaWorld.put("yem_cnb_purcontract", "{\"id\": 5001, \"billno\": \"CGHT-1\", \"creator\": {\"_entity\": \"bos_user\", \"id\": 11},"
                + " \"settlecurrency\": {\"_entity\": \"bd_currency\", \"id\": 1}, \"exchangerate\": 7.0, \"istax\": true, \"inputamount\": false,"
                + " \"yem_materialentry\": [{\"id\": 50011, \"yem_qty\": 100.0, \"yem_price\": 10.0, \"yem_priceandtax\": 11.3, \"yem_taxrate\": 13.0}]}");
        PaWorld.put("im_saloutbill", "{\"id\": 6001, \"billno\": \"XSCK-1\", \"billstatus\": \"A\", \"yem_stocktype\": \"A\", \"billentry\": ["
                + "{\"id\": 60011, \"qty\": 40.0, \"uav6_cabinetno\": \"CAB-01\", \"warehouse\": {\"_entity\": \"bd_warehouse\", \"id\": 1}},"
                + "{\"id\": 60012, \"qty\": 20.0, \"uav6_cabinetno\": \"CAB-02\"}]}");
        // Relations 7030 (40) and 7031 (20) take 60 of the contract row's 100, one per outbound
        // row.
        PaWorld.relation(7030, 40, 106, 5001, 50011, 107, 6001, 60011);
        PaWorld.relation(7031, 20, 106, 5001, 50011, 107, 6001, 60012);
        // Header fields map one to one and billno is fixed; both the main and the source fields on
        // each row point at the contract entity, its id and its row id.
        Convert.register(RULE, "yem_cnb_purcontract", "im_purinbill").entry("yem_materialentry", "billentry")
                .constant("billno", "CGRK-HT1").map("settlecurrency", "settlecurrency").map("exchangerate", "exchangerate")
                .map("istax", "istax").map("inputamount", "inputamount")
                .map("billentry.qty", "yem_materialentry.yem_qty").map("billentry.price", "yem_materialentry.yem_price")
                .map("billentry.priceandtax", "yem_materialentry.yem_priceandtax").map("billentry.taxrate", "yem_materialentry.yem_taxrate")
                .map("billentry.mainbillentity", "$entity").map("billentry.mainbillid", "id").map("billentry.mainbillentryid", "yem_materialentry.id")
                .map("billentry.srcbillentity", "$entity").map("billentry.srcbillid", "id").map("billentry.srcbillentryid", "yem_materialentry.id")
                .plugins("yem.wm.pa.shmjs.purchase.convert.PurcontractToPurinConvertPlugin");
    }

    @Test
    public void consignmentOutboundPushesOnePurchaseInRowPerMatchedOutboundRow() {
        assertTrue(Operations.execute("submit", "im_saloutbill", new Object[] {6001L}, null).isSuccess());

        List<DynamicObject> purin = Store.rows("im_purinbill");
        // The pushed bill is taken as the last purchase-in stored, since the fixture world can
        // already hold others.
        DynamicObject bill = purin.get(purin.size() - 1);
        // Status C shows the pushed bill was submitted and audited within the same outbound
        // submit.
        assertEquals("C", bill.getString("billstatus"));
        assertEquals("A", bill.getString("yem_stocktype"));
        assertEquals(11L, bill.getDynamicObject("creator").getPkValue());
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("billentry");
        // The contract has one row, but the pushed bill has two, one per matched outbound row,
        // each carrying its outbound row's id and cabinet number.
        assertEquals(2, rows.size());
        assertEquals(60011L, rows.get(0).getLong("uav6_saloutrowid"));
        assertEquals("CAB-02", rows.get(1).getString("uav6_cabinetno"));
        // Seq is renumbered on the split rows, so the second row is 2.
        assertEquals(2, rows.get(1).getInt("seq"));
        // 40 × 11.3 = 452 含税，400 不含税；本位币按汇率 7
        assertEquals(0, new BigDecimal("452").compareTo(rows.get(0).getBigDecimal("amountandtax")));
        assertEquals(0, new BigDecimal("400").compareTo(rows.get(0).getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("2800").compareTo(rows.get(0).getBigDecimal("curamount")));
        // 40 + 20 = 60 in total, and the tax-included total is 60 * 11.3 = 678 (452 + 226).
        assertEquals(0, new BigDecimal("60").compareTo(bill.getBigDecimal("yem_totalqty")));
        assertEquals(0, new BigDecimal("678").compareTo(bill.getBigDecimal("yem_amounttax")));
    }

    @Test
    public void theSubmitKeepsThePurchaseInNotedOnTheOutbound() {
        assertTrue(Operations.execute("submit", "im_saloutbill", new Object[] {6001L}, null).isSuccess());
        List<DynamicObject> purin = Store.rows("im_purinbill");
        DynamicObject outbound = Store.get("im_saloutbill", 6001L);
        // The outbound itself moves to status B after its submit.
        assertEquals("B", outbound.getString("billstatus"));
        // uav6_procurementno holds comma-separated bill numbers, and the first is the one just
        // pushed.
        assertEquals(purin.get(purin.size() - 1).getString("billno"), outbound.getString("uav6_procurementno").split(",")[0]);
    }

    @Test
    public void directOutboundPushesNothingAndDeleteRemovesTheNotedPurchaseIn() {
        // Stock type B has no relations and pushes nothing, so the purchase-in count is unchanged.
        PaWorld.put("im_saloutbill", "{\"id\": 6002, \"billno\": \"XSCK-2\", \"billstatus\": \"A\", \"yem_stocktype\": \"B\", \"billentry\": [{\"id\": 60021}]}");
        int before = Store.rows("im_purinbill").size();
        assertTrue(Operations.execute("submit", "im_saloutbill", new Object[] {6002L}, null).isSuccess());
        assertEquals(before, Store.rows("im_purinbill").size());

        PaWorld.put("im_purinbill", "{\"id\": 1005, \"billno\": \"CGRK-5\", \"billstatus\": \"C\"}");
        // Delete reads uav6_procurementid as a comma-separated list of purchase-in ids.
        PaWorld.put("im_saloutbill", "{\"id\": 6003, \"billno\": \"XSCK-3\", \"billstatus\": \"A\", \"yem_stocktype\": \"A\","
                + " \"uav6_procurementid\": \"1005,0\"}");
        assertTrue(Operations.execute("delete", "im_saloutbill", new Object[] {6003L}, null).isSuccess());
        // Store.get returns null once purchase-in 1005 is deleted.
        assertEquals(null, Store.get("im_purinbill", 1005L));
    }

    @Test
    public void manualPushCutsRowsByTheQtyAlreadyOccupied() {
        // A manual push from the list side uses the same rule on contract 5001, without any
        // outbound.
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("yem_cnb_purcontract");
        args.setTargetEntityNumber("im_purinbill");
        args.setRuleId(RULE);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(5001L);
        args.setSelectedRows(java.util.Collections.singletonList(row));
        ConvertOperationResult r = ConvertServiceHelper.push(args);
        // 合同行 100 已被占用 60，下推 40
        DynamicObject line = r.getTargetDataObjects().get(0).getDynamicObjectCollection("billentry").get(0);
        assertEquals(0, new BigDecimal("40").compareTo(line.getBigDecimal("qty")));
        // 100 - 60 taken by 7030 and 7031 leaves 40, which is both the pushed quantity and
        // uav6_enableqty.
        assertEquals(0, new BigDecimal("40").compareTo(line.getBigDecimal("uav6_enableqty")));

        // Relation 7032 takes the remaining 40 for another outbound, so the whole 100 is now
        // taken.
        PaWorld.relation(7032, 40, 106, 5001, 50011, 107, 6009, 60091);
        try {
            ConvertServiceHelper.push(args);
            // Reached only if the push did not throw; the test fails there.
            assertFalse("push passed", true);
        } catch (kd.bos.exception.KDBizException e) {
            assertEquals("合同数量已被占用，不允许下推！", e.getMessage());
        }
    }
}
