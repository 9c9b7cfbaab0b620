/*
 * Tests the contract-template bill and its change bill through the shared Store and operation
 * runner. setUp registers audit and unaudit plugins for the change entity. It then seeds a change
 * model, two clause types, two clauses and two templates. The form test drives a FormHost through
 * clause lookup, content fill, row numbering and the adjust flag. The audit tests seed a change
 * bill and show that its amend code and new-template flag decide whether the clause is
 * overwritten, the other templates are synced, or a new clause and template are created.
 */
package yem.wm.cn.weboffice.contemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 合同模板库：选条款带出内容、条款编号；变更单审核同步条款与其他模板，或生成新模板；反审核清标记。 */
public class ContractTemplateTest {

    /**
     * One clause row pointing at clause 401 of type 12. The three format arguments are the
     * content, its tagged copy and the adjust flag. Both before-content fields are fixed to the
     * same old text that clause 401 holds.
     */
    private static final String ROW = "{\"yem_termname\": {\"_entity\": \"yem_cn_contractterms\", \"id\": 401}, \"yem_clausetype\": {\"_entity\": \"yem_cn_clausetype\", \"id\": 12},"
            + " \"yem_clausename\": \"交货期\", \"yem_clausescontent\": \"%s\", \"yem_clausescontent_tag\": \"%s\", \"yem_contentbefore\": \"旧\", \"yem_contentbefore_tag\": \"旧\", \"yem_adjust\": %s}";

    @Before
    public void setUp() {
        // Cache, store and operation registry are reached through static calls and outlive a
        // single test, so each is cleared before reseeding.
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        // The change entity gets the two plugins the tests run by operation key: audit, and later
        // unaudit.
        Operations.register("yem_cn_conttemplatex", "audit", "yem.wm.cn.weboffice.contemp.opplugin.op.ContractTemplateAuditPlugin");
        Operations.register("yem_cn_conttemplatex", "unaudit", "yem.wm.cn.weboffice.contemp.opplugin.op.ContrTempUnAuditPlugin");
        // Enabled change model pairing the template entity with its change entity.
        put("yem_changemodel", "{\"id\": 1, \"srcbill\": \"yem_cn_conttemplate\", \"xbill\": \"yem_cn_conttemplatex\", \"enable\": \"1\"}");
        put("yem_cn_clausetype", "{\"id\": 11, \"yem_clausename\": \"价格条款\"}");
        put("yem_cn_clausetype", "{\"id\": 12, \"yem_clausename\": \"交货条款\"}");
        // Clause 401, of type 12 and trade type E, is the clause that every seeded template row
        // and change row refers to. The audit tests read its yem_clacontchina afterwards to see
        // whether it was overwritten.
        put("yem_cn_contractterms", "{\"id\": 401, \"yem_foreigntrade\": \"E\", \"yem_clausetype\": {\"_entity\": \"yem_cn_clausetype\", \"id\": 12},"
                + " \"yem_clausechina\": \"交货期\", \"yem_clacontchina\": \"旧\", \"yem_clacontchina_tag\": \"旧\"}");
        put("yem_cn_contractterms", "{\"id\": 402, \"yem_foreigntrade\": \"I\", \"yem_clausetype\": {\"_entity\": \"yem_cn_clausetype\", \"id\": 11},"
                + " \"yem_clausechina\": \"价格\", \"yem_clacontchina\": \"价格按【price】\", \"yem_clacontchina_tag\": \"价格按【price】\"}");
        // Template 501, at status B, is the source of every change bill.
        put("yem_cn_conttemplate", "{\"id\": 501, \"billstatus\": \"B\", \"yem_templatename\": \"出口模板\", \"yem_cn_htmb_httk\": [" + String.format(ROW, "旧", "旧", false) + "]}");
        // Template 502, at status C, holds the same clause row; the first audit test expects it to
        // receive the new text.
        put("yem_cn_conttemplate", "{\"id\": 502, \"billstatus\": \"C\", \"yem_templatename\": \"美国模板\", \"yem_cn_htmb_httk\": [" + String.format(ROW, "旧", "旧", false) + "]}");
    }

    /**
     * Builds a row of the entity from JSON and puts it in the Store; objects carrying _entity and
     * id refer to rows of that entity.
     */
    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Seeds a change bill at status B pointing back to template 501 with version 2.0. It has one
     * clause row whose content is the new text and whose adjust flag is already true.
     */
    private static void putChange(long id, String amend, boolean newTemplate, String name) {
        put("yem_cn_conttemplatex", "{\"id\": " + id + ", \"billstatus\": \"B\", \"yem_templatename\": \"" + name + "\", \"yem_version\": 2.0, \"yem_amend\": \"" + amend
                + "\", \"yem_newtemplate\": " + newTemplate + ", \"yem_xsourcebillid\": 501, \"yem_sourcebillentity\": \"yem_cn_conttemplate\","
                + " \"yem_cn_htmb_httk\": [" + String.format(ROW, "新", "新", true) + "]}");
    }

    @Test
    public void aChosenClauseFillsItsRowAndRowsAreNumberedByClauseType() {
        // Opens a template with trade type E and one empty clause row, registering the lookup,
        // department and toolbar controls the test reaches.
        FormHost tpl = new FormHost("yem_cn_conttemplate").bill().plugins("yem.wm.cn.weboffice.contemp.form.ContractTemplateBillPlugin")
                .control("yem_termname", RefBillEdit.class).control("yem_department", BasedataEdit.class).control("advcontoolbarap", Toolbar.class)
                .data("{\"yem_tradetype\": \"E\", \"yem_cn_htmb_httk\": [{\"yem_termname\": null, \"yem_clausetype\": null, \"yem_termbillno\": \"\","
                        + " \"yem_clausescontent\": \"\", \"yem_clausescontent_tag\": \"\", \"yem_contentbefore\": \"\", \"yem_contentbefore_tag\": \"\", \"yem_adjust\": false}]}").open();
        assertEquals(1, tpl.<RefBillEdit>control("yem_termname").f7Rows(0).size());

        // Choosing 401 fills row 0 from the clause; 402 goes into a newly added row 1.
        tpl.setValue("yem_termname", 401L, 0);
        tpl.addRow("yem_cn_htmb_httk");
        tpl.setValue("yem_termname", 402L, 1);
        assertEquals("旧", tpl.value("yem_clausescontent", 0));
        // Numbers follow row order and start at 二: row 0 (type 12) gives 二、交货条款 and row 1 (type
        // 11) gives 三、价格条款.
        assertEquals("二、交货条款", tpl.value("yem_termbillno", 0));
        assertEquals("三、价格条款", tpl.value("yem_termbillno", 1));
        // Row 1 still holds its clause's own text, so it is not flagged as adjusted.
        assertFalse((Boolean) tpl.value("yem_adjust", 1));

        // Changing the tagged content away from the clause text sets the adjust flag.
        tpl.setValue("yem_clausescontent_tag", "价格按【price】含包装", 1);
        assertTrue((Boolean) tpl.value("yem_adjust", 1));
        // After the model row delete and the toolbar delete click, the remaining price clause is
        // renumbered from 三 to 二.
        tpl.deleteRow("yem_cn_htmb_httk", 0);
        tpl.itemClick("advcontoolbarap", "yem_httk_del");
        assertEquals("二、价格条款", tpl.value("yem_termbillno", 0));
    }

    @Test
    public void auditingAChangeUpdatesTheClauseAndTheOtherAuditedTemplatesAndClosesTheSource() {
        // Amend code B without the new-template flag makes the audit write back in place.
        putChange(601, "B", false, "出口模板");
        assertTrue(Operations.execute("audit", "yem_cn_conttemplatex", new Object[] {601L}, null).isSuccess());

        // Clause 401 now carries the change's new content.
        assertEquals("新", Store.get("yem_cn_contractterms", 401L).getString("yem_clacontchina"));
        // In template 502 the before-content takes the new text, and the number field becomes the
        // bare clause type name with no ordinal prefix.
        DynamicObject other = Store.get("yem_cn_conttemplate", 502L).getDynamicObjectCollection("yem_cn_htmb_httk").get(0);
        assertEquals("新", other.getString("yem_contentbefore"));
        assertEquals("交货条款", other.getString("yem_termbillno"));
        // The source template goes from B to C once its change is audited.
        assertEquals("C", Store.get("yem_cn_conttemplate", 501L).getString("billstatus"));
    }

    @Test
    public void aChangeMarkedNewCreatesANewClauseAndTemplateUnlessTheNameIsTaken() {
        // Amend code A with the new-template flag and a name no template uses yet.
        putChange(602, "A", true, "出口模板2026");
        assertTrue(Operations.execute("audit", "yem_cn_conttemplatex", new Object[] {602L}, null).isSuccess());
        // amend A: a new clause instead of updating 401
        assertEquals(3, Store.rows("yem_cn_contractterms").size());
        // Clause 401 keeps its old content.
        assertEquals("旧", Store.get("yem_cn_contractterms", 401L).getString("yem_clacontchina"));
        // The created template is third in store order, after 501 and 502.
        DynamicObject created = Store.rows("yem_cn_conttemplate").get(2);
        assertEquals("出口模板2026", created.getString("yem_templatename"));
        assertEquals("C", created.getString("billstatus"));
        // The new template starts at version 1, while source 501, seeded without a version, now
        // reads the change's version 2.
        assertEquals(1, created.getInt("yem_version"));
        assertEquals(2, Store.get("yem_cn_conttemplate", 501L).getInt("yem_version"));

        // Unaudit clears the adjust flag that putChange had set on the change's clause row.
        Operations.execute("unaudit", "yem_cn_conttemplatex", new Object[] {602L}, null);
        assertFalse(Store.get("yem_cn_conttemplatex", 602L).getDynamicObjectCollection("yem_cn_htmb_httk").get(0).getBoolean("yem_adjust"));

        // Change 603 has an empty amend code and asks for a new template under the name template
        // 502 already has.
        putChange(603, "", true, "美国模板");
        try {
            // Reaching the AssertionError would mean the audit went through; the expected path is
            // the KDBizException thrown out of execute.
            Operations.execute("audit", "yem_cn_conttemplatex", new Object[] {603L}, null);
            throw new AssertionError("created");
        } catch (KDBizException e) {
            assertEquals("合同模板审核生成新的合同模板时，模板名称不允许重复，请变更模板名称。", e.getMessage());
        }
        // The refused change stays at status B.
        assertEquals("B", Store.get("yem_cn_conttemplatex", 603L).getString("billstatus"));
    }
}
