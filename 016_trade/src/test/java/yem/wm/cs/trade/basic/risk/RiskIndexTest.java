/*
 * Checks the risk indicator plugin RiskIndexBillPlugIn together with the DataEntityForm picker it
 * opens. setUp registers metadata for a base-data entity with two fields and one entry, plus
 * object-type records and three indicator groups. The first test filters the group and
 * interface-table F7 lists and opens the picker for the chosen table. It then appends the picked
 * fields to the indicator's field entry without duplicating one already there. The second test
 * opens the picker directly, once with a number parameter and once without.
 */
package yem.wm.cs.trade.basic.risk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 风险指标维护：接口底表与分组的 F7 过滤，在 yem_cs_entitydata 中选字段回填，字段标识不重复。 */
public class RiskIndexTest {
    @Before
    public void setUp() {
        Store.clear();
        // The metadata cache is cleared too; otherwise entity types registered in one test would
        // stay visible to the next.
        EntityMetadataCache.clear();
        // Base-data type with fields name and yem_legalrepresenta and an entry yem_cs_gsxx_gdxx
        // holding one field; the picker's list in the first test matches this registration.
        BasedataEntityType business = new BasedataEntityType("yem_cs_businessinfo");
        business.setDisplayName(new LocaleString("工商信息"));
        business.addProperty(field("name", "公司名称"));
        business.addProperty(field("yem_legalrepresenta", "法定代表人"));
        EntityType holders = (EntityType) business.newEntryType("yem_cs_gsxx_gdxx");
        holders.setDisplayName(new LocaleString("股东信息"));
        holders.addProperty(field("yem_shareholdname", "股东名称"));
        business.addProperty(new EntryProp("yem_cs_gsxx_gdxx", holders));
        EntityMetadataCache.register(business);
        // Of the three object types, bd_customer has no name, and the interface-table F7 is
        // expected to leave it out.
        put("bos_objecttype", "{'id': 'yem_cs_businessinfo', 'number': 'yem_cs_businessinfo', 'name': '工商信息'}",
                "{'id': 'yem_enterpriseque', 'number': 'yem_enterpriseque', 'name': '资质'}", "{'id': 'bd_customer', 'number': 'bd_customer'}");
        // Groups A, A01 and Z; only A01 (id 2) is expected in the group F7.
        put("yem_cs_riskindexgroup", "{'id': 1, 'number': 'A'}", "{'id': 2, 'number': 'A01'}", "{'id': 3, 'number': 'Z'}");
    }

    private static FieldProp field(String name, String caption) {
        FieldProp p = new FieldProp();
        p.setName(name);
        p.setDisplayName(new LocaleString(caption));
        return p;
    }

    private static void put(String entity, String... rows) {
        for (String r : rows) {
            Store.put(Data.fromJson(entity, JSON.parseObject(r)));
        }
    }

    private static List<Object> ids(List<DynamicObject> rows) {
        return rows.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    /**
     * Field tags of every row of the given entry, in order.
     */
    private static List<String> tags(FormHost h, String entry) {
        return h.data().getDynamicObjectCollection(entry).stream().map(r -> r.getString("yem_fieldtag")).collect(Collectors.toList());
    }

    @Test
    public void pickedFieldsOfTheInterfaceTableAreAppendedOnce() {
        // An indicator with group 2 and a field row for name already present, which the pick later
        // must not duplicate.
        FormHost h = new FormHost("yem_cs_riskindex").bill().plugins("yem.wm.cs.trade.basic.risk.RiskIndexBillPlugIn")
                .control("yem_interfacebase", BasedataEdit.class).control("group", BasedataEdit.class)
                .control("yem_fieldname", TextEdit.class)
                .data("{'group': {'_entity': 'yem_cs_riskindexgroup', 'id': 2}, 'yem_cs_fxpg_djzd': [{'yem_fieldname': '公司名称', 'yem_fieldtag': 'name'}]}")
                .open();
        // f7Rows(-1) lists the rows of a header field after the plugin's filter.
        assertEquals(Arrays.asList(2L), ids(h.<BasedataEdit>control("group").f7Rows(-1)));
        h.click("yem_fieldname");
        // Without an interface table, the click only shows a message and opens nothing.
        assertEquals(Arrays.asList("message: 无法打开列表:接口底表不能为空"), h.messages());

        h.setValue("yem_interfacebase", Store.get("bos_objecttype", "yem_cs_businessinfo"));
        // Once a table is set, the F7 offers the two named object types.
        assertEquals(Arrays.asList("yem_cs_businessinfo", "yem_enterpriseque"), ids(h.<BasedataEdit>control("yem_interfacebase").f7Rows(-1)));
        h.click("yem_fieldname");
        // The picker receives the table's number as a custom parameter.
        assertEquals("yem_cs_businessinfo", h.lastShownForm().getCustomParam("number"));

        // Index 0 is the only form shown so far.
        FormHost picker = h.openShown(0, "yem.wm.cs.trade.dynamic.DataEntityForm").control("yem_cs_djsj_d", EntryGrid.class).open();
        // Header fields come first, then the entry, which is listed by its key with the entry's
        // caption as its name.
        assertEquals(Arrays.asList("name", "yem_legalrepresenta", "yem_cs_gsxx_gdxx"), tags(picker, "yem_cs_djsj_d"));
        assertEquals("股东信息", picker.data().getDynamicObjectCollection("yem_cs_djsj_d").get(2).getString("yem_fieldname"));
        // All three rows are picked, including name.
        picker.<EntryGrid>control("yem_cs_djsj_d").selectRows(new int[] {0, 1, 2}, 0);
        picker.click("btnok");

        assertTrue(picker.isClosed());
        // name is still listed once, with the two new tags after it.
        assertEquals(Arrays.asList("name", "yem_legalrepresenta", "yem_cs_gsxx_gdxx"), tags(h, "yem_cs_fxpg_djzd"));
        // The row added for the entry is flagged in yem_entity, which reads back as the string
        // true.
        assertEquals("true", h.data().getDynamicObjectCollection("yem_cs_fxpg_djzd").get(2).getString("yem_entity"));
    }

    @Test
    public void aBillEntityListsOnlyItsEntitiesAndNoNumberListsNothing() {
        put("yem_cs_customeraccess", "{'id': 1, 'billno': 'K1', 'yem_cs_kszr_lxrxx': [{'yem_name': 'x'}]}");
        FormHost bill = new FormHost("yem_cs_entitydata").plugins("yem.wm.cs.trade.dynamic.DataEntityForm")
                .customParam("number", "yem_cs_customeraccess").open();
        // For a bill number, the picker lists only the bill entity and its contact entry.
        assertEquals(Arrays.asList("yem_cs_customeraccess", "yem_cs_kszr_lxrxx"), tags(bill, "yem_cs_djsj_d"));

        // Without a number parameter, the picker's entry stays empty.
        FormHost none = new FormHost("yem_cs_entitydata").plugins("yem.wm.cs.trade.dynamic.DataEntityForm").open();
        assertTrue(none.data().getDynamicObjectCollection("yem_cs_djsj_d").isEmpty());
    }
}
