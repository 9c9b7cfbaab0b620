/*
 * Runs the shipment plan save operation through the operation stub and checks its validation. Each
 * goods row's yem_qty must be at least the sum of its nested plan rows' yem_planqty. Rows without
 * plans always pass, and a failing save stores nothing. The check applies only to save.
 */
package yem.wm.fwb.trade.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** 发运计划保存校验：商品明细数量不小于其发运计划数量之和。 */
public class ShipmentplSaveTest {
    private static final String ENTITY = "yem_fwb_shipmentpl";
    private static final String OP = "yem.wm.fwb.trade.bill.shipmentpl.opplugin.op.ShipmentplOpPlugin";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // Only "save" is bound to the plugin here. The first test later binds "check" to prove
        // that operation is not validated.
        Operations.register(ENTITY, "save", OP);
    }

    private static OperationResult run(String opKey, String json) {
        DynamicObject bill = Data.fromJson(ENTITY, JSON.parseObject(json));
        // The bill is built straight from JSON, and the option argument is left null.
        return Operations.execute(opKey, ENTITY, new DynamicObject[] {bill}, null);
    }

    private static List<String> errors(OperationResult r) {
        // Messages are collected in result order, so the expected list also fixes the order of
        // failing rows.
        return r.getAllErrorOrValidateInfo().stream().map(i -> ((OperateErrorInfo) i).getMessage()).collect(Collectors.toList());
    }

    @Test
    public void saveRejectsEveryRowWhosePlansExceedItsQuantityAndOtherOperationsAreNotChecked() {
        // Row 1 passes with 10 = 4 + 6, and row 2 has no plans. Row 3 fails with 7 < 3 + 5 = 8,
        // and row 4 fails with 3 < 3.5. Rows are numbered from 1 in the messages.
        String bill = "{\"billno\": \"FY-101\", \"yem_fwb_fyjh_spxx\": ["
                + "{\"yem_qty\": 10.0, \"yem_fwb_fyjh_fyjhfl\": [{\"yem_planqty\": 4.0}, {\"yem_planqty\": 6.0}]},"
                + "{\"yem_qty\": 5.0},"
                + "{\"yem_qty\": 7.0, \"yem_fwb_fyjh_fyjhfl\": [{\"yem_planqty\": 3.0}, {\"yem_planqty\": 5.0}]},"
                + "{\"yem_qty\": 3.0, \"yem_fwb_fyjh_fyjhfl\": [{\"yem_planqty\": 3.5}]}]}";
        OperationResult r = run("save", bill);
        assertFalse(r.isSuccess());
        assertEquals(List.of("商品明细第3行，商品明细行数量小于{发运计划}数量之和，请检查！",
                "商品明细第4行，商品明细行数量小于{发运计划}数量之和，请检查！"), errors(r));
        // A rejected save leaves the store empty.
        assertTrue(Store.rows(ENTITY).isEmpty());

        Operations.register(ENTITY, "check", OP);
        // The same over-planned bill succeeds under "check", so the plugin validates only on save.
        assertTrue(run("check", bill).isSuccess());
    }

    @Test
    public void equalSumsAndRowsWithoutPlansPassAndAreSaved() {
        // 12 = 5 + 7 passes because only a strictly larger plan sum fails. A zero-quantity row
        // without plans passes too.
        OperationResult r = run("save", "{\"billno\": \"FY-102\", \"yem_fwb_fyjh_spxx\": ["
                + "{\"yem_qty\": 12.0, \"yem_fwb_fyjh_fyjhfl\": [{\"yem_planqty\": 5.0}, {\"yem_planqty\": 7.0}]},"
                + "{\"yem_qty\": 0.0}]}");
        assertTrue(r.isSuccess());
        assertEquals(1, Store.rows(ENTITY).size());
    }
}
