/*
 * Tests the shipment plan save check: a goods row passes only when its quantity is at least the
 * sum of its shipment-plan rows. Each test builds the bill from a JSON string with Data.fromJson,
 * runs it through Operations.execute, and reads back the error messages and the rows held in
 * Store. setUp clears both Store and Operations before registering the plugin, so rows and
 * registrations never leak between tests.
 */
package yem.wm.fwg.trade.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Store;

/** fwg 发运计划保存校验：商品行数量不小于其发运计划数量之和。 */
public class ShipmentplSaveTest {
    private static final String ENTITY = "yem_fwg_shipmentpl";
    /**
     * The plugin is registered by class name, so renaming or moving that class only breaks the
     * registration at run time.
     */
    private static final String OP = "yem.wm.fwg.trade.bill.shipmentpl.opplugin.op.ShipmentplOpPlugin";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // Only save is registered here; the second test registers audit itself to show that
        // running the plugin on audit leaves the quantity check out.
        Operations.register(ENTITY, "save", OP);
    }

    /**
     * Wraps the parsed bill in a one-element array, so each call checks exactly one bill.
     */
    private static OperationResult run(String opKey, String json) {
        return Operations.execute(opKey, ENTITY, new DynamicObject[] {Data.fromJson(ENTITY, JSON.parseObject(json))}, null);
    }

    private static List<String> errors(OperationResult r) {
        // Each entry is cast to OperateErrorInfo to read its message; the list keeps the order in
        // which the errors were reported.
        return r.getAllErrorOrValidateInfo().stream().map(i -> ((OperateErrorInfo) i).getMessage()).collect(Collectors.toList());
    }

    @Test
    public void saveRejectsEachRowWhosePlansExceedItsQuantity() {
        // Row 1 sums 200 + 300 = 500, which equals 500 and passes. Row 2 sums 90 > 80 and fails.
        // Row 3 has no plan rows, so its sum is 0 and it passes. Row 4 sums 1.5 > 1.0 and fails.
        OperationResult r = run("save", "{'billno': 'FY-1', 'yem_fwg_fyjh_spxx': ["
                + "{'yem_qty': 500.0, 'yem_fwg_fyjh_fyjhfl': [{'yem_planqty': 200.0}, {'yem_planqty': 300.0}]},"
                + "{'yem_qty': 80.0, 'yem_fwg_fyjh_fyjhfl': [{'yem_planqty': 50.0}, {'yem_planqty': 40.0}]},"
                + "{'yem_qty': 12.0},"
                + "{'yem_qty': 1.0, 'yem_fwg_fyjh_fyjhfl': [{'yem_planqty': 1.5}]}]}");
        // Row numbers in the messages are 1-based, and each failing row gives its own message.
        assertEquals(Arrays.asList("商品明细第2行，商品明细行数量小于{发运计划}数量之和，请检查！",
                "商品明细第4行，商品明细行数量小于{发运计划}数量之和，请检查！"), errors(r));
        // One failing row is enough to keep the whole bill out of the store.
        assertTrue(Store.rows(ENTITY).isEmpty());
    }

    @Test
    public void coveredRowsAreSavedAndOtherOperationsAreNotChecked() {
        String bill = "{'billno': 'FY-2', 'yem_fwg_fyjh_spxx': [{'yem_qty': 100.0, 'yem_fwg_fyjh_fyjhfl': [{'yem_planqty': 60.0}, {'yem_planqty': 40.0}]}]}";
        assertTrue(run("save", bill).isSuccess());
        assertEquals(1, Store.rows(ENTITY).size());

        Operations.register(ENTITY, "audit", OP);
        // 60 + 45 = 105 exceeds 100, yet audit still succeeds because the check runs only for
        // save.
        assertTrue(run("audit", bill.replace("40.0", "45.0")).isSuccess());
    }
}
