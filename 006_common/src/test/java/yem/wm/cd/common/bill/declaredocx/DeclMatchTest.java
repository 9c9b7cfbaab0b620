/*
 * Covers matching export declaration 900 against single-window declarations. The bill plugin's
 * yem_bgxp_bgpp operation opens a match form filtered by rule 701. Matching chosen goods rows to
 * one single-window row merges them into the declaration's yem_cd_decmaterial entry through
 * relation 502 and moves quantity from the unmatched to the matched counters. Unmatch reverses a
 * match. Confirm writes the counters, a merge log and the declaration to the Store and closes the
 * form. The bill field holds the declaration form of the latest openMatch, so tests can read what
 * the match form wrote into it.
 */
package yem.wm.cd.common.bill.declaredocx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 报关单与单一窗口报关单匹配：按规则找单一窗口报关单，手动匹配合并商品，确认后保存关系、数量与报关单。 */
public class DeclMatchTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        put("bos_entityobject", "{\"id\": \"yem_cdg_expdeclaredoc\", \"number\": \"yem_cdg_expdeclaredoc\"}");
        put("bd_material", "{\"id\": 101, \"name\": \"松木A\"}");
        put("bd_material", "{\"id\": 102, \"name\": \"纸箱\"}");
        // Rule 701 is active (status C) and pairs yem_contractno on both sides, which keeps bill
        // 302 (HT-2) out of the grid.
        put("yem_cd_decldatarule", "{\"id\": 701, \"status\": \"C\", \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cdg_expdeclaredoc\"},"
                + " \"yem_cd_bgdsjppgz_ppgz\": [{\"yem_decl_field\": \"yem_contractno\", \"yem_decl_type\": \"TextProp\", \"yem_swin_field\": \"yem_contractno\"}]}");
        // Single-window rows 3011 (100) and 3012 (30) start fully unmatched.
        put("yem_ca_cusdec", "{\"id\": 301, \"yem_contractno\": \"HT-1\", \"yem_ca_dyckbgd_shxx\": ["
                + "{\"id\": 3011, \"yem_gname\": \"松木\", \"yem_gqty\": 100.0, \"yem_count_sw_mted\": 0.0, \"yem_count_sw_unmt\": 100.0},"
                + "{\"id\": 3012, \"yem_gname\": \"纸箱\", \"yem_gqty\": 30.0, \"yem_count_sw_mted\": 0.0, \"yem_count_sw_unmt\": 30.0}]}");
        put("yem_ca_cusdec", "{\"id\": 302, \"yem_contractno\": \"HT-2\", \"yem_ca_dyckbgd_shxx\": [{\"id\": 3021, \"yem_gqty\": 5.0, \"yem_count_sw_mted\": 0.0}]}");
        // Type C fields are summed and type B takes the last row's text, as the asserted 60 + 40 =
        // 100 and "B级" show. Goods row ids are carried into yem_declarationgoods.
        put("yem_cd_mergerelation", "{\"id\": 502, \"yem_billtext\": \"yem_cdg_expdeclaredoc\", \"yem_before_mentry\": \"yem_materialentry\","
                + " \"yem_after_mentry\": \"yem_cd_decmaterial\", \"yem_cd_hbfaziysb_zdgx\": ["
                + "{\"yem_before_number\": \"yem_custombasic\", \"yem_after_number\": \"yem_mergebasic\", \"yem_mergetype\": \"A\"},"
                + "{\"yem_before_number\": \"id\", \"yem_after_number\": \"yem_declarationgoods\", \"yem_mergetype\": \"A\"},"
                + "{\"yem_before_number\": \"yem_mxcontent\", \"yem_after_number\": \"yem_customsdeclaration\", \"yem_mergetype\": \"B\"},"
                + "{\"yem_before_number\": \"yem_qty\", \"yem_after_number\": \"yem_qtys\", \"yem_mergetype\": \"C\"}]}");
        // an earlier matched declaration: its merged rows carry the single-window ids
        put("yem_cdg_expdeclaredoc", "{\"id\": 899, \"billno\": \"BG-899\", \"yem_contractno\": \"HT-0\", \"yem_cd_decmaterial\": [{\"id\": 8995,"
                + " \"yem_customsdeclaration\": \"旧\", \"yem_qtys\": 1.0, \"yem_declarationgoods\": 1, \"yem_swinhead_id\": 300, \"yem_swine_id\": 3001}]}");
        // A draft declaration for HT-1 with goods rows of 60, 30 and 40 (130 in all) and its
        // counters at 0.
        put("yem_cdg_expdeclaredoc", "{\"id\": 900, \"billno\": \"BG-900\", \"billstatus\": \"A\", \"yem_contractno\": \"HT-1\", \"yem_materialentry\": ["
                + "{\"id\": 9001, \"seq\": 1, \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 101}, \"yem_mxcontent\": \"A级\", \"yem_qty\": 60.0, \"yem_count_dl_mted\": 0.0, \"yem_count_dl_unmt\": 0.0, \"yem_custombasic\": \"\"},"
                + "{\"id\": 9002, \"seq\": 2, \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 102}, \"yem_mxcontent\": \"纸箱\", \"yem_qty\": 30.0, \"yem_count_dl_mted\": 0.0, \"yem_count_dl_unmt\": 0.0, \"yem_custombasic\": \"\"},"
                + "{\"id\": 9003, \"seq\": 3, \"yem_material\": {\"_entity\": \"bd_material\", \"id\": 101}, \"yem_mxcontent\": \"B级\", \"yem_qty\": 40.0, \"yem_count_dl_mted\": 0.0, \"yem_count_dl_unmt\": 0.0, \"yem_custombasic\": \"\"}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private FormHost bill;

    private FormHost openMatch() {
        bill = new FormHost("yem_cdg_expdeclaredoc").bill().plugins("yem.wm.cd.common.bill.declaredocx.form.DeclarationDataMatchBillPlugin")
                .data(Store.get("yem_cdg_expdeclaredoc", 900L)).open();
        bill.invokeOperation("yem_bgxp_bgpp");
        // Opens the first form the operation showed, attaching the match plugin and the three
        // grids whose row selections the tests drive.
        return bill.openShown(0, "yem.wm.cd.common.bill.declaredocx.dynamic.DataMatchFormPlugin")
                .control("yem_declentry", EntryGrid.class).control("yem_swinentry", EntryGrid.class).control("yem_matchinfo", EntryGrid.class).open();
    }

    private static void match(FormHost match, int[] declRows, int swinRow) {
        match.<EntryGrid>control("yem_declentry").selectRows(declRows, 0);
        match.<EntryGrid>control("yem_swinentry").selectRows(swinRow);
        match.click("yem_match");
    }

    @Test
    public void chosenGoodsAreMergedAndTiedToTheChosenSingleWindowRowThenConfirmSavesEverything() {
        FormHost match = openMatch();
        // only the single-window bill of contract HT-1
        assertEquals(2, match.getModel().getEntryRowCount("yem_swinentry"));

        // Goods rows 0 and 2 (60 + 40) use up single-window row 0 (100). Goods row 1 (30) then
        // uses up single-window row 1 (30).
        match(match, new int[] {0, 2}, 0);
        match(match, new int[] {1}, 1);
        DynamicObjectCollection merged = bill.data().getDynamicObjectCollection("yem_cd_decmaterial");
        assertEquals(2, merged.size());
        assertAmount("100", merged.get(0).getBigDecimal("yem_qtys"));
        assertEquals("B级", merged.get(0).getString("yem_customsdeclaration"));
        assertEquals(3011L, merged.get(0).getLong("yem_swine_id"));
        assertEquals(3012L, merged.get(1).getLong("yem_swine_id"));
        assertAmount("100", (BigDecimal) match.value("yem_count_sw_mted", 0));
        assertAmount("0", (BigDecimal) match.value("yem_count_sw_unmt", 0));

        // The matched totals add up to 130, the declaration total, so confirm saves without
        // asking.
        match.click("yem_confirm");

        DynamicObject swin = Store.get("yem_ca_cusdec", 301L).getDynamicObjectCollection("yem_ca_dyckbgd_shxx").get(0);
        assertAmount("100", swin.getBigDecimal("yem_count_sw_mted"));
        assertAmount("0", swin.getBigDecimal("yem_count_sw_unmt"));
        // There is one log row per goods row, three in all. The second carries 3011, the
        // single-window row of the first match.
        DynamicObjectCollection log = Store.rows("yem_cd_mergelog").get(0).getDynamicObjectCollection("yem_bgspgxb_spdzb");
        assertEquals(3, log.size());
        assertEquals(3011L, log.get(1).getLong("yem_swin_entryid"));
        // The stored declaration now holds the two merged rows.
        assertEquals(2, Store.get("yem_cdg_expdeclaredoc", 900L).getDynamicObjectCollection("yem_cd_decmaterial").size());
        assertTrue(match.isClosed());
    }

    @Test
    public void anUnsavedDeclarationIsNotMatched() {
        // Opened without data, the declaration has no id, so the operation refuses it with a
        // message and shows no form.
        FormHost newBill = new FormHost("yem_cdg_expdeclaredoc").bill().plugins("yem.wm.cd.common.bill.declaredocx.form.DeclarationDataMatchBillPlugin").open();
        newBill.invokeOperation("yem_bgxp_bgpp");
        assertEquals(List.of("error: 必须先保存报关单！"), newBill.messages());
        assertTrue(newBill.shownForms().isEmpty());
    }

    @Test
    public void matchNeedsGoodsRowsAndOneSingleWindowRowWithQuantityLeft() {
        FormHost match = openMatch();
        // With no goods row selected, clicking match is expected to throw the goods-selection
        // message.
        try {
            match(match, new int[0], 0);
            match.<EntryGrid>control("yem_swinentry").selectRows(new int[] {0, 1}, 0);
            match.click("yem_match");
        } catch (KDBizException e) {
            assertEquals("请选择报关单商品信息！", e.getMessage());
        }
        match(match, new int[] {1}, 1);
        try {
            // Goods row 1 and single-window row 1 were used up by the match above. Repeating it
            // fails with one line for each row, numbered from 1 and joined by CRLF.
            match(match, new int[] {1}, 1);
            throw new AssertionError("matched twice");
        } catch (KDBizException e) {
            assertEquals("报关单商品明细第 2 行，剩余数量不足，请反匹配后重新匹配！\r\n单一窗口商品信息第 2 行，剩余数量不足，请反匹配后重新匹配！", e.getMessage());
        }
    }

    @Test
    public void aQuantityDifferenceAsksFirstAndOnlyYesSaves() {
        FormHost match = openMatch();
        // Only 30 of the declaration's 130 is matched, so confirm asks first, and the question is
        // expected as the second message.
        match(match, new int[] {1}, 1);
        match.click("yem_confirm");
        assertEquals("confirm: [before_confirm] 当前报关单商品明细数量 130.0000  与报关商品明细数量 30.0000 不一致，是否确认？", match.messages().get(1));

        // Answering No writes no merge log. Yes then saves and writes 30 matched onto
        // single-window row 3012.
        match.confirm("before_confirm", MessageBoxResult.No);
        assertTrue(Store.rows("yem_cd_mergelog").isEmpty());
        match.confirm("before_confirm", MessageBoxResult.Yes);
        assertAmount("30", Store.get("yem_ca_cusdec", 301L).getDynamicObjectCollection("yem_ca_dyckbgd_shxx").get(1).getBigDecimal("yem_count_sw_mted"));
    }

    @Test
    public void unmatchReturnsTheRowsToTheirQuantitiesBeforeTheMatchAndRemovesTheRelation() {
        // the relation entry's yem_before_id is a text field: the goods row id set into it reads back as text
        BillEntityType type = new BillEntityType("yem_cd_declmatch");
        EntityType relation = (EntityType) type.newEntryType("yem_relation");
        TextProp beforeId = new TextProp();
        beforeId.setName("yem_before_id");
        relation.addProperty(beforeId);
        type.addProperty(new EntryProp("yem_relation", relation));
        EntityMetadataCache.register(type);
        FormHost match = openMatch();
        match(match, new int[] {0, 2}, 0);
        match(match, new int[] {1}, 1);

        // Undoes the first match: goods rows 0 and 2 against single-window row 0.
        match.<EntryGrid>control("yem_matchinfo").selectRows(new int[] {0}, 0);
        match.click("yem_unmatch");

        // Single-window row 0 returns to 0 matched and 100 unmatched. Goods rows 0 and 2 end with
        // unmatched counts equal to their quantities (60 and 40), not the 0 they were stored with.
        assertAmount("0", (BigDecimal) match.value("yem_count_sw_mted", 0));
        assertAmount("100", (BigDecimal) match.value("yem_count_sw_unmt", 0));
        DynamicObjectCollection goods = bill.data().getDynamicObjectCollection("yem_materialentry");
        assertAmount("0", goods.get(0).getBigDecimal("yem_count_dl_mted"));
        assertAmount("60", goods.get(0).getBigDecimal("yem_count_dl_unmt"));
        assertAmount("40", goods.get(2).getBigDecimal("yem_count_dl_unmt"));
        // Only the relation of the second match remains, and its goods row id 9002 reads back as
        // text.
        assertEquals(1, match.getModel().getEntryRowCount("yem_relation"));
        assertEquals("9002", match.value("yem_before_id", 0));
    }

    @Test(expected = KDBizException.class)
    public void withoutAnActiveRuleTheMatchFormDoesNotOpen() {
        // Replacing rule 701 with an inactive one (status B, no rows) makes opening the match form
        // throw.
        put("yem_cd_decldatarule", "{\"id\": 701, \"status\": \"B\", \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_cdg_expdeclaredoc\"}}");
        openMatch();
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo compares by value, so 100 and 100.0000 pass. The failure message shows both
        // sides.
        assertTrue(expected + " <> " + actual, new BigDecimal(expected).compareTo(actual) == 0);
    }
}
