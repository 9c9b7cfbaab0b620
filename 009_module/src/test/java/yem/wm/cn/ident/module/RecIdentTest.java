/*
 * Covers receipt re-identification. A list plugin checks the chosen receipts and opens a record
 * bill, a form plugin copies and deletes rows, and submit and audit operations check and book
 * amounts. Setup registers both operations on the record entity and seeds four receipts with one
 * entry each. For the UI paths, tests chain identify() into record(); for the operation paths,
 * they pass hand-built records to Operations.execute and read results back from Store.
 */
package yem.wm.cn.ident.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.ListHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 收款重认定：列表校验后打开重认定单，复制行、删除保护、提交校验，审核生成红蓝收款单并回写。 */
public class RecIdentTest {
    private static final String PKG = "yem.wm.cn.ident.module.";
    /**
     * Entity key of the record bill; UPPER holds the chosen receipt rows and LOWER the rows copied
     * from them, each with its own amount.
     */
    private static final String RECORD = "yem_cn_record";
    private static final String UPPER = "yem_cnb_crdjl_ysfkxx";
    private static final String LOWER = "yem_cnb_crdjl_xsfkxx";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Operations.register(RECORD, "submit", PKG + "opplugin.op.RecordSubmitOpPlugin");
        Operations.register(RECORD, "audit", PKG + "opplugin.op.RecordAuditOpPlugin");
        put("bos_org", "{\"id\": 1, \"number\": \"100\", \"name\": \"华东公司\"}");
        put("yem_cn_naturetype", "{\"id\": 1, \"number\": \"XZ-01\", \"name\": \"预收款\"}");
        put("yem_cn_naturetype", "{\"id\": 2, \"number\": \"XZ-02\", \"name\": \"货款\"}");
        // Receipts 101 and 102 (payer 7) have 1000 and 500 left. Receipt 103 belongs to payer 8.
        // Receipt 105 has 500 − 300 − 200 = 0 left.
        receipt(101, "SK-001", 7, 1011, "1000.0", "0.0", "0.0");
        receipt(102, "SK-002", 7, 1021, "600.0", "100.0", "0.0");
        receipt(103, "SK-003", 8, 1031, "300.0", "0.0", "0.0");
        receipt(105, "SK-005", 7, 1051, "500.0", "300.0", "200.0");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * The identifiable amount is computed here as actual − identified − returned, e.g. 600 − 100 −
     * 0 = 500 for SK-002; every entry gets nature type 1.
     */
    private static void receipt(long id, String no, long payer, long entryId, String act, String rec, String ret) {
        put("cas_recbill", "{\"id\": " + id + ", \"billno\": \"" + no + "\", \"org\": {\"_entity\": \"bos_org\", \"id\": 1},"
                + " \"payertype\": \"bd_customer\", \"payer\": " + payer + ", \"bizdate\": \"2024-05-10\", \"billstatus\": \"C\","
                + " \"entry\": [{\"id\": " + entryId + ", \"e_actamt\": " + act + ", \"yem_recamt\": " + rec + ", \"yem_returnamt\": " + ret
                + ", \"yem_canrecamt\": " + new BigDecimal(act).subtract(new BigDecimal(rec)).subtract(new BigDecimal(ret)) + ","
                + " \"yem_naturetype_e\": {\"_entity\": \"yem_cn_naturetype\", \"id\": 1}}]}");
    }

    /**
     * Returns the list host so that callers can read its messages or the record form it showed.
     */
    private static ListHost identify(Object... ids) {
        ListHost l = new ListHost("cas_recbill").plugins(PKG + "list.RecIdentListPlugin").open();
        l.selectIds(ids);
        l.itemClick("tbmain", "yem_identification");
        return l;
    }

    /** The record bill the list opened; its upper grid shows the amount columns of the receipt rows. */
    private static FormHost record(ListHost list) {
        // Controls and editable field lists are set on the host before open(), so they are in
        // place when the plugin's open handling runs.
        FormHost h = list.form().openShown(0, PKG + "form.RecordBillPlugin").control(UPPER, EntryGrid.class)
                .control("yem_purbillnox", BasedataEdit.class).control("yem_puragreex", BasedataEdit.class)
                .control("yem_salebillnox", BasedataEdit.class).control("yem_saleagreex", BasedataEdit.class)
                .fields(UPPER, "yem_thisidentamt").fields(LOWER, "yem_recpayamtx", "yem_curramt", "yem_rectypenew", "yem_saleagreex", "yem_puragreex");
        EntryGrid grid = h.getView().getControl(UPPER);
        // The four amount columns of the receipt rows are added to the upper grid as field edits.
        for (String k : new String[] {"e_actamt", "yem_recamt", "yem_returnamt", "yem_canrecamt"}) {
            grid.addItem(new FieldEdit(k));
        }
        return h.open();
    }

    /**
     * Reads the first entry row; each seeded receipt has exactly one.
     */
    private static BigDecimal amt(DynamicObject bill, String key) {
        return bill.getDynamicObjectCollection("entry").get(0).getBigDecimal(key);
    }

    @Test
    public void listRefusesSpentRowsAndMixedCounterpartiesThenOpensTheRecordWithTheChosenRows() {
        // Receipt 105 has nothing left to identify, so the whole selection is refused with a tip
        // naming it.
        assertEquals(Arrays.asList("tip: 单据编号为: SK-005中， 存在剩余重认定金额小于等于0的数据，请检查。"), identify(101L, 105L).messages());
        // Receipts 101 and 103 have different payers (7 and 8).
        assertEquals(Arrays.asList("tip: 请选择客商相同的数据进行重认定。"), identify(101L, 103L).messages());

        ListHost ok = identify(101L, 102L);
        Map<String, Object> params = ok.form().lastShownForm().getCustomParams();
        assertEquals("yem_cn_record", ok.form().lastShownForm().getFormId());
        // Bill ids and entry ids arrive in selection order, together with the source entity key.
        assertEquals(Arrays.asList(101L, 102L), params.get("billIds"));
        assertEquals(Arrays.asList(1011L, 1021L), params.get("entryIds"));
        assertEquals("cas_recbill", params.get("billKey"));
    }

    @Test
    public void auditBooksRedAndBlueReceiptsAndWritesTheIdentifiedAmountBack() {
        FormHost h = record(identify(101L, 102L));
        // Upper row 1 is SK-002 with 600 − 100 = 500 left.
        assertEquals(0, new BigDecimal(500).compareTo((BigDecimal) h.value("yem_canrecamt", 1)));
        h.setValue("billno", "RJ-001");
        ((EntryGrid) h.control(UPPER)).selectRows(new int[] {0, 1}, 0);
        // With both upper rows selected, the copy button adds one lower row for each of them.
        h.itemClick("yem_advcontoolbarap", "yem_ysfkxx_crd");
        assertEquals(1021L, h.value("yem_recpayentryidx", 1));
        h.setValue("yem_thisidentamt", new BigDecimal(800), 0);
        h.setValue("yem_thisidentamt", new BigDecimal(500), 1);
        // Lower amounts equal the upper amounts 800 and 500, so the check that the sums match
        // passes.
        h.setValue("yem_recpayamtx", new BigDecimal(800), 0);
        h.setValue("yem_curramt", new BigDecimal(5680), 0);
        h.setValue("yem_recpayamtx", new BigDecimal(500), 1);
        h.setValue("yem_curramt", new BigDecimal(3550), 1);
        OperationResult submit = h.invokeOperation("submit");
        assertTrue(submit.getMessage(), submit.isSuccess());

        OperationResult audit = h.invokeOperation("audit");
        assertTrue(audit.getMessage(), audit.isSuccess());
        // Receipt 101 goes to identified 0 + 800 = 800 and left 1000 − 800 = 200; receipt 102 goes
        // to 500 − 500 = 0.
        assertEquals(0, new BigDecimal(800).compareTo(amt(Store.get("cas_recbill", 101L), "yem_recamt")));
        assertEquals(0, new BigDecimal(200).compareTo(amt(Store.get("cas_recbill", 101L), "yem_canrecamt")));
        assertEquals(0, BigDecimal.ZERO.compareTo(amt(Store.get("cas_recbill", 102L), "yem_canrecamt")));
        List<String> booked = new ArrayList<>();
        // Collects only the receipts the audit created, tagged with the record's number, in store
        // order.
        for (DynamicObject b : Store.rows("cas_recbill")) {
            if ("RJ-001".equals(b.getString("yem_recordbillno"))) {
                booked.add(amt(b, "e_actamt").stripTrailingZeros().toPlainString() + " " + b.getString("billstatus"));
            }
        }
        // Each lower row yields a red receipt for −amount and then a blue one for +amount, all in
        // status D.
        assertEquals(Arrays.asList("-800 D", "800 D", "-500 D", "500 D"), booked);
    }

    /** Refuses a receipt of a positive amount, as a rule bound to its submit would. */
    public static class NoBlueReceipt extends AbstractValidator {
        @Override
        public void validate() {
            for (ExtendedDataEntity d : getDataEntities()) {
                // Only a positive amount is refused, so red receipts pass and the audit reaches
                // the blue step before failing.
                if (d.getDataEntity().getBigDecimal("actrecamt").signum() > 0) {
                    addErrorMessage(d, "不能提交蓝字收款单");
                }
            }
        }
    }

    @Test
    public void aRefusedBlueReceiptTakesBackItsRedReceipt() {
        // Binding the validator to receipt submit makes the blue receipt of the audit fail.
        Operations.register("cas_recbill", "submit", NoBlueReceipt.class.getName());
        // An already submitted record (status B) with one upper and one lower row of 800 against
        // SK-001.
        DynamicObject record = Data.fromJson(RECORD, JSON.parseObject("{\"id\": 901, \"billno\": \"RJ-002\", \"yem_datatype\": \"1\", \"billstatus\": \"B\","
                + " \"" + UPPER + "\": [{\"yem_recpayid\": 101, \"yem_recpaybillno\": \"SK-001\", \"yem_recpayentryid\": 1011}],"
                + " \"" + LOWER + "\": [{\"yem_recpaybillnox\": \"SK-001\", \"yem_recpayentryidx\": 1011, \"yem_recpayamtx\": 800.0, \"yem_curramt\": 5680.0}]}"));
        Store.put(record);

        try {
            // Audits through the registry with no form; the failure must surface as a
            // KDBizException.
            Operations.execute("audit", RECORD, new DynamicObject[] {record}, null);
            throw new AssertionError("audited");
        } catch (KDBizException e) {
            assertTrue(e.getMessage().startsWith("单据编号为SK-001：提交蓝字单据失败"));
        }
        // only the four receipts of the set-up: the red one booked before is rolled back
        assertEquals(4, Store.rows("cas_recbill").size());
    }

    /**
     * Two upper rows: SK-001 with 1000 left and a given amount, and SK-002 with 500 of 500. The
     * lower entry is passed as JSON.
     */
    private static DynamicObject draft(String lower, String upperAmt) {
        return Data.fromJson(RECORD, JSON.parseObject("{\"billno\": \"RJ-009\", \"yem_datatype\": \"1\", \"billstatus\": \"A\","
                + " \"" + UPPER + "\": [{\"yem_recpaybillno\": \"SK-001\", \"yem_recpayentryid\": 1011, \"yem_canrecamt\": 1000.0, \"yem_thisidentamt\": " + upperAmt + "},"
                + "   {\"yem_recpaybillno\": \"SK-002\", \"yem_recpayentryid\": 1021, \"yem_canrecamt\": 500.0, \"yem_thisidentamt\": 500.0}],"
                + " \"" + LOWER + "\": " + lower + "}"));
    }

    @Test
    public void submitChecksTheIdentifiableAmountTheLowerRowsAndTheirNature() {
        String lower = "[{\"yem_recpaybillnox\": \"SK-001\", \"yem_recpayentryidx\": 1011, \"yem_recpayamtx\": 700.0, \"yem_rectypenew\": {\"_entity\": \"yem_cn_naturetype\", \"id\": 1}},"
                + " {\"yem_recpaybillnox\": \"SK-001\", \"yem_recpayentryidx\": 1011, \"yem_recpayamtx\": 500.0, \"yem_rectypenew\": {\"_entity\": \"yem_cn_naturetype\", \"id\": 2}}]";
        // Three problems at once: 1200 exceeds 1000, SK-002 has no lower row, and SK-001's lower
        // rows mix nature types 1 and 2.
        OperationResult r = Operations.execute("submit", RECORD, new DynamicObject[] {draft(lower, "1200.0")}, null);

        assertFalse(r.isSuccess());
        assertEquals(Arrays.asList(
                "收付款单据编号为：SK-001，重认定金额大于可重认定金额，请检查。",
                "{" + UPPER + "}第2行，收付款单据编号为：SK-002，{" + LOWER + "}不存在对应的数据，请删除此行数据。",
                "收付款单据编号为：SK-001，款项性质不统一，请检查。"), messages(r));

        String matching = "[{\"yem_recpaybillnox\": \"SK-001\", \"yem_recpayentryidx\": 1011, \"yem_recpayamtx\": 900.0},"
                + " {\"yem_recpaybillnox\": \"SK-002\", \"yem_recpayentryidx\": 1021, \"yem_recpayamtx\": 500.0}]";
        // Lower SK-001 sums to 900 against 800 above, while SK-002 matches at 500, so only one
        // message is expected.
        r = Operations.execute("submit", RECORD, new DynamicObject[] {draft(matching, "800.0")}, null);
        assertEquals(Arrays.asList("收付款单据编号为：SK-001，{" + UPPER + "}重认定金额不等于{" + LOWER + "}的重认定金额汇总，请检查。"), messages(r));
    }

    /**
     * Keeps the result's error and validation messages in their order.
     */
    private static List<String> messages(OperationResult r) {
        List<String> l = new ArrayList<>();
        r.getAllErrorOrValidateInfo().forEach(i -> l.add(i.getMessage()));
        return l;
    }

    @Test
    public void upperRowWithLowerRowsCannotBeDeleted() {
        FormHost h = record(identify(101L, 102L));
        EntryGrid grid = h.control(UPPER);
        grid.selectRows(new int[] {0}, 0);
        h.itemClick("yem_advcontoolbarap", "yem_ysfkxx_crd");

        grid.selectRows(new int[] {0}, 0);
        // Upper row 0 has a copied lower row, so its delete is refused, the count stays 2 and the
        // tip gives 1-based row numbers.
        h.deleteRow(UPPER, 0);
        assertEquals(2, h.getModel().getEntryRowCount(UPPER));
        assertEquals("tip: {" + UPPER + "}中第1行，在{" + LOWER + "}中存在相对应的数据，请先删除{" + LOWER + "}第1行。",
                h.messages().get(h.messages().size() - 1));
        grid.selectRows(new int[] {1}, 1);
        // Upper row 1 has no lower row and is deleted.
        h.deleteRow(UPPER, 1);
        assertEquals(1, h.getModel().getEntryRowCount(UPPER));
    }

    @Test
    public void contractF7OfACopiedRowShowsTheReceiptPayersContracts() {
        // Contract 61 is a customer contract of payer 7, 62 one of payer 8, and 63 a supplier
        // contract of payer 7.
        put("yem_cn_contract", "{\"id\": 61, \"number\": \"HT-100\", \"yem_accounttype\": \"bd_customer\", \"yem_cusorsupp\": 7}");
        put("yem_cn_contract", "{\"id\": 62, \"number\": \"HT-200\", \"yem_accounttype\": \"bd_customer\", \"yem_cusorsupp\": 8}");
        put("yem_cn_contract", "{\"id\": 63, \"number\": \"HT-300\", \"yem_accounttype\": \"bd_supplier\", \"yem_cusorsupp\": 7}");
        FormHost h = record(identify(101L, 102L));
        ((EntryGrid) h.control(UPPER)).selectRows(new int[] {0}, 0);
        h.itemClick("yem_advcontoolbarap", "yem_ysfkxx_crd");
        // Contract 62 is set on both fields first; the F7 filter is expected to follow the
        // receipt's payer, not the value already chosen.
        h.setValue("yem_saleagreex", Store.get("yem_cn_contract", 62L), 0);
        h.setValue("yem_puragreex", Store.get("yem_cn_contract", 62L), 0);
        BasedataEdit agree = h.control("yem_saleagreex");
        BasedataEdit pur = h.control("yem_puragreex");

        List<Object> ids = new ArrayList<>();
        agree.f7Rows(0).forEach(o -> ids.add(o.getPkValue()));
        // Only 61 is both a customer contract and of payer 7.
        assertEquals(Arrays.asList(61L), ids);
        // 收款单的行不限制采购合同
        assertEquals(3, pur.f7Rows(0).size());
    }
}
