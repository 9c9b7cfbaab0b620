/*
 * Checks the purchase settlement plug-in against one import contract, CG-1, and stored bill 6101.
 * CG-1 has a single goods line of 10 units, 1000 net, 130 tax and 1130 gross; 6101 has one empty
 * contract row. Setting a contract on that row fills the supplier and adds a matching invoice-tab
 * row. Choosing details through the details dialog totals the picked goods onto the contract row.
 * The other tests check that an invoice row survives edits on the contract tab and goes away with
 * an unused contract row.
 */
package yem.wm.sm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 采购结算（按合同）：与销售侧相同的选明细汇总（业务类型p），上结算发票信息页签随合同行增删。 */
public class PurSettleTest {
    private static final String BILL = "yem_sm_pursettle";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Operations.clear();
        put("bd_supplier", "{\"id\": 101, \"name\": \"宁波钢铁\"}");
        put("bd_measureunits", "{\"id\": 21, \"name\": \"吨\"}");
        // The number of contract type 51 matches the yem_billkey of contract info 501.
        put("yem_bd_contracttype", "{\"id\": 51, \"number\": \"yem_cnb_impcontract\"}");
        put("yem_cnb_impcontract", "{\"id\": 3001, \"billno\": \"CG-1\", \"yem_supplier\": {\"_entity\": \"bd_supplier\", \"id\": 101},"
                + " \"yem_materialentry\": [{\"id\": 30011, \"yem_unit\": {\"_entity\": \"bd_measureunits\", \"id\": 21}, \"yem_qty\": 10.0,"
                + " \"yem_amt\": 1000.0, \"yem_taxrateamt\": 130.0, \"yem_amttax\": 1130.0}]}");
        put("yem_bd_contractinfor", "{\"id\": 501, \"yem_billid\": 3001, \"yem_billkey\": \"yem_cnb_impcontract\", \"yem_billstatus\": \"C\"}");
        // yem_ispurdetsett is A and the single contract row is empty, so each test picks its own
        // contract.
        put(BILL, "{\"id\": 6101, \"billstatus\": \"A\", \"yem_contracttype\": {\"_entity\": \"yem_bd_contracttype\", \"id\": 51},"
                + " \"yem_ispurdetsett\": \"A\", \"yem_sm_cgjs_htxx\": [{\"seq\": 1}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open() {
        return new FormHost(BILL).bill().plugins("yem.wm.sm.bill.pursettle.form.PurSettlemPlugin")
                .control("yem_contractno_dd", BasedataEdit.class).control("yem_contractno_fy", BasedataEdit.class)
                .fields(null, "yem_natureoftrade", "yem_supplier", "yem_fromcurr")
                .fields("yem_sm_cgjs_htxx", "yem_contractno_dd", "yem_contractid_dd", "yem_agreementno_dd", "yem_unit_dd", "yem_qty_dd",
                        "yem_amount_dd", "yem_taxinamount_dd", "yem_taxamount_dd")
                .fields("yem_sm_cgjs_spxx", "yem_contractno", "yem_qty", "yem_amt", "yem_amttax", "yem_taxrateamt", "yem_contractid",
                        "yem_contractentryid", "yem_purinbill", "yem_purchaseinid", "yem_purchaseinentryid")
                .fields("yem_sm_cgjs_fpxxyf", "yem_contractno_fpyf", "yem_contractid_fpyf", "yem_unit_fpyf")
                .data(Store.get(BILL, 6101L)).open();
    }

    @Test
    public void purchaseDetailsTotalPerContractAndTheInvoiceTabFollowsTheContractRows() {
        FormHost h = open();
        h.setValue("yem_contractno_dd", Store.get("yem_bd_contractinfor", 501L), 0);
        h.setValue("yem_contractid_dd", 3001L, 0);
        // The supplier of contract 3001 is copied to the header.
        assertEquals(101L, ((DynamicObject) h.value("yem_supplier")).getLong("id"));
        DynamicObjectCollection invoices = h.data().getDynamicObjectCollection("yem_sm_cgjs_fpxxyf");
        assertEquals(1, invoices.size());
        // Setting the contract adds one invoice-tab row that carries the contract's number, CG-1.
        assertEquals("CG-1", invoices.get(0).getString("yem_contractno_fpyf"));

        h.invokeOperation("choicedetails");
        // The details dialog gets the purchase business type p.
        assertEquals("p", h.lastShownForm().getCustomParam("yem_businesstype"));
        FormHost d = h.openShown(0, "yem.wm.sm.dynamic.SettlementDetailsFormPlugin").control("yem_entryentity", EntryGrid.class).open();
        // Selecting the single goods line and confirming writes it back: gross 1130 lands on the
        // contract row and one goods row is stored.
        d.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0}, 0);
        d.click("btnok");
        assertEquals(0, new BigDecimal("1130").compareTo((BigDecimal) h.value("yem_taxinamount_dd", 0)));
        assertEquals(1, Store.get(BILL, 6101L).getDynamicObjectCollection("yem_sm_cgjs_spxx").size());
        // Picking details does not add a second invoice-tab row.
        assertEquals(1, h.data().getDynamicObjectCollection("yem_sm_cgjs_fpxxyf").size());
    }

    @Test
    public void anInvoiceRowKeepsWhatWasEnteredWhenTheContractTabChanges() {
        put("bd_measureunits", "{\"id\": 22, \"name\": \"件\"}");
        FormHost h = open();
        // Here the contract id is set before the contract, the reverse of the first test.
        h.setValue("yem_contractid_dd", 3001L, 0);
        h.setValue("yem_contractno_dd", Store.get("yem_bd_contractinfor", 501L), 0);
        // The invoice row is given unit 22 by hand.
        h.setValue("yem_unit_fpyf", Store.get("bd_measureunits", 22L), 0);
        // Adding a contract row and deleting it at once must leave the hand-entered unit in place.
        h.deleteRow("yem_sm_cgjs_htxx", h.addRow("yem_sm_cgjs_htxx"));
        assertEquals(22L, ((DynamicObject) h.value("yem_unit_fpyf", 0)).getLong("id"));
    }

    @Test
    public void deletingAnUnusedContractRowDropsItsInvoiceRow() {
        FormHost h = open();
        // Only the contract is set, with no contract id and no goods or fee row, so this row is
        // unused and deleting it empties the invoice tab.
        h.setValue("yem_contractno_dd", Store.get("yem_bd_contractinfor", 501L), 0);
        h.deleteRow("yem_sm_cgjs_htxx", 0);
        assertTrue(h.data().getDynamicObjectCollection("yem_sm_cgjs_fpxxyf").isEmpty());
    }
}
