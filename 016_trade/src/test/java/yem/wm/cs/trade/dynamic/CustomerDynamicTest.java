/*
 * Builds the customer-risk dynamic form's metadata and its risk-index data in the store. It then
 * opens the form with a company name and an optional purpose list, and checks which tabs its
 * plug-in hides and how it fills the entries. The tests show group A01 filling the khjg entry, C01
 * the wlfwjg entry and B02 the mygygz entry, with an index's field rows becoming that entry's
 * rows. setUp clears the store and metadata cache before each test, so groups or indexes a test
 * adds are seen only by that test.
 */
package yem.wm.cs.trade.dynamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 客商风险动态表单：只显示所选用途且有风险指标的分组，按列标题填入风险指标字段。 */
public class CustomerDynamicTest {
    private static final String FORM = "yem_cs_customerdynamic";

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        BillEntityType form = new BillEntityType(FORM);
        // Each entry gets its own column suffix: khjg's columns end in 1, wlfwjg's in 5, mygyjg's
        // in 3 and mygygz's in 4. The assertions read names such as yem_fieldtag1 or yem_fieldtag4
        // accordingly.
        form.addProperty(entry(form, "yem_cs_zrdj_khjg", "1"));
        form.addProperty(entry(form, "yem_cs_zrdj_wlfwjg", "5"));
        form.addProperty(entry(form, "yem_cs_zrdj_mygyjg", "3"));
        form.addProperty(entry(form, "yem_cs_zrdj_mygygz", "4"));
        EntityMetadataCache.register(form);
        // createtime is set two months before today, so the stored business-info row has the same
        // age whatever day the tests run.
        String ago = LocalDate.now().minusMonths(2).toString();
        put("bos_objecttype", "{'id': 'yem_cs_businessinfo', 'number': 'yem_cs_businessinfo', 'name': '工商信息'}");
        put("yem_cs_riskindexgroup", "{'id': 2, 'number': 'A01'}", "{'id': 5, 'number': 'B01'}", "{'id': 6, 'number': 'C01'}");
        // The fields string for index 61 closes its first field row and opens a second, so this
        // index carries two rows, a plain field and an entry-type field.
        put("yem_cs_riskindex", risk(61, 2, "'经营异常', 'yem_fieldtag': 'yem_anomchecking', 'yem_entity': false},"
                + " {'yem_fieldname': '股东信息', 'yem_fieldtag': 'yem_cs_gsxx_gdxx', 'yem_entity': true"),
                risk(62, 5, "'法定代表人', 'yem_fieldtag': 'yem_legalrepresenta', 'yem_entity': false"),
                risk(63, 6, "'经营范围', 'yem_fieldtag': 'yem_businesscope', 'yem_entity': false"));
        put("yem_cs_businessinfo", "{'id': 901, 'name': '宁波海联', 'yem_anomchecking': 2, 'createtime': '" + ago + "'}");
    }

    /** An entry whose columns carry the captions the plug-in looks for. */
    private static EntryProp entry(BillEntityType form, String key, String suffix) {
        EntityType t = (EntityType) form.newEntryType(key);
        t.addProperty(field(new TextProp(), "yem_fieldname" + suffix, "字段名称"));
        t.addProperty(field(new TextProp(), "yem_fieldtag" + suffix, "字段标识"));
        t.addProperty(field(new BooleanProp(), "yem_entity" + suffix, "是否分录"));
        // The interface-base column refers to bos_objecttype, so a filled row can be read back as
        // a DynamicObject and its name read from it.
        BasedataProp base = new BasedataProp();
        base.setBaseEntityId("bos_objecttype");
        t.addProperty(field(base, "yem_interfacebase" + suffix, "接口底表"));
        return new EntryProp(key, t);
    }

    private static FieldProp field(FieldProp p, String name, String caption) {
        p.setName(name);
        p.setDisplayName(new LocaleString(caption));
        return p;
    }

    private static String risk(long id, long group, String fields) {
        // fields is spliced straight after 'yem_fieldname': so it supplies that value and the rest
        // of the row, and may close the row and open another. Every index built here points at the
        // business-info object type as its interface base.
        return "{'id': " + id + ", 'group': {'_entity': 'yem_cs_riskindexgroup', 'id': " + group + "},"
                + " 'yem_interfacebase': {'_entity': 'bos_objecttype', 'id': 'yem_cs_businessinfo'},"
                + " 'yem_cs_fxpg_djzd': [{'yem_fieldname': " + fields + "}]}";
    }

    private static void put(String entity, String... rows) {
        for (String r : rows) {
            // fastjson parses the single-quoted keys and strings used throughout these fixtures.
            Store.put(Data.fromJson(entity, JSON.parseObject(r)));
        }
    }

    private static FormHost open(JSONArray purpose) {
        FormHost h = new FormHost(FORM).plugins("yem.wm.cs.trade.dynamic.CustomerDynamicForm")
                .customParam("companyName", "宁波海联").data("{'yem_time': 'F', 'yem_cs_zrdj_khjg': [{}], 'yem_cs_zrdj_wlfwjg': [{}]}");
        // With null the purpose param is left unset, which is the path where every tab stays.
        if (purpose != null) {
            h.customParam("purpose", purpose);
        }
        return h.open();
    }

    @Test
    public void onlyChosenPurposesWithRiskIndexesShowAndTheirFieldsFillTheRows() {
        FormHost h = open(JSON.parseArray("['A', 'C']"));

        for (String hidden : Arrays.asList("yem_b", "yem_d", "yem_e", "yem_f", "yem_g", "yem_h", "yem_a02", "yem_c02")) {
            // visible() gives FALSE for tabs the plug-in hid and null for tabs it never touched,
            // as the next three assertions expect for the chosen ones.
            assertEquals(hidden, Boolean.FALSE, h.visible(hidden));
        }
        assertNull(h.visible("yem_a"));
        assertNull(h.visible("yem_c"));
        assertNull(h.visible("yem_a01"));
        assertEquals("宁波海联", h.value("yem_company"));

        DynamicObjectCollection khjg = h.data().getDynamicObjectCollection("yem_cs_zrdj_khjg");
        // Index 61 has two field rows, so the single blank khjg row ends up as two rows.
        assertEquals(2, khjg.size());
        assertEquals("经营异常", khjg.get(0).getString("yem_fieldname1"));
        assertEquals("yem_cs_gsxx_gdxx", khjg.get(1).getString("yem_fieldtag1"));
        assertTrue(khjg.get(1).getBoolean("yem_entity1"));
        // The interface base resolves to the stored bos_objecttype row, which is how its name can
        // be read.
        assertEquals("工商信息", khjg.get(0).getDynamicObject("yem_interfacebase1").getString("name"));
        assertEquals("yem_businesscope", h.data().getDynamicObjectCollection("yem_cs_zrdj_wlfwjg").get(0).getString("yem_fieldtag5"));
    }

    @Test
    public void aGroupB02IndexFillsTheB02Entry() {
        // Adds a B02 group and index on top of setUp's data; with purpose B the B02 field goes to
        // mygygz, suffix 4, and the assertion reads yem_fieldtag4.
        put("yem_cs_riskindexgroup", "{'id': 7, 'number': 'B02'}");
        put("yem_cs_riskindex", risk(64, 7, "'公司名称', 'yem_fieldtag': 'name', 'yem_entity': false"));
        FormHost h = new FormHost(FORM).plugins("yem.wm.cs.trade.dynamic.CustomerDynamicForm").customParam("companyName", "宁波海联")
                .customParam("purpose", JSON.parseArray("['B']"))
                .data("{'yem_time': 'F', 'yem_cs_zrdj_mygyjg': [{}], 'yem_cs_zrdj_mygygz': [{}]}").open();
        assertEquals("name", h.data().getDynamicObjectCollection("yem_cs_zrdj_mygygz").get(0).getString("yem_fieldtag4"));
    }

    @Test
    public void withoutPurposesEveryTagStaysAndWithoutRiskIndexesNoRowIsFilled() {
        FormHost all = open(null);
        // With no purpose the plug-in only posts one message and sets no visibility, so the view's
        // visible map stays empty.
        assertEquals(Arrays.asList("message: 显示全部标签"), all.messages());
        assertTrue(all.getView().visible.isEmpty());

        FormHost none = open(JSON.parseArray("['D']"));
        // No index belongs to a D group, so D's tab is neither shown nor hidden while the other
        // tabs are hidden, and the blank khjg row keeps an empty field name.
        assertEquals(Boolean.FALSE, none.visible("yem_a"));
        assertFalse(none.getView().visible.containsKey("yem_d"));
        assertEquals("", none.data().getDynamicObjectCollection("yem_cs_zrdj_khjg").get(0).getString("yem_fieldname1"));
    }
}
