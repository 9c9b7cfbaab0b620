/*
 * Exercises the formula-setting and profit-calculation plugins, loaded by class name under PKG,
 * against a stubbed form host, an in-memory store and an operation registry. Setup seeds a sale
 * contract with three plan rows and one formula setting. The setting has rows for a field value
 * (A), an entry aggregate, an expression (B), a service class (C) and a constant (D). It also
 * seeds metadata rows for the base-data fields of the test and comparison forms. Tests move from
 * the settings bill to child forms with openShown, return picks through closedCallBack, and call
 * CalculationUtil directly for aggregation and error paths.
 */
package yem.wm.cn.common.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.BasedataEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;
import yem.wm.cn.common.module.calculation.utils.CalculationUtil;

/** 公式设置与利润测算：公式编辑、公式测试、测算模板F7、单据内嵌测算。 */
public class FormulaProfitTest {
    /**
     * Entity key of the formula setting; it is both the bill form opened by settings() and the
     * entity of stored row 41.
     */
    private static final String FS = "yem_cn_formulasetting";
    /**
     * Plugin and service names are built from this prefix as strings, so a renamed or moved class
     * shows up only when a test runs.
     */
    private static final String PKG = "yem.wm.cn.common.module.calculation.";
    /**
     * Entity-metadata reference for the sale contract; settings bound to it apply to contract bill
     * 21.
     */
    private static final String BILLFORM = "{\"_entity\": \"bos_entityobject\", \"id\": \"yem_cn_salecontract\", \"number\": \"yem_cn_salecontract\"}";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        // Currency 1 is the default of the comparison form's currency field and is expected back
        // as CNY.
        put("bd_currency", "{\"id\": 1, \"number\": \"CNY\", \"name\": \"人民币\"}");
        // Plan amounts 300, 600 and 100: sum 1000, first 300, max 600, min 100, mean 333.33…,
        // count 3.
        put("yem_cn_salecontract", "{\"id\": 21, \"billno\": \"HT-001\", \"yem_amount\": 1000.0,"
                + " \"yem_cng_paycollplan\": [{\"yem_rapamt\": 300.0}, {\"yem_rapamt\": 600.0}, {\"yem_rapamt\": 100.0}]}");
        // Row order matters: the test form's rows 0 to 4 follow it. Only row 1 has sum type "1",
        // which adds up the plan rows.
        put(FS, "{\"id\": 41, \"number\": \"GS-01\", \"yem_billform\": " + BILLFORM + ", \"yem_cn_gsfa_gspz\": ["
                + row("合同金额", "A", "yem_amount", "0") + ","
                + row("计划收款", "A", "yem_cng_paycollplan.yem_rapamt", "1") + ","
                + row("实际成本", "B", "{合同金额} * 0.7", "0") + ","
                + row("预计成本", "C", PKG + "service.ExpContractCalculationService", "0") + ","
                + row("币别", "D", "1", "0") + "]}");
        // 测试表单/测算表单的基础资料字段（表单元数据）
        put("yem_cn_formulatest", "{\"id\": 1, \"yem_formulasettings\": {\"_entity\": \"" + FS + "\", \"id\": 41}}");
        // Metadata of the comparison form: its currency field defaults to currency 1.
        put("yem_cn_profitcalccomp", "{\"id\": 1, \"yem_curr\": {\"_entity\": \"bd_currency\", \"id\": 1}}");
    }

    /**
     * Values are pasted into the JSON without escaping, so names and logic must contain no double
     * quote or backslash.
     */
    private static String row(String name, String source, String logic, String sumType) {
        return "{\"yem_dataname\": \"" + name + "\", \"yem_datasource\": \"" + source + "\", \"yem_logic\": \"" + logic
                + "\", \"yem_sumtype\": \"" + sumType + "\"}";
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost settings() {
        // Opens stored setting 41 as a bill with the settings plugin attached.
        return new FormHost(FS).bill().plugins(PKG + "form.FormulaSettingsBillPlugin").data(Store.get(FS, 41L)).open();
    }

    @Test
    public void formulaTestComputesEveryDataNameOnThePickedBill() {
        FormHost parent = settings();
        // The test button shows the test form; openShown(0, …) attaches the dynamic plugin to that
        // first shown form.
        parent.itemClick("yem_advcontoolbarap", "yem_test");
        FormHost test = parent.openShown(0, PKG + "dynamic.FormulaTestFormPlugin").open();
        assertEquals("币别", test.value("yem_dataname", 4));
        // Clicking the bill-number field opens a picker; the close callback below then supplies
        // contract 21 as the pick.
        test.click("yem_billno");
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        ListSelectedRow picked = new ListSelectedRow(21L);
        picked.setBillNo("HT-001");
        rows.add(picked);
        test.closedCallBack("yem_billno", rows);
        // The math button computes the value of each data name against the picked bill.
        test.click("yem_math");

        // Row 0 reads yem_amount 1000.0. Row 1 adds 300 + 600 + 100 = 1000.0. Row 2 evaluates 1000
        // × 0.7 = 700.0. Row 3 is the service's result. Row 4 is the constant 1. All are compared
        // as strings.
        assertEquals(Arrays.asList("1000.0", "1000.0", "700.0", "222.22", "1"), Arrays.asList(test.value("yem_datavalue", 0),
                test.value("yem_datavalue", 1), test.value("yem_datavalue", 2), test.value("yem_datavalue", 3), test.value("yem_datavalue", 4)));
    }

    @Test
    public void fieldSourcesAggregateEntryValuesBySumType() {
        DynamicObject bill = Store.get("yem_cn_salecontract", 21L);
        String path = "yem_cng_paycollplan.yem_rapamt";
        // Sum type "1" sums the entry column; "2" averages it, 1000 / 3 at ten decimals.
        assertEquals(0, new BigDecimal(1000).compareTo((BigDecimal) CalculationUtil.getFieldValue(path, bill, "1")));
        assertEquals(0, new BigDecimal("333.3333333333").compareTo((BigDecimal) CalculationUtil.getFieldValue(path, bill, "2")));
        // Type "3" counts rows and yields an Integer, so it is compared with the boxed int 3
        // rather than through compareTo.
        assertEquals(3, CalculationUtil.getFieldValue(path, bill, "3"));
        // Type "4" gives the largest row, 600; type "5" gives the smallest, 100.
        assertEquals(0, new BigDecimal(600).compareTo((BigDecimal) CalculationUtil.getFieldValue(path, bill, "4")));
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) CalculationUtil.getFieldValue(path, bill, "5")));
        // 不汇总时取第一行
        assertEquals(0, new BigDecimal(300).compareTo((BigDecimal) CalculationUtil.getFieldValue(path, bill, "0")));
    }

    @Test
    public void brokenFormulaOrServiceIsNullUnlessTheTestAsksForTheError() {
        // Setting 42 pairs an incomplete expression with a service class name the test expects not
        // to resolve.
        put(FS, "{\"id\": 42, \"yem_billform\": " + BILLFORM + ", \"yem_cn_gsfa_gspz\": ["
                + row("坏公式", "B", "{合同金额} *", "0") + "," + row("坏服务", "C", PKG + "service.NoSuchService", "0") + "]}");
        DynamicObject formula = Store.get(FS, 42L);
        DynamicObject bill = Store.get("yem_cn_salecontract", 21L);

        Map<String, Object> expected = new LinkedHashMap<>();
        expected.put("坏公式", null);
        expected.put("坏服务", null);
        // Map equality ignores order, so this checks only that both names are present with null
        // values.
        assertEquals(expected, CalculationUtil.loadDataMap(formula, bill));
        try {
            // With the third argument true the failure is rethrown; the message expected is that
            // of the expression evaluation.
            CalculationUtil.loadDataMap(formula, bill, true);
            fail("no error");
        } catch (RuntimeException e) {
            assertEquals("ScriptEngineEval Error", e.getMessage());
        }
    }

    @Test
    public void formulaEditorReturnsOnlyAFilledFormulaToItsRow() {
        FormHost parent = settings();
        // Row 2 is the expression row, so the editor opens prefilled with its formula.
        parent.selectRow("yem_cn_gsfa_gspz", 2);
        parent.click("yem_logic");
        FormHost editor = parent.openShown(0, PKG + "dynamic.FormulaEditFormPlugin").open();
        assertEquals("{合同金额} * 0.7", editor.value("yem_formula"));
        // An empty formula is refused with an error message and the editor stays open.
        editor.setValue("yem_formula", "");
        editor.click("btnok");
        assertEquals(Arrays.asList("error: 请维护公式。"), editor.messages());
        editor.setValue("yem_formula", "{合同金额} * 0.8");
        editor.click("btnok");

        assertTrue(editor.isClosed());
        // Only the second, filled formula reaches the row the editor was opened from.
        assertEquals("{合同金额} * 0.8", parent.value("yem_logic", 2));
    }

    @Test
    public void changingTheSourceOrTheBillFormClearsTheLogicThatNoLongerFits() {
        FormHost h = settings();
        // Turning row 2 into a constant source (D) clears its expression.
        h.setValue("yem_datasource", "D", 2);
        assertEquals("", h.value("yem_logic", 2));
        // A different bill form clears field-path logic only. Rows 0 and 1 (source A) lose it,
        // while row 3's service class stays.
        h.setValue("yem_billform", Data.fromJson("bos_entityobject", JSON.parseObject("{\"id\": \"yem_cn_purcontract\", \"number\": \"yem_cn_purcontract\"}")));
        // 只清空字段取值（A）的行
        assertEquals("", h.value("yem_logic", 0));
        assertEquals("", h.value("yem_logic", 1));
        assertEquals(PKG + "service.ExpContractCalculationService", h.value("yem_logic", 3));
    }

    @Test
    public void profitFormComputesSourceRealAndVarianceFromTheHostingBill() {
        // Formula data rows named after setting 41's data names; the profit set refers to them by
        // id.
        put("yem_cn_formuladata", "{\"id\": 51, \"yem_dataname\": \"合同金额\"}");
        put("yem_cn_formuladata", "{\"id\": 52, \"yem_dataname\": \"计划收款\"}");
        put("yem_cn_formuladata", "{\"id\": 53, \"yem_dataname\": \"实际成本\"}");
        put("yem_cn_formuladata", "{\"id\": 54, \"yem_dataname\": \"预计成本\"}");
        put("yem_cn_formuladata", "{\"id\": 55, \"yem_dataname\": \"币别\"}");
        // Enabled profit setting for the sale contract. It targets panel yem_profitpanel and takes
        // currency from data 55. Its one template row has source 54 (the service value) and real
        // amount 53 (the expression value).
        put("yem_cn_profitcalcset", "{\"id\": 31, \"enable\": \"1\", \"yem_billform\": " + BILLFORM + ", \"yem_targetpanel\": \"yem_profitpanel\","
                + " \"yem_formulasettings\": {\"_entity\": \"" + FS + "\", \"id\": 41}, \"yem_sourcecurr\": {\"_entity\": \"yem_cn_formuladata\", \"id\": 55},"
                + " \"yem_cn_ykyc_mbpz\": [{\"yem_itemname\": \"成本\", \"yem_sourceamt\": {\"_entity\": \"yem_cn_formuladata\", \"id\": 54},"
                + "   \"yem_realsourceamt\": {\"_entity\": \"yem_cn_formuladata\", \"id\": 53}}]}");
        // Opening the contract bill alone is expected to show the comparison form in the
        // configured panel.
        FormHost bill = new FormHost("yem_cn_salecontract").bill().plugins(PKG + "form.ProfitCalcIBillPlugin")
                .data(Store.get("yem_cn_salecontract", 21L)).open();
        assertEquals("yem_profitpanel", bill.lastShownForm().getOpenStyle().getTargetKey());

        FormHost comp = bill.openShown(0, PKG + "dynamic.ProfitCalcICompFormPlugin").open();
        // Currency comes from the field default seeded in setUp, shown as CNY.
        assertEquals("CNY", ((DynamicObject) comp.value("yem_curr")).getString("number"));
        assertEquals("成本", comp.value("yem_itemname", 0));
        assertEquals(0, new BigDecimal("222.22").compareTo((BigDecimal) comp.value("yem_sourceamt", 0)));
        assertEquals(0, new BigDecimal("700").compareTo((BigDecimal) comp.value("yem_realsourceamt", 0)));
        // The variance is real minus source, 700 − 222.22 = 477.78.
        assertEquals(0, new BigDecimal("477.78").compareTo((BigDecimal) comp.value("yem_erroramt", 0)));
        // No base-currency data is configured, so the base amount is zero.
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) comp.value("yem_sourceamtbase", 0)));
    }

    @Test
    public void profitTemplateF7sWaitForTheBillFormAndTheFormula() {
        // Setting 43 is bound to the purchase contract; data 56 belongs to it, while data 51
        // belongs to setting 41.
        put(FS, "{\"id\": 43, \"yem_billform\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cn_purcontract\"}}");
        put("yem_cn_formuladata", "{\"id\": 51, \"yem_dataname\": \"合同金额\", \"yem_formulasettings\": {\"_entity\": \"" + FS + "\", \"id\": 41}}");
        put("yem_cn_formuladata", "{\"id\": 56, \"yem_dataname\": \"其他\", \"yem_formulasettings\": {\"_entity\": \"" + FS + "\", \"id\": 43}}");
        FormHost h = new FormHost("yem_cn_profitcalcset").bill().plugins(PKG + "form.ProfitCalcSettingBillPlugin")
                .control("yem_sourceamt", BasedataEdit.class).control("yem_sourceamtbase", BasedataEdit.class)
                .control("yem_realsourceamt", BasedataEdit.class).control("yem_realsourceamtbase", BasedataEdit.class)
                .data("{\"yem_billform\": null, \"yem_formulasettings\": {\"_entity\": \"" + FS + "\", \"id\": 0},"
                        + " \"yem_sourcecurr\": {\"_entity\": \"yem_cn_formuladata\", \"id\": 0}, \"yem_sourcecurrbase\": {\"_entity\": \"yem_cn_formuladata\", \"id\": 0}}")
                .open();
        h.setValue("yem_formulasettings", null);
        BasedataEdit formula = h.control("yem_formulasettings");
        BasedataEdit curr = h.control("yem_sourcecurr");

        // Row -1 addresses a header field; both F7s are cancelled while their prerequisites are
        // missing.
        assertTrue(formula.f7(-1).isCancel());
        assertTrue(curr.f7(-1).isCancel());
        h.setValue("yem_billform", Data.fromJson("bos_entityobject", JSON.parseObject(BILLFORM)));
        // Once the bill form is set, the formula F7 lists only settings bound to it: 41, not 43.
        assertEquals(1, formula.f7Rows(-1).size());
        h.setValue("yem_formulasettings", 41L);
        // The currency F7 lists only data of the chosen setting 41, so 51 appears and 56 does not.
        assertEquals(Arrays.asList(51L), Arrays.asList(curr.f7Rows(-1).get(0).getPkValue()));
    }
}
