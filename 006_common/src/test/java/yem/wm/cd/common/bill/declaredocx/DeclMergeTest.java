/*
 * Covers the merge operation keyed by a scheme number. yem_bgsp_hs finds scheme 601, reads
 * relation 501's field pairs, and groups the declaration's goods rows by the scheme's basis
 * fields. It then rebuilds the merged entry yem_cd_decmaterial and saves a merge log. A separate
 * submit plugin, run through the operation registry, writes merged row ids into that log by seq.
 * An unknown scheme number, or relation fields whose basedata types differ, stop the merge with
 * KDBizException.
 */
package yem.wm.cd.common.bill.declaredocx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 报关商品合并：按合并方案分组重建合并后分录并写合并日志；提交时回写合并后分录id。 */
public class DeclMergeTest {

    private static final String MERGE = "yem.wm.cd.common.bill.declaredocx.form.DeclarationDataMergeBillPlugin";

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        put("bos_entityobject", "{\"id\": \"yem_cdg_expdeclaredoc\", \"number\": \"yem_cdg_expdeclaredoc\"}");
        put("bd_material", "{\"id\": 101, \"name\": \"松木A\"}");
        put("bd_material", "{\"id\": 105, \"name\": \"松木B\"}");
        // Type A fields take the group's first row, B its last row and C the sum, as the asserted
        // product 101, text "B级" and quantity 150 show. The product code pairs a material field
        // with a basedata field.
        put("yem_cd_mergerelation", "{\"id\": 501, \"yem_before_mentry\": \"yem_materialentry\", \"yem_after_mentry\": \"yem_cd_decmaterial\", \"yem_cd_hbfaziysb_zdgx\": ["
                + "{\"id\": 5011, \"yem_before_number\": \"yem_hscodetext\", \"yem_after_number\": \"yem_hscodetext\", \"yem_mergetype\": \"A\"},"
                + "{\"id\": 5013, \"yem_before_number\": \"yem_material\", \"yem_after_number\": \"yem_productcode\", \"yem_mergetype\": \"A\","
                + " \"yem_before_datatype\": \"MaterielProp\", \"yem_after_datatype\": \"BasedataProp\"},"
                + "{\"id\": 5014, \"yem_before_number\": \"yem_mxcontent\", \"yem_after_number\": \"yem_mxcontent\", \"yem_mergetype\": \"B\"},"
                + "{\"id\": 5015, \"yem_before_number\": \"yem_qty\", \"yem_after_number\": \"yem_qtys\", \"yem_mergetype\": \"C\"},"
                + "{\"id\": 5016, \"yem_before_number\": \"yem_amt\", \"yem_after_number\": \"yem_amounts\", \"yem_mergetype\": \"C\"}]}");
        // The scheme number doubles as the operation key. Its single basis row 5011 makes the HS
        // code text the grouping key.
        put("yem_cd_mergeschema", "{\"id\": 601, \"number\": \"yem_bgsp_hs\", \"name\": \"按商品编码合并\", \"yem_billid\": \"yem_cdg_expdeclaredoc\","
                + " \"yem_mergerelationid\": 501, \"yem_cd_hbfa_hbyj\": [{\"yem_fieldentryid\": 5011}]}");
        // Rows 9001 and 9003 share HS code 4409, 9002 alone has 4819, and 9004 has none. 9901 is a
        // merged row already on the bill.
        put("yem_cdg_expdeclaredoc", "{\"id\": 900, \"billno\": \"BG-900\", \"billstatus\": \"A\", \"yem_materialentry\": ["
                + "{\"id\": 9001, \"seq\": 1, \"yem_hscodetext\": \"4409\", \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 101}, \"yem_mxcontent\": \"A级\", \"yem_qty\": 100.0, \"yem_amt\": 1000.0},"
                + "{\"id\": 9002, \"seq\": 2, \"yem_hscodetext\": \"4819\", \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 105}, \"yem_mxcontent\": \"纸箱\", \"yem_qty\": 30.0, \"yem_amt\": 90.0},"
                + "{\"id\": 9003, \"seq\": 3, \"yem_hscodetext\": \"4409\", \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 105}, \"yem_mxcontent\": \"B级\", \"yem_qty\": 50.0, \"yem_amt\": 600.0},"
                + "{\"id\": 9004, \"seq\": 4, \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 101}, \"yem_qty\": 1.0, \"yem_amt\": 1.0}],"
                + " \"yem_cd_decmaterial\": [{\"id\": 9901, \"yem_qtys\": 1.0}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost openBill() {
        return new FormHost("yem_cdg_expdeclaredoc").bill().plugins(MERGE).data(Store.get("yem_cdg_expdeclaredoc", 900L)).open();
    }

    @Test
    public void mergeGroupsByTheBasicFieldsTakesFirstLastAndSumsAndLogsTheRows() {
        FormHost bill = openBill();
        bill.invokeOperation("yem_bgsp_hs");

        DynamicObjectCollection merged = bill.data().getDynamicObjectCollection("yem_cd_decmaterial");
        // 9004 has no HS code and stays out; the old merged row is gone
        assertEquals(2, merged.size());
        // Group 4409 is rows 9001 and 9003. It takes product 101 from the first row although 9003
        // has 105. Quantity is 100 + 50 = 150, amount is 1000 + 600 = 1600, and price is 1600 /
        // 150 = 10.6666…, held as 10.6667.
        assertEquals(101L, merged.get(0).getDynamicObject("yem_productcode").getLong("id"));
        assertEquals("B级", merged.get(0).getString("yem_mxcontent"));
        assertAmount("150", merged.get(0).getBigDecimal("yem_qtys"));
        assertAmount("1600", merged.get(0).getBigDecimal("yem_amounts"));
        assertAmount("10.6667", merged.get(0).getBigDecimal("yem_prices"));
        assertEquals("success: 操作成功！", bill.messages().get(0));

        DynamicObject log = Store.rows("yem_cd_mergelog").get(0);
        assertEquals("BG-900", log.getString("billno"));
        assertEquals("按商品编码合并", log.getString("yem_schemaname"));
        DynamicObjectCollection logRows = log.getDynamicObjectCollection("yem_bgspgxb_spdzb");
        // Log rows follow the merged groups: goods seqs 1 and 3 feed merged seq 1, and goods seq 2
        // feeds merged seq 2.
        assertEquals("1,3,2", logRows.get(0).getString("yem_before_seq") + "," + logRows.get(1).getString("yem_before_seq")
                + "," + logRows.get(2).getString("yem_before_seq"));
        assertEquals("1,1,2", logRows.get(0).getString("yem_after_seq") + "," + logRows.get(1).getString("yem_after_seq")
                + "," + logRows.get(2).getString("yem_after_seq"));
        // The after name is the merged row's product, 松木A, although goods row 3 itself holds
        // material 105.
        assertEquals("松木A", logRows.get(1).getString("yem_after_name"));
    }

    @Test
    public void submitWritesTheMergedRowIdsIntoTheLogBySeq() {
        Operations.register("yem_cdg_expdeclaredoc", "submit", "yem.wm.cd.common.bill.declaredocx.op.DeclarationSubmitUpdateMergeLogOpPlugin");
        // Log 70 shares the billno BG-900 and holds rows for merged seqs 1 to 3, each with after
        // id 5.
        put("yem_cd_mergelog", "{\"id\": 70, \"billno\": \"BG-900\", \"yem_bgspgxb_spdzb\": [{\"yem_after_seq\": 1, \"yem_after_id\": 5},"
                + " {\"yem_after_seq\": 2, \"yem_after_id\": 5}, {\"yem_after_seq\": 3, \"yem_after_id\": 5}]}");
        // The declaration goes straight to the operation, not through a form, with merged rows 81
        // and 82 at seqs 1 and 2.
        DynamicObject bill = Data.fromJson("yem_cdg_expdeclaredoc", JSON.parseObject("{\"id\": 900, \"billno\": \"BG-900\", \"billstatus\": \"A\","
                + " \"yem_cd_decmaterial\": [{\"id\": 81, \"seq\": 1}, {\"id\": 82, \"seq\": 2}]}"));

        OperationResult r = Operations.execute("submit", "yem_cdg_expdeclaredoc", new DynamicObject[] {bill}, null);

        assertTrue(r.isSuccess());
        DynamicObjectCollection logRows = Store.get("yem_cd_mergelog", 70L).getDynamicObjectCollection("yem_bgspgxb_spdzb");
        // a log row whose seq is no longer on the declaration keeps its id
        assertEquals("81,82,5", logRows.get(0).getLong("yem_after_id") + "," + logRows.get(1).getLong("yem_after_id")
                + "," + logRows.get(2).getLong("yem_after_id"));
    }

    @Test(expected = KDBizException.class)
    public void anUnknownSchemeStopsTheMerge() {
        // No scheme has the number yem_bgsp_none.
        openBill().invokeOperation("yem_bgsp_none");
    }

    @Test
    public void fieldsOfDifferentTypesOrBasedataCannotBeMergedButLongAndBigIntOrMaterialAndBasedataCan() {
        // The quantity pair (LongProp to BigIntProp) is accepted, so the error comes from the unit
        // pair, whose basedata keys differ.
        put("yem_cd_mergerelation", "{\"id\": 501, \"yem_before_mentry\": \"yem_materialentry\", \"yem_after_mentry\": \"yem_cd_decmaterial\", \"yem_cd_hbfaziysb_zdgx\": ["
                + "{\"id\": 5011, \"yem_before_number\": \"yem_qty\", \"yem_after_number\": \"yem_qtys\", \"yem_mergetype\": \"C\", \"yem_before_name\": \"数量\","
                + " \"yem_after_name\": \"合并数量\", \"yem_before_datatype\": \"LongProp\", \"yem_after_datatype\": \"BigIntProp\"},"
                + "{\"id\": 5012, \"yem_before_number\": \"yem_unit\", \"yem_after_number\": \"yem_unit\", \"yem_mergetype\": \"A\", \"yem_before_name\": \"单位\","
                + " \"yem_after_name\": \"申报单位\", \"yem_before_datatype\": \"BasedataProp\", \"yem_after_datatype\": \"BasedataProp\","
                + " \"yem_before_bdkey\": \"bd_measureunits\", \"yem_after_bdkey\": \"yem_bd_unit\"}]}");
        try {
            openBill().invokeOperation("yem_bgsp_hs");
        } catch (KDBizException e) {
            // The message names the after field first, then the before field.
            assertEquals("申报单位 和 单位 字段基础资料类型不一致，不能合并！", e.getMessage());
            // Returning here passes the test; reaching the line after the catch fails it.
            return;
        }
        throw new AssertionError("merged");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Compares by value, so scale differences such as 150 against 150.00 do not fail.
        assertTrue(expected + " <> " + actual, new BigDecimal(expected).compareTo(actual) == 0);
    }
}
