/*
 * Submits purchase-inbound, sales-outbound and direct-transfer bills through the lot submit op
 * plug-in and checks which lots it refuses and which empty lots it fills. setUp stores the
 * lot-code items, three rules and five materials that cover a usable rule, lots disabled, no rule,
 * a disabled rule and a rule with a disabled item. It also stores two existing lots and a receipt
 * entry holding one of them. Each bill is stored first and submitted by id, and lots() reads the
 * stored bill back, so assertions see what the plug-in wrote.
 */
package yem.wm.fw.common.module.bill.lotnum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import stubs.host.Data;
import stubs.host.Operations;
import stubs.host.Settings;
import stubs.host.Store;

/** 出入库单提交：批号在单内重复或已被占用时拒绝，空批号按物料的批号规则生成。 */
public class LotSubmitTest {
    private static final String OP = "yem.wm.fw.common.module.bill.lotnum.op.opplugin.StorageCreateLotSubmitOp";
    /**
     * JUnit builds a new instance for each test, so ids restart at 1000: a test's first submitted
     * bill is 1000, its second 1001.
     */
    private long nextId = 1000;

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        Settings.clear();
        EntityMetadataCache.clear();
        BillEntityType purin = new BillEntityType("im_purinbill");
        // Only the purchase inbound bill gets a display name; its messages use that name, while
        // the transfer bill's message shows its entity key.
        purin.setDisplayName(new LocaleString("采购入库单"));
        EntityMetadataCache.register(purin);
        for (String bill : new String[] {"im_purinbill", "im_saloutbill", "im_transdirbill"}) {
            Operations.register(bill, "submit", OP);
        }
        // Turns on the yem_fw automatic-lot parameter; tests that clear Settings see the plug-in
        // with it off.
        Settings.appParam("yem_fw", "yem_automaticallylot", true);
        put("bos_objecttype", "{'id': 'im_purinbill'}", "{'id': 'im_transdirbill'}");
        // Item 72 maps purchase inbound and transfer bills to their biztime field, which gives the
        // date part of a generated lot; item 74 is disabled and is the one rule 83 uses.
        put("bd_lotcodeitem", "{'id': 71, 'type': 'D', 'enable': true}",
                "{'id': 72, 'type': 'B', 'enable': true, 'entryentity': ["
                        + "{'appbill': {'_entity': 'bos_objecttype', 'id': 'im_purinbill'}, 'billfieldid': 'biztime', 'entryentityid': ''},"
                        + "{'appbill': {'_entity': 'bos_objecttype', 'id': 'im_transdirbill'}, 'billfieldid': 'biztime', 'entryentityid': ''}]}",
                "{'id': 73, 'type': 'E', 'enable': true}", "{'id': 74, 'type': 'A', 'name': '供应商', 'enable': false}");
        // Rule 81 joins its items with '-': the text pi, the date as yyyyMMdd and a four-digit
        // serial starting at 1 with step 1. The tests expect PI-<date>-0001, then -0002.
        put("bd_lotcoderule", rule(81, true, "{'lotprop': {'_entity': 'bd_lotcodeitem', 'id': 71}, 'settingvalue': 'pi', 'formatvalue': 'A', 'entrysplitsign': '-'},"
                + "{'lotprop': {'_entity': 'bd_lotcodeitem', 'id': 72}, 'format': 'yyyyMMdd', 'entrysplitsign': '-', 'isnumaccord': true},"
                + "{'lotprop': {'_entity': 'bd_lotcodeitem', 'id': 73}, 'settingvalue': '1', 'length': 4, 'step': 1, 'entrysplitsign': '-'}"),
                rule(82, false, "{'lotprop': {'_entity': 'bd_lotcodeitem', 'id': 71}, 'settingvalue': 'X'}"),
                rule(83, true, "{'lotprop': {'_entity': 'bd_lotcodeitem', 'id': 74}}"));
        // Material 501 uses rule 81, 502 has lots disabled, 503 has no rule, 504 uses disabled
        // rule 82 and 505 uses rule 83 with its disabled item.
        put("bd_material", material(501, "'lotcoderule': {'_entity': 'bd_lotcoderule', 'id': 81}"), material(502, "'enablelot': false"),
                material(503, "'lotcoderule': null"), material(504, "'lotcoderule': {'_entity': 'bd_lotcoderule', 'id': 82}"),
                material(505, "'lotcoderule': {'_entity': 'bd_lotcoderule', 'id': 83}"));
        // L001 and L002 already exist; L002 is also the lot of receipt entry 6101.
        put("bd_lot", "{'id': 91, 'number': 'L001', 'lotstatus': 'A'}", "{'id': 92, 'number': 'L002', 'lotstatus': 'A'}");
        put("bd_biztype", "{'id': 110, 'number': '110'}", "{'id': 120, 'number': '120'}");
        put("im_purreceivebill", "{'id': 61, 'billentry': [{'id': 6101, 'lot': {'_entity': 'bd_lot', 'id': 92}}]}");
    }

    private static String rule(long id, boolean enable, String items) {
        return "{'id': " + id + ", 'enable': " + enable + ", 'matnumonly': false, 'entryentity': [" + items + "]}";
    }

    private static String material(long id, String more) {
        return "{'id': " + id + ", 'number': 'M-" + id + "', 'name': '物料" + id + "', 'enablelot': true, " + more + "}";
    }

    private static void put(String entity, String... rows) {
        for (String r : rows) {
            Store.put(Data.fromJson(entity, JSON.parseObject(r)));
        }
    }

    /** Submits a stored bill whose rows are "material:lot[:source entry id]". */
    private OperationResult submit(String entity, long biztype, String... rows) {
        // Transfer bills keep the lot in inlotnumber, the others in lotnumber.
        String lotKey = entity.equals("im_transdirbill") ? "inlotnumber" : "lotnumber";
        StringBuilder entries = new StringBuilder();
        for (int i = 0; i < rows.length; i++) {
            // Limit -1 keeps a trailing empty part, so "501:" gives an empty lot rather than a
            // one-element array; a missing third part sends source entry id 0.
            String[] p = rows[i].split(":", -1);
            entries.append(i > 0 ? "," : "").append("{'seq': ").append(i + 1).append(", 'material': {'_entity': 'bd_material', 'id': ")
                    .append(p[0]).append("}, '").append(lotKey).append("': '").append(p[1]).append("', 'srcbillentryid': ")
                    .append(p.length > 2 ? p[2] : "0").append("}");
        }
        long id = nextId++;
        // biztype 0 leaves the field out, which is how sales outbound and transfer bills are
        // submitted here.
        put(entity, "{'id': " + id + ", 'billno': 'B" + id + "', 'billstatus': 'A', 'biztime': '2024-06-18', 'ischargeoff': false,"
                + (biztype > 0 ? " 'biztype': {'_entity': 'bd_biztype', 'id': " + biztype + "}," : "") + " 'billentry': [" + entries + "]}");
        return Operations.execute("submit", entity, new Object[] {id}, null);
    }

    private static List<String> errors(OperationResult r) {
        return r.getAllErrorOrValidateInfo().stream().map(i -> ((OperateErrorInfo) i).getMessage()).collect(Collectors.toList());
    }

    private static List<String> lots(String entity, long id) {
        String lotKey = entity.equals("im_transdirbill") ? "inlotnumber" : "lotnumber";
        return Store.get(entity, id).getDynamicObjectCollection("billentry").stream().map(r -> r.getString(lotKey)).collect(Collectors.toList());
    }

    @Test
    public void submitFillsEmptyLotsFromTheRuleAndAcceptsTheSourceReceiptsLot() {
        // Row 1 reuses L002 but names receipt entry 6101, which holds L002, as source, so it is
        // accepted. Rows 2 and 4 get serials 1 and 2, row 3 (material 502) stays empty, and the
        // stored maxserial becomes 2.
        OperationResult r = submit("im_purinbill", 110, "501:L002:6101", "501:", "502:", "501:");
        assertTrue(errors(r).toString(), r.isSuccess());
        assertEquals(Arrays.asList("L002", "PI-20240618-0001", "", "PI-20240618-0002"), lots("im_purinbill", 1000));
        assertEquals(2, Store.rows("bd_lotcoderule_maxserial").get(0).getInt("maxserial"));

        // The transfer bill continues rule 81's serial at 0003, and its existing lot L001 is
        // accepted.
        assertTrue(submit("im_transdirbill", 0, "501:L001", "501:").isSuccess());
        assertEquals(Arrays.asList("L001", "PI-20240618-0003"), lots("im_transdirbill", 1001));
    }

    @Test
    public void aLotInUseIsRefusedOnlyForPurchaseInboundOfType110() {
        // L001 exists: only purchase inbound of business type 110 refuses it, while type 120 and
        // sales outbound accept it.
        assertEquals(Arrays.asList("批次号为:L001存在相同的批次，不允许提交。"), errors(submit("im_purinbill", 110, "501:L001")));
        assertTrue(submit("im_purinbill", 120, "501:L001").isSuccess());
        assertTrue(submit("im_saloutbill", 0, "501:L002").isSuccess());
    }

    @Test
    public void aLotRepeatedInTheBillIsRefusedExceptOnType110AndSalesOutbound() {
        assertEquals(Arrays.asList("采购入库单明细中存在相同的批次号，请修改批次号。"), errors(submit("im_purinbill", 120, "501:L009", "501:L009")));
        // The transfer bill has no registered display name, so its message starts with the entity
        // key.
        assertEquals(Arrays.asList("im_transdirbill明细中存在相同的批次号，请修改批次号。"), errors(submit("im_transdirbill", 0, "501:L9", "501:L9")));
        assertTrue(submit("im_purinbill", 110, "501:L009", "501:L009", "501:").isSuccess());
        assertEquals("", lots("im_purinbill", 1002).get(2));
        assertTrue(submit("im_saloutbill", 0, "501:L009", "501:L009").isSuccess());
    }

    @Test
    public void anExemptBillDoesNotEndTheChecksOfTheBillsAfterIt() {
        String rows = " 'billentry': [{'seq': 1, 'material': {'_entity': 'bd_material', 'id': 501}, 'lotnumber': 'L009'},"
                + " {'seq': 2, 'material': {'_entity': 'bd_material', 'id': 501}, 'lotnumber': 'L009'}]}";
        // Two bills in one submit: bill 1 (type 110) is exempt from the repeat check, yet bill 2
        // (type 120) still gets its error.
        put("im_purinbill", "{'id': 1, 'billno': 'B1', 'biztype': {'_entity': 'bd_biztype', 'id': 110}," + rows,
                "{'id': 2, 'billno': 'B2', 'biztype': {'_entity': 'bd_biztype', 'id': 120}," + rows);
        assertEquals(Arrays.asList("采购入库单明细中存在相同的批次号，请修改批次号。"),
                errors(Operations.execute("submit", "im_purinbill", new Object[] {1L, 2L}, null)));
    }

    @Test
    public void aBillWithoutTheParameterDoesNotEndTheChecksOfTheBillsAfterIt() {
        // With the parameter off, bill 1, which has no business type, passes despite the existing
        // L001, yet bill 2's repeated lot is still reported.
        Settings.clear();
        put("im_purinbill", "{'id': 1, 'billno': 'B1', 'billentry': [{'seq': 1, 'material': {'_entity': 'bd_material', 'id': 501}, 'lotnumber': 'L001'}]}",
                "{'id': 2, 'billno': 'B2', 'biztype': {'_entity': 'bd_biztype', 'id': 120}, 'billentry': ["
                        + "{'seq': 1, 'material': {'_entity': 'bd_material', 'id': 501}, 'lotnumber': 'L009'},"
                        + " {'seq': 2, 'material': {'_entity': 'bd_material', 'id': 501}, 'lotnumber': 'L009'}]}");
        assertEquals(Arrays.asList("采购入库单明细中存在相同的批次号，请修改批次号。"),
                errors(Operations.execute("submit", "im_purinbill", new Object[] {1L, 2L}, null)));
    }

    @Test
    public void rowsWithoutAUsableRuleAreReportedAndNothingIsCheckedWithoutTheParameter() {
        // Each message names its 1-based row: no rule, a disabled rule, and a rule whose item is
        // disabled.
        assertEquals(Arrays.asList("第1行物料没有设置批号编码规则，请设置编码规则。", "第2行物料的供应链编码规则未启用，请启用或者手动输入。",
                "第3行供应商供应链编码规则的供应链编码属性未启用。"), errors(submit("im_purinbill", 110, "503:", "504:", "505:")));

        Settings.clear();
        // With the parameter off, the existing L001 is accepted and the empty row stays empty;
        // this is bill 1001 because the refused bill above took 1000.
        assertTrue(submit("im_purinbill", 110, "501:L001", "501:").isSuccess());
        assertEquals(Arrays.asList("L001", ""), lots("im_purinbill", 1001));
    }
}
