/*
 * Drives the data-rule form plugin through a form host: picker clicks, picker close callbacks and
 * field changes on the rule rows, reading row values, shown forms and messages back. setUp stores
 * business object 1001 for yem_cdg_expdeclaredoc, a document whose yem_customer is basedata of
 * bd_customer, and rule 701 with one empty row. picked builds the rows a field picker hands back,
 * as yem_de_metaproperty objects, and open loads a rule straight from JSON.
 */
package yem.wm.cd.common.bd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 报关单数据匹配规则：字段选择回写规则行，清空字段清空其名称、类型和属性。 */
public class DeclDataRuleTest {

    @Before
    public void setUp() {
        // The metadata cache is cleared along with the store, so no entity metadata from an
        // earlier test carries over.
        EntityMetadataCache.clear();
        Store.clear();
        put("bos_entityobject", "{\"id\": 1001, \"number\": \"yem_cdg_expdeclaredoc\"}");
        put("bd_customer", "{\"id\": 301, \"number\": \"C-301\"}");
        // This record gives yem_customer a bd_customer value, which the property picker later
        // lists properties of.
        put("yem_cdg_expdeclaredoc", "{\"id\": 800, \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 301}}");
        put("yem_cd_decldatarule", "{\"id\": 701, \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": 1001}, \"yem_cd_bgdsjppgz_ppgz\": ["
                + "{\"yem_decl_field\": \"\", \"yem_decl_name\": \"\", \"yem_decl_type\": \"\", \"yem_decl_prop\": \"\", \"yem_decl_propname\": \"\", \"yem_swin_field\": \"\"}]}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static DynamicObjectCollection picked(String json) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        for (Object o : JSON.parseArray(json)) {
            rows.add(Data.fromJson("yem_de_metaproperty", (com.alibaba.fastjson.JSONObject) o));
        }
        return rows;
    }

    private static FormHost open(String json) {
        return new FormHost("yem_cd_decldatarule").bill().plugins("yem.wm.cd.common.bd.decldatarule.form.DeclDataRuleFormPlugin").data(json).open();
    }

    @Test
    public void pickedFieldsAndTheBasedataPropertyFillTheRowsAndClearingAFieldClearsItsDependants() {
        FormHost rule = new FormHost("yem_cd_decldatarule").bill().plugins("yem.wm.cd.common.bd.decldatarule.form.DeclDataRuleFormPlugin")
                .data(Store.get("yem_cd_decldatarule", 701L)).open();
        rule.click("yem_decl_field");
        // Two fields are picked: the first fills the empty row 0 and the second adds row 1 as
        // TextProp.
        rule.closedCallBack("yem_decl_field", picked("[{\"yem_number\": \"yem_customer\", \"yem_name\": \"客户\", \"yem_datatype\": \"BasedataProp\"},"
                + "{\"yem_number\": \"yem_contractno\", \"yem_name\": \"合同号\", \"yem_datatype\": \"TextProp\"}]"));
        rule.selectRow("yem_cd_bgdsjppgz_ppgz", 0);
        rule.click("yem_swin_field");
        // The single-window field picker lists fields of yem_ca_cusdec.
        assertEquals("yem_ca_cusdec", rule.lastShownForm().getCustomParam("entityKey"));
        rule.closedCallBack("yem_swin_field", picked("[{\"yem_number\": \"yem_consignee\", \"yem_name\": \"境外收货人\", \"yem_datatype\": \"BasedataProp\"}]"));
        rule.click("yem_decl_prop");
        // the property list is of the basedata the declaration field points at
        assertEquals("bd_customer", rule.lastShownForm().getCustomParam("entityKey"));
        rule.closedCallBack("yem_decl_prop", picked("[{\"yem_number\": \"number\", \"yem_name\": \"编码\"}]"));

        assertEquals("yem_customer", rule.value("yem_decl_field", 0));
        assertEquals("yem_consignee", rule.value("yem_swin_field", 0));
        assertEquals("number", rule.value("yem_decl_prop", 0));
        assertEquals("TextProp", rule.value("yem_decl_type", 1));

        // Clearing the declaration field empties its type and property name but leaves the
        // single-window field.
        rule.setValue("yem_decl_field", "", 0);
        assertNull(rule.value("yem_decl_type", 0));
        assertNull(rule.value("yem_decl_propname", 0));
        assertEquals("yem_consignee", rule.value("yem_swin_field", 0));
    }

    @Test
    public void pickersNeedABusinessObjectAndThePropertyPickerAFieldOfBasedata() {
        // Without yem_bill the field picker answers with an error and opens nothing.
        FormHost noBill = open("{\"yem_cd_bgdsjppgz_ppgz\": [{\"yem_decl_field\": \"\", \"yem_decl_type\": \"\"}]}");
        noBill.click("yem_decl_field");
        FormHost rule = open("{\"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": 1001}, \"yem_cd_bgdsjppgz_ppgz\": ["
                + "{\"yem_decl_field\": \"\", \"yem_decl_type\": \"\"}, {\"yem_decl_field\": \"yem_contractno\", \"yem_decl_type\": \"TextProp\"}]}");
        // The first click acts on row 0, whose field is empty. After row 1 is selected, its
        // TextProp field is refused as not basedata, so neither click opens a picker.
        rule.click("yem_decl_prop");
        rule.selectRow("yem_cd_bgdsjppgz_ppgz", 1);
        rule.click("yem_decl_prop");

        assertEquals(List.of("error: 请选择业务对象！"), noBill.messages());
        assertEquals(List.of("error: 请选择字段标识！", "error: 仅支持基础资料！"), rule.messages());
        assertEquals(0, rule.shownForms().size());
    }
}
