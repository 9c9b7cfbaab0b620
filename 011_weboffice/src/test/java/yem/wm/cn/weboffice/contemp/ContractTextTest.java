/*
 * Covers the contract-text part of the export contract bill. Choosing a template fills three
 * entries from its clauses and the stored field comparisons. Values entered by hand and changes to
 * bill fields are substituted into the print clause. A contrast view compares a clause before and
 * after, and an embedded template page follows its host bill. setUp stores comparisons for bill
 * 1002: two bound to bill fields and two with only a field type. It also stores template 501,
 * whose single clause uses those four keys and one unknown key. The yem_cn app parameter
 * yem_template gates the feature, and most tests switch it on through Settings.
 */
package yem.wm.cn.weboffice.contemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.TextEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Settings;
import stubs.host.Store;

/** 业务单据合同文本：选模板生成带出字段、手工字段与替换后的条款；手工值与单据字段变化回写条款。 */
public class ContractTextTest {

    @Before
    public void setUp() {
        // Settings is reset as well, so the parameter switched on in one test does not reach the
        // test that expects it off.
        EntityMetadataCache.clear();
        Store.clear();
        Settings.clear();
        put("bos_entityobject", "{\"id\": 1002, \"number\": \"yem_cng_expcontract\"}");
        put("bd_customer", "{\"id\": 301, \"name\": \"Pacific Trading Ltd.\"}");
        put("yem_cn_fieldtype", "{\"id\": 81, \"yem_keytype\": \"ComboProp\", \"yem_cn_zdle_xlfl\": [{\"yem_fcaption\": \"电汇\", \"yem_fvalue\": \"TT\"}]}");
        put("yem_cn_fieldtype", "{\"id\": 83, \"yem_keytype\": \"TextProp\"}");
        // Comparisons 301 and 303 map contractno and buyer to the bill fields billno and
        // yem_customer; 305 and 307 have an empty field key and a field type instead.
        put("yem_cn_clausecontrast", "{\"id\": 301, \"yem_billkey\": {\"_entity\": \"bos_entityobject\", \"id\": 1002}, \"yem_clausekey\": \"contractno\","
                + " \"yem_fieldkey\": \"billno\", \"yem_field\": \"billno\", \"yem_format\": \"TextProp\"}");
        put("yem_cn_clausecontrast", "{\"id\": 303, \"yem_billkey\": {\"_entity\": \"bos_entityobject\", \"id\": 1002}, \"yem_clausekey\": \"buyer\","
                + " \"yem_fieldkey\": \"yem_customer\", \"yem_field\": \"yem_customer\", \"yem_format\": \"BasedataProp\"}");
        put("yem_cn_clausecontrast", "{\"id\": 305, \"name\": \"付款方式\", \"yem_billkey\": {\"_entity\": \"bos_entityobject\", \"id\": 1002}, \"yem_clausekey\": \"paymode\","
                + " \"yem_fieldkey\": \"\", \"yem_fieldtype\": {\"_entity\": \"yem_cn_fieldtype\", \"id\": 81}}");
        put("yem_cn_clausecontrast", "{\"id\": 307, \"name\": \"罚金\", \"yem_billkey\": {\"_entity\": \"bos_entityobject\", \"id\": 1002}, \"yem_clausekey\": \"penalty\","
                + " \"yem_fieldkey\": \"\", \"yem_fieldtype\": {\"_entity\": \"yem_cn_fieldtype\", \"id\": 83}}");
        // Template 501's clause holds five bracketed keys; unknown has no comparison and stays
        // bracketed in every assertion.
        put("yem_cn_contractterms", "{\"id\": 401, \"yem_clausechina\": \"合同标的\"}");
        put("yem_cn_conttemplate", "{\"id\": 501, \"yem_cn_htmb_httk\": [{\"yem_termname\": {\"_entity\": \"yem_cn_contractterms\", \"id\": 401},"
                + " \"yem_termbillno\": \"二、合同标的\", \"yem_clausescontent\": \"合同【contractno】买方【buyer】以【paymode】付款，罚【penalty】，【unknown】。\"}]}");
        // a contract already written from a template (its rows show the fields of the three entries)
        put("yem_cng_expcontract", "{\"id\": 900, \"yem_cn_outfiledentry\": [{\"yem_bill\": \"billno\", \"yem_billfieldname\": \"\", \"yem_clausekey\": \"x\","
                + " \"yem_entrykey\": \"\", \"yem_format_bdwk\": \"\", \"yem_billcontent\": \"\"}], \"yem_cn_dynacfieldentry\": [{\"yem_fieldname\": \"\", \"yem_fieldkey\": \"y\","
                + " \"yem_fieldtypef7\": {\"_entity\": \"yem_cn_fieldtype\", \"id\": 83}, \"yem_fieldtype\": \"\", \"yem_contentvalue\": \"\"}], \"yem_cn_termsentry\": [{\"yem_termtype\": \"\","
                + " \"yem_clausenameeng\": \"\", \"yem_clausename\": \"\", \"yem_clausetype\": \"\", \"yem_updatebefore\": \"\", \"yem_updatebefore_tag\": \"\", \"yem_updateafter\": \"\","
                + " \"yem_updateafter_tag\": \"\", \"yem_printclause\": \"\", \"yem_printclause_tag\": \"\", \"yem_change\": false}]}");
        // Bill 901 is what open() loads; its template starts empty, so setting 501 is a real
        // change of value.
        put("yem_cng_expcontract", "{\"id\": 901, \"billno\": \"HT-901\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 301}, \"yem_template\": null}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open() {
        return new FormHost("yem_cng_expcontract").bill().plugins("yem.wm.cn.weboffice.contemp.form.ContractTempBillPlugin")
                .control("yem_contentbutton", TextEdit.class).control("yem_cn_termsentry", EntryGrid.class).control("yem_advcontoolbarap5", Toolbar.class)
                .data(Store.get("yem_cng_expcontract", 901L)).open();
    }

    @Test
    public void theTemplateFillsTheClausesFromTheBillAndTheManualFields() {
        Settings.appParam("yem_cn", "yem_template", true);
        FormHost bill = open();
        bill.setValue("yem_template", Store.get("yem_cn_conttemplate", 501L));
        // Two out-field rows match the two comparisons bound to bill fields, 301 and 303.
        assertEquals(2, bill.getModel().getEntryRowCount("yem_cn_outfiledentry"));
        assertEquals("paymode", bill.value("yem_fieldkey", 0));
        // Keys bound to bill fields are filled (HT-901 and the customer's name), while paymode and
        // penalty stay bracketed until they get values.
        assertEquals("合同HT-901买方Pacific Trading Ltd.以【paymode】付款，罚【penalty】，【unknown】。", bill.value("yem_printclause", 0));

        // Row 0 is paymode with combo type 81; the content button opens the item picker, and
        // confirming its first row chooses 电汇.
        bill.selectRow("yem_cn_dynacfieldentry", 0);
        bill.click("yem_contentbutton");
        FormHost combo = bill.openShown(0, "yem.wm.cn.weboffice.contemp.dynamic.ComboItemsSelectFormPlugin").control("yem_entryentity", EntryGrid.class).open();
        combo.<EntryGrid>control("yem_entryentity").selectRows(new int[] {0}, 0);
        combo.click("yem_btnok");
        // Row 1 is penalty, a text type, so its value is typed directly; renaming the bill then
        // shows that bill edits also refill the clause.
        bill.setValue("yem_contentvalue", "千分之五", 1);
        bill.setValue("billno", "HT-901-A");
        assertEquals("合同HT-901-A买方Pacific Trading Ltd.以电汇付款，罚千分之五，【unknown】。", bill.value("yem_printclause", 0));

        // Editing the after-update text marks the row changed, and the print clause is rebuilt
        // from that edited text, so only the contract number remains.
        bill.setValue("yem_updateafter", "合同【contractno】。", 0);
        assertTrue((Boolean) bill.value("yem_change", 0));
        assertEquals("合同HT-901-A。", bill.value("yem_printclause", 0));
    }

    @Test
    public void withoutTheAppParameterTheTemplateDoesNothing() {
        FormHost bill = open();
        bill.setValue("yem_template", Store.get("yem_cn_conttemplate", 501L));
        // With the app parameter off, choosing a template adds no clause rows.
        assertEquals(0, bill.getModel().getEntryRowCount("yem_cn_termsentry"));
    }

    @Test
    public void theContrastNeedsOneClauseAndShowsItBeforeAndAfter() {
        Settings.appParam("yem_cn", "yem_template", true);
        FormHost bill = open();
        bill.setValue("yem_template", Store.get("yem_cn_conttemplate", 501L));
        bill.itemClick("yem_advcontoolbarap5", "yem_contrast");
        // Without a selected clause row the contrast button only shows a tip.
        assertEquals(List.of("tip: 请选择一条数据！"), bill.messages());

        bill.<EntryGrid>control("yem_cn_termsentry").selectRows(0);
        bill.itemClick("yem_advcontoolbarap5", "yem_contrast");
        // With row 0 selected the contrast form opens, and the data sent to its custom control
        // carries the template text as text1, with keys still bracketed.
        FormHost contrast = bill.openShown(0, "yem.wm.cn.weboffice.contemp.dynamic.DtContrastFormPlugin")
                .control("yem_customcontrolap", kd.bos.ext.form.control.CustomControl.class).open();
        String data = JSON.toJSONString(contrast.<kd.bos.ext.form.control.CustomControl>control("yem_customcontrolap").getSent());
        assertTrue(data, data.contains("\"text1\":\"合同【contractno】买方【buyer】"));
    }

    @Test
    public void theEmbeddedTemplatePageFollowsTheHostBillFields() {
        // Bill 901 is stored again without the yem_template field before the host form loads it.
        put("yem_cng_expcontract", "{\"id\": 901, \"billno\": \"HT-901\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 301}}");
        FormHost host = new FormHost("yem_cng_expcontract").bill().plugins("yem.wm.cn.weboffice.contemp.form.ContractTempCompBillPlugin")
                .data(Store.get("yem_cng_expcontract", 901L)).open();
        // The component page gets the host as parent and its own empty bill data.
        FormHost comp = new FormHost("yem_cn_contracttemp").bill().parent(host).plugins("yem.wm.cn.weboffice.contemp.form.TemplateComponentBillPlugin")
                .control("yem_content", TextEdit.class).control("yem_advcontoolbarap5", Toolbar.class)
                .data(Data.fromJson("yem_cng_expcontract", JSON.parseObject("{}"))).open();
        // the page that embeds the component keeps its page id
        host.getView().getPageCache().put("comp_yem_cn_contracttemp", comp.getView().getPageId());

        // The component fills its clause from the host bill's fields, since its own data is empty.
        comp.setValue("yem_template", Store.get("yem_cn_conttemplate", 501L));
        assertEquals("合同HT-901买方Pacific Trading Ltd.以【paymode】付款，罚【penalty】，【unknown】。", comp.value("yem_printclause", 0));
        // Renaming the host bill refills the component's print clause, checked in the component's
        // data.
        host.setValue("billno", "HT-902");
        DynamicObjectCollection terms = comp.data().getDynamicObjectCollection("yem_cn_termsentry");
        assertEquals("合同HT-902买方Pacific Trading Ltd.以【paymode】付款，罚【penalty】，【unknown】。", terms.get(0).getString("yem_printclause"));
    }
}
