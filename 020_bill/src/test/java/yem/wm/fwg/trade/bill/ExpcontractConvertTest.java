/*
 * Pushes export contracts to fwg export delivery bills through a stub conversion, using a
 * registered mapping and the contract-to-delivery convert plugin, then reads the target goods
 * rows. A goods row with shipping plans becomes one target row per plan, ordered by plan date,
 * each taking the plan's quantity and id. A goods row without plans passes through unchanged.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import stubs.host.Convert;
import stubs.host.Data;
import stubs.host.Store;

/** 出口合同下推 fwg 出口送货单：按发运计划（计划日期先后）拆分商品行，数量与计划行 ID 取自计划。 */
public class ExpcontractConvertTest {
    private static final String SOURCE = "yem_cng_expcontract";
    private static final String TARGET = "yem_fwg_esdeliver";

    @Before
    public void setUp() {
        Store.clear();
        Convert.clear();
        // Maps the contract id to yem_sourcebillid, copies material and quantity per goods row,
        // and pairs the two goods entries. Split rows take their quantity and plan id from the
        // plugin, not from this mapping.
        Convert.register(SOURCE, TARGET).map("yem_sourcebillid", "id")
                .map("yem_materialentry.yem_material", "yem_materialentry.yem_material")
                .map("yem_materialentry.yem_qty", "yem_materialentry.yem_qty")
                .entry("yem_materialentry", "yem_materialentry")
                .plugins("yem.wm.fwg.trade.bill.esdeliver.convert.ExpcontractToEsdeliverConvertplugin");
    }

    private static DynamicObjectCollection push(String contract) {
        // The contract must be in the store before the push, since the push selects it by id 1.
        Store.put(Data.fromJson(SOURCE, JSON.parseObject(contract)));
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(SOURCE);
        args.setTargetEntityNumber(TARGET);
        args.setSelectedRows(Arrays.asList(new ListSelectedRow(1L)));
        ConvertOperationResult r = Convert.push(args);
        // The conversion message becomes the failure text, so a failed push shows why it failed.
        assertTrue(r.getMessage(), r.isSuccess());
        return r.getTargetDataObjects().get(0).getDynamicObjectCollection("yem_materialentry");
    }

    private static List<String> rows(DynamicObjectCollection rows) {
        // Each row becomes material:quantity:plan row id, with trailing zeros stripped from the
        // quantity.
        return rows.stream().map(r -> r.getDynamicObject("yem_material").getPkValue() + ":" + r.getBigDecimal("yem_qty").stripTrailingZeros()
                .toPlainString() + ":" + r.getLong("yem_shipplanrowld")).collect(Collectors.toList());
    }

    @Test
    public void eachMaterialRowIsSplitByItsPlansInDateOrder() {
        DynamicObjectCollection rows = push("{'id': 1, 'billno': 'HT-1', 'yem_materialentry': ["
                + "{'id': 11, 'yem_material': {'_entity': 'bd_material', 'id': 501}, 'yem_qty': 300.0, 'yem_cng_ckht_fyjhfl': ["
                + "{'id': 101, 'yem_plandeliverydate': '2024-08-20', 'yem_planqty': 120.0},"
                + "{'id': 102, 'yem_plandeliverydate': '2024-07-15', 'yem_planqty': 100.0},"
                + "{'id': 103, 'yem_plandeliverydate': '2024-09-10', 'yem_planqty': 80.0}]},"
                + "{'id': 12, 'yem_material': {'_entity': 'bd_material', 'id': 502}, 'yem_qty': 50.0},"
                + "{'id': 13, 'yem_material': {'_entity': 'bd_material', 'id': 503}, 'yem_qty': 200.0, 'yem_cng_ckht_fyjhfl': ["
                + "{'id': 104, 'yem_plandeliverydate': '2024-07-30', 'yem_planqty': 150.0},"
                + "{'id': 105, 'yem_plandeliverydate': '2024-08-30', 'yem_planqty': 50.0}]}]}");
        // Row 11's plans are sorted earliest first, giving plans 102, 101 and 103 with 100, 120
        // and 80, which add up to the source 300. Row 12 has no plans, so it keeps 50 with plan id
        // 0. Row 13 gives 150 and 50 from plans 104 and 105.
        assertEquals(Arrays.asList("501:100:102", "501:120:101", "501:80:103", "502:50:0", "503:150:104", "503:50:105"), rows(rows));
    }

    @Test
    public void everyContractPushedTogetherIsSplitByItsOwnPlans() {
        for (long id = 1; id <= 2; id++) {
            // Both contracts use material 501, but their plan ids are offset by their own id. The
            // second target must therefore show 102 and 202 to prove it used its own plans.
            Store.put(Data.fromJson(SOURCE, JSON.parseObject("{'id': " + id + ", 'yem_materialentry': [{'id': " + (10 + id) + ","
                    + " 'yem_material': {'_entity': 'bd_material', 'id': 501}, 'yem_qty': 300.0, 'yem_cng_ckht_fyjhfl': ["
                    + "{'id': " + (100 + id) + ", 'yem_plandeliverydate': '2024-07-15', 'yem_planqty': 100.0},"
                    + "{'id': " + (200 + id) + ", 'yem_plandeliverydate': '2024-08-20', 'yem_planqty': 200.0}]}]}")));
        }
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(SOURCE);
        args.setTargetEntityNumber(TARGET);
        // Both contracts are selected in one push, and the push yields two targets.
        args.setSelectedRows(Arrays.asList(new ListSelectedRow(1L), new ListSelectedRow(2L)));
        List<DynamicObject> targets = Convert.push(args).getTargetDataObjects();
        assertEquals(2, targets.size());
        assertEquals(Arrays.asList("501:100:102", "501:200:202"), rows(targets.get(1).getDynamicObjectCollection("yem_materialentry")));
    }

    @Test
    public void aSinglePlanOnlyRewritesTheRow() {
        DynamicObjectCollection rows = push("{'id': 1, 'yem_materialentry': [{'id': 11, 'yem_material': {'_entity': 'bd_material', 'id': 501},"
                + " 'yem_qty': 300.0, 'yem_cng_ckht_fyjhfl': [{'id': 101, 'yem_plandeliverydate': '2024-08-20', 'yem_planqty': 120.0}]}]}");
        // A single plan still replaces the row's 300 with the plan's 120 and sets plan id 101, but
        // adds no row.
        assertEquals(Arrays.asList("501:120:101"), rows(rows));
    }
}
