/*
 * Opens the export declaration bill form through FormHost with DeclaredocxBillPlugin, drives it
 * with value changes, clicks and operations, then checks client actions, stored rows and dialog
 * results. setUp clears the metadata cache, Store and Operations. It then stores HS code groups 11
 * and 12 and three materials, where 103 has no code. It also stores audited bill BG-801, which
 * puts material 102 under both codes and gives 101 its elements, and draft bill BG-900, which
 * openBill shows. Colour checks read clientProxy.actions, which keeps setCellStyle calls in order,
 * so tests clear it before the change they examine.
 */
package yem.wm.cd.common.bill.declaredocx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.Toolbar;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 出口报关单：商品编码着色、杂/保/其他费用、报关单号回填对话框、申报要素对话框。 */
public class ExpDeclaredocTest {

    private static final String BILL = "yem.wm.cd.common.bill.declaredocx.form.DeclaredocxBillPlugin";

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        // Group 11 lists three elements as number:name pairs joined by |, and yem_g_model_required
        // marks elements 1 and 3 as required.
        put("yem_bd_hscodegroup", "{\"id\": 11, \"name\": \"松木地板条\", \"yem_element\": \"1:品名|2:加工方法|3:材质\", \"yem_g_model_required\": \"1:1|3:1\"}");
        put("yem_bd_hscodegroup", "{\"id\": 12, \"name\": \"纸箱\"}");
        put("bd_material", "{\"id\": 101, \"name\": \"松木地板条\", \"yem_hscode\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 11}}");
        put("bd_material", "{\"id\": 102, \"name\": \"纸箱\", \"yem_hscode\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 12}}");
        put("bd_material", "{\"id\": 103, \"name\": \"样品\"}");
        put("yem_cdg_expdeclaredoc", "{\"id\": 801, \"billno\": \"BG-801\", \"billstatus\": \"C\", \"yem_materialentry\": ["
                + "{\"yem_material\": {\"_entity\": \"bd_material\", \"id\": 101}, \"yem_hscode\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 11}, \"yem_element\": \"松木|锯切|松木\"},"
                + "{\"yem_material\": {\"_entity\": \"bd_material\", \"id\": 102}, \"yem_hscode\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 11}},"
                + "{\"yem_material\": {\"_entity\": \"bd_material\", \"id\": 102}, \"yem_hscode\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 12}}]}");
        // BG-900 has rate 7, gross weight 200 and fee rate 0.5. Its rows are 101 under code 11
        // with amount 300 and empty elements, 102 under code 12 with 100, and 103 with no code and
        // 100.
        put("yem_cdg_expdeclaredoc", "{\"id\": 900, \"billno\": \"BG-900\", \"billstatus\": \"A\", \"yem_exrate\": 7.0, \"yem_grossweight\": 200.0,"
                + " \"yem_feerate\": 0.5, \"yem_exportdate\": \"2026-03-01\", \"yem_declaredocxnum\": \"N-1\", \"yem_materialentry\": ["
                + "{\"yem_material\": {\"_entity\": \"bd_material\", \"id\": 101}, \"yem_hscode\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 11}, \"yem_amt\": 300.0, \"yem_element\": \"\"},"
                + "{\"yem_material\": {\"_entity\": \"bd_material\", \"id\": 102}, \"yem_hscode\": {\"_entity\": \"yem_bd_hscodegroup\", \"id\": 12}, \"yem_amt\": 100.0},"
                + "{\"yem_material\": {\"_entity\": \"bd_material\", \"id\": 103}, \"yem_amt\": 100.0}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost openBill() {
        // The yem_bgdhht toolbar is registered so that itemClick on it reaches the plugin. The
        // form opens on the stored BG-900 object.
        return new FormHost("yem_cdg_expdeclaredoc").bill().plugins(BILL).control("yem_bgdhht", Toolbar.class)
                .data(Store.get("yem_cdg_expdeclaredoc", 900L)).open();
    }

    @Test
    public void billColoursCodesComputesFeesAndTakesBackTheDialogValues() {
        FormHost bill = openBill();
        // 103 has no HS code: yellow; 102 was declared under two codes: blue; 101 only under its own code
        assertEquals(List.of("invokeControlMethod: yem_materialentry.setCellStyle[[row 2 yem_hscode back=#ffd52e]]",
                "invokeControlMethod: yem_materialentry.setCellStyle[[row 1 yem_hscode back=#3987ed]]"),
                bill.getView().clientProxy.actions);

        // Mark A gives gross weight × rate: 200 × 0.5 = 100. The local-currency total is 100 × 7 =
        // 700. Mark B gives amount × rate: (300 + 100 + 100) × 0.5 = 250.
        bill.setValue("yem_feemarknames", "A");
        assertAmount("100", bill.value("yem_feecur"));
        assertAmount("700", bill.value("yem_feecurrtotal"));
        bill.setValue("yem_feemarknames", "B");
        assertAmount("250", bill.value("yem_feecur"));

        // The toolbar click shows a backfill dialog that starts with the bill's number N-1.
        // Confirming N-2 writes it to the stored bill through one successful save.
        bill.itemClick("yem_bgdhht", "yem_bgdhht");
        FormHost dialog = bill.openShown(0, "yem.wm.cd.common.bill.declaredocx.form.ExportbackfillFormPlugin").open();
        assertEquals("N-1", dialog.value("yem_declaredocxnum"));
        dialog.setValue("yem_declaredocxnum", "N-2");
        dialog.click("btnok");

        assertEquals("N-2", Store.get("yem_cdg_expdeclaredoc", 900L).getString("yem_declaredocxnum"));
        assertEquals(List.of("save: success"), bill.getView().operations);
    }

    @Test
    public void elementsDialogRefusesEmptyRequiredElementsAndReturnsTheFilledOnes() {
        FormHost bill = openBill();
        // Row 0 is material 101, so the elements dialog can show what BG-801 declared for it.
        bill.selectRow("yem_materialentry", 0);
        bill.invokeOperation("decelements");
        FormHost dialog = bill.openShown(0, "yem.wm.cd.common.bill.declaredocx.dynamic.DeclarationElemenFormPlugIn")
                .fields("yem_elementsdetail", "yem_decelements").open();
        // 101 was declared on BG-801 with its elements
        assertEquals("松木|锯切|松木", dialog.value("yem_elementshad", 0));

        // Only elements 1 and 2 are filled, so OK is refused because element 3 is required.
        dialog.setValue("yem_decelements", "松木地板条", 0);
        dialog.setValue("yem_decelements", "锯切", 1);
        dialog.click("btnok");
        assertEquals(List.of("error: 要素序号【3】行申报要素为必填项，请修改后重试！"), dialog.messages());

        dialog.setValue("yem_decelements", "松木", 2);
        dialog.click("btnok");
        // The filled values are joined with | in element order and written back into row 0's
        // yem_element.
        assertEquals("松木地板条|锯切|松木", ((Map<?, ?>) dialog.returnData()).get("yem_element"));
        assertEquals("松木地板条|锯切|松木", bill.value("yem_element", 0));
    }

    @Test
    public void feeMarksAreWeightTimesRateAmountTimesRateOrTheRateItselfAndAnEmptyMarkKeepsTheFee() {
        FormHost bill = openBill();
        // Mark C copies the rate, 0.5. After the mark is cleared, changing the rate to 0.8 leaves
        // the fee at 0.5.
        bill.setValue("yem_feemarknames", "C");
        assertAmount("0.5", bill.value("yem_feecur"));
        bill.setValue("yem_feemarknames", "");
        bill.setValue("yem_feerate", new BigDecimal("0.8"));
        assertAmount("0.5", bill.value("yem_feecur"));
    }

    @Test
    public void aNewCodeIsBlueWhenAuditedBillsUsedAnotherAndYellowWhenTheMaterialWasNeverDeclared() {
        FormHost bill = openBill();
        bill.getView().clientProxy.actions.clear();
        // Row 0 (101) moved to code 12 turns blue because BG-801 declared it under 11. Row 2 (103)
        // turns yellow because no bill has it. Clearing row 1 turns it white.
        bill.setValue("yem_hscode", 12L, 0);
        bill.setValue("yem_hscode", 12L, 2);
        bill.setValue("yem_hscode", null, 1);
        assertEquals(List.of("invokeControlMethod: yem_materialentry.setCellStyle[[row 0 yem_hscode back=#3987ed]]",
                "invokeControlMethod: yem_materialentry.setCellStyle[[row 2 yem_hscode back=#ffd52e]]",
                "invokeControlMethod: yem_materialentry.setCellStyle[[row 1 yem_hscode back=#ffffff]]"),
                bill.getView().clientProxy.actions);
    }

    @Test
    public void aTariffChangeLeavesNoInitStateForTheNextChange() {
        FormHost bill = openBill();
        // A tariff change comes first. The later code change on row 1 must still colour it blue,
        // since BG-801 also declared 102 under code 11.
        bill.data().getDynamicObjectCollection("yem_materialentry").get(0).set("yem_degrate", new BigDecimal("5"));
        bill.setValue("yem_edutarifrate", new BigDecimal("13"), 0);
        bill.getView().clientProxy.actions.clear();
        bill.setValue("yem_hscode", 11L, 1);
        assertEquals(List.of("invokeControlMethod: yem_materialentry.setCellStyle[[row 1 yem_hscode back=#3987ed]]"),
                bill.getView().clientProxy.actions);
    }

    @Test
    public void aRowTakesItsTariffOutOfTheTaxInclusiveAmountAndItsVolumeFromCentimetres() {
        // A cm unit row lets the row's length unit be set to centimetres.
        put("bd_measureunits", "{\"id\": 3, \"number\": \"cm\", \"name\": \"厘米\"}");
        FormHost bill = openBill();
        DynamicObject row = bill.data().getDynamicObjectCollection("yem_materialentry").get(0);
        row.set("yem_degrate", new BigDecimal("5"));
        bill.setValue("yem_edutarifrate", new BigDecimal("13"), 0);
        // 300 × 0.13 / 1.13 and 300 × 0.05 / 1.13
        assertAmount("34.51", bill.value("yem_edutarifamt", 0));
        assertAmount("13.27", bill.value("yem_degamt", 0));

        // Length, width and height of 100 cm are 1 m each, which gives the expected 1 m³.
        for (String field : new String[] {"yem_long", "yem_wide", "yem_high", "yem_qty"}) {
            row.set(field, new BigDecimal("100"));
        }
        bill.setValue("yem_lengthmeasurement", Store.get("bd_measureunits", 3L), 0);
        assertAmount("1", bill.value("yem_volm3", 0));
    }

    @Test
    public void aPerItemQuantityGivesTheItemCountAndTheWeightsOfTheRow() {
        FormHost bill = openBill();
        DynamicObject row = bill.data().getDynamicObjectCollection("yem_materialentry").get(0);
        row.set("yem_qty", new BigDecimal("10"));
        row.set("yem_grossweights", new BigDecimal("2"));
        // Net weight per item starts at zero, so the value written by the quantity change can be
        // seen.
        row.set("yem_netweights", new BigDecimal("0"));
        row.set("yem_totalnetweight", new BigDecimal("5"));
        bill.setValue("yem_quantityperitem", new BigDecimal("4"), 0);
        // 10 / 4 件，总毛重 2 × 2.5，单件净重 5 / 2.5
        assertAmount("2.5", bill.value("yem_numberitems", 0));
        assertAmount("5", bill.value("yem_totalgrossweight", 0));
        assertAmount("2", bill.value("yem_netweights", 0));
    }

    private static void assertAmount(String expected, Object actual) {
        // compareTo ignores scale, so 100 and 100.00 both pass. A value that is not a BigDecimal
        // fails with a ClassCastException.
        assertTrue(expected + " <> " + actual, new BigDecimal(expected).compareTo((BigDecimal) actual) == 0);
    }
}
