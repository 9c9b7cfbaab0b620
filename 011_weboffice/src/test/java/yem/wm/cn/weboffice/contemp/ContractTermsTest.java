/*
 * Exercises three clause-library forms and one submit plugin against an in-memory store. setUp
 * fills the store with an org, two departments under different companies and a field comparison
 * for the key contractno. Most tests open a bill with one plugin, drive it by setting values,
 * clicking or answering a lookup, and assert what the plugin wrote back. The last test runs submit
 * directly on a bill, requiring that every bracketed key in the Chinese clause text has a field
 * comparison.
 */
package yem.wm.cn.weboffice.contemp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.field.BasedataEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 合同条款库：条款类型名称、字段对照选字段、部门F7过滤、条款挖空字段提交校验。 */
public class ContractTermsTest {

    @Before
    public void setUp() {
        // Metadata cache, store and operation bindings are all reset, so each test starts with
        // nothing left over from another.
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        put("bos_org", "{\"id\": 100, \"name\": \"浙江易贸\"}");
        // Department 201's full name begins with org 100's name and 203's does not; the department
        // test expects only 201 under org 100.
        put("bos_adminorg", "{\"id\": 201, \"name\": \"业务一部\", \"structure\": [{\"fullname\": \"浙江易贸_业务一部\"}]}");
        put("bos_adminorg", "{\"id\": 203, \"name\": \"采购部\", \"structure\": [{\"fullname\": \"宁波松林_采购部\"}]}");
        // contractno is the only key with a comparison, so deliverydate in the submit test has
        // none.
        put("yem_cn_clausecontrast", "{\"id\": 301, \"yem_clausekey\": \"contractno\"}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    @Test
    public void clauseTypeNameIsNumeralAndNameAndBilingualWithEnglish() {
        FormHost type = new FormHost("yem_cn_clausetype").bill().plugins("yem.wm.cn.weboffice.contemp.form.ClauseTypeBillPlugin").open();
        type.setValue("yem_chinanum", "三");
        type.setValue("yem_clausename", "价格条款");
        // The name joins numeral and clause name with 、 (三 plus 价格条款 gives 三、价格条款); once English
        // is set, name holds both languages as a LocaleString.
        assertEquals("三、价格条款", type.value("name"));
        type.setValue("yem_english", "Price terms");
        LocaleString name = (LocaleString) type.value("name");
        assertEquals("三、价格条款", name.getLocaleValue_zh_CN());
        assertEquals("Price terms", name.getLocaleValue_en());
    }

    @Test
    public void fieldComparisonPicksAFieldOfTheChosenBillAndForgetsItWhenTheBillChanges() {
        put("bos_entityobject", "{\"id\": 1002, \"number\": \"yem_cng_expcontract\"}");
        put("bos_entityobject", "{\"id\": 1003, \"number\": \"yem_cng_impcontract\"}");
        put("yem_cn_clausecontrast", "{\"id\": 302, \"yem_billkey\": {\"_entity\": \"bos_entityobject\", \"id\": 1002}}");
        FormHost fc = new FormHost("yem_cn_clausecontrast").bill().plugins("yem.wm.cn.weboffice.contemp.form.FieldComparisonBillPlugin")
                .data(Store.get("yem_cn_clausecontrast", 302L)).open();
        fc.click("yem_fieldkey");
        // The field picker learns which bill to list through the entityKey custom param, here the
        // number of bill 1002.
        assertEquals("yem_cng_expcontract", fc.lastShownForm().getCustomParam("entityKey"));
        DynamicObjectCollection picked = new DynamicObjectCollection();
        picked.add(Data.fromJson("yem_de_metaproperty", JSON.parseObject("{\"yem_number\": \"yem_paymentterm\", \"yem_name\": \"付款方式\","
                + " \"yem_datatype\": \"BasedataProp\", \"yem_fullnumber\": \"yem_paymentterm\"}")));
        // Answering with one field row fills key, name and format from that row's number, name and
        // datatype.
        fc.closedCallBack("yem_fieldkey", picked);
        assertEquals("yem_paymentterm", fc.value("yem_fieldkey"));
        assertEquals("付款方式", fc.value("name"));
        assertEquals("BasedataProp", fc.value("yem_format"));

        // Switching to bill 1003 empties the chosen field key but leaves the name as it was.
        fc.setValue("yem_billkey", Store.get("bos_entityobject", 1003L));
        assertEquals("", fc.value("yem_fieldkey"));
        assertEquals("付款方式", fc.value("name"));
    }

    @Test
    public void departmentsAreThoseUnderTheOrgAndTheClauseTextIsMirrored() {
        put("yem_cn_contractterms", "{\"id\": 401, \"org\": {\"_entity\": \"bos_org\", \"id\": 100}, \"yem_department\": {\"_entity\": \"bos_adminorg\", \"id\": 201},"
                + " \"yem_clacontchina\": \"\", \"yem_clacontchina_tag\": \"\"}");
        FormHost terms = new FormHost("yem_cn_contractterms").bill().plugins("yem.wm.cn.weboffice.contemp.form.ContractTermsBillPlugin")
                .data(Store.get("yem_cn_contractterms", 401L)).open();
        // f7Rows(-1) lists the rows the department lookup would offer; for org 100 that is only
        // 201.
        List<DynamicObject> rows = terms.<BasedataEdit>control("yem_department").f7Rows(-1);
        assertEquals(List.of(201L), rows.stream().map(r -> r.getLong("id")).collect(Collectors.toList()));

        // Text typed into the tag field is mirrored into the plain clause field.
        terms.setValue("yem_clacontchina_tag", "合同号【contractno】");
        assertEquals("合同号【contractno】", terms.value("yem_clacontchina"));
    }

    @Test
    public void submitRefusesEveryKeyWithoutAFieldComparison() {
        Operations.register("yem_cn_contractterms", "submit", "yem.wm.cn.weboffice.contemp.opplugin.op.ContractTermsSubmitPlugin");
        DynamicObject term = Data.fromJson("yem_cn_contractterms", JSON.parseObject("{\"id\": 401, \"billstatus\": \"A\","
                + " \"yem_clacontchina\": \"合同号【contractno】于【deliverydate】交货，【deliverydate】前付款\"}"));
        OperationResult r = Operations.execute("submit", "yem_cn_contractterms", new DynamicObject[] {term}, null);
        assertFalse(r.isSuccess());
        // deliverydate occurs twice in the text, so its error appears twice, joined by "; ";
        // contractno passes because comparison 301 exists.
        assertEquals("挖空字段: deliverydate在字段对照中不存在!!!; 挖空字段: deliverydate在字段对照中不存在!!!", r.getMessage());

        term.set("yem_clacontchina", "合同号【contractno】，无其他挖空");
        assertTrue(Operations.execute("submit", "yem_cn_contractterms", new DynamicObject[] {term}, null).isSuccess());
    }
}
