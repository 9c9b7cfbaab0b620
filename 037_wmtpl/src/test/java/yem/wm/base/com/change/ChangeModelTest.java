/*
 * Tests the change model bill and the change restriction bill against metadata built in setUp: a
 * change bill type with header fields and a yem_materialentry entry, a model type with its
 * entries, and two restriction records. Choosing the source and change bills must fill the mapping
 * rows, lock the fields named by the restrictions and fill the entry info. Auto-matching, saving
 * the range filter, the enable check and the default restriction are covered too.
 */
package yem.wm.base.com.change;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static yem.wm.base.com.change.ChangeData.put;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.field.BasedataEdit;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** 变更模型设置：需默认受限属性才能打开；选变更单生成字段映射（不显示的字段去掉、受限字段锁定）及分录信息；保存范围条件。 */
public class ChangeModelTest {
    private static final String MODEL = "yem_changemodel";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        BillEntityType x = new BillEntityType("yem_cng_expcontractx");
        // These are header fields of the change bill; yem_changebillno is left out of the mapping,
        // and restriction 901 marks it undisplay.
        x.addProperty(prop(new DecimalProp(), "yem_amount", "合同金额"));
        x.addProperty(prop(new TextProp(), "yem_changebillno", "变更单号"));
        x.addProperty(prop(new TextProp(), "yem_changstate", "变更状态"));
        DynamicObjectType entry = new DynamicObject(x).getDynamicObjectCollection("yem_materialentry").getDynamicObjectType();
        entry.setDisplayName(new LocaleString("商品明细"));
        // Of these entry fields only yem_qty reaches the mapping, named 商品明细.数量 after the entry's
        // display name.
        entry.addProperty(prop(new DecimalProp(), "yem_qty", "数量"));
        entry.addProperty(prop(new LongProp(), "yem_srcentryid", "变更源单分录ID"));
        entry.addProperty(prop(new TextProp(), "yem_changetype", "变更方式"));
        EntityMetadataCache.register(x);
        BillEntityType model = new BillEntityType(MODEL);
        DynamicObjectType mapping = new DynamicObject(model).getDynamicObjectCollection("mappingentity").getDynamicObjectType();
        // The mapping entry gets text columns plus the boolean canenable, which the plugin
        // disables per row.
        for (String f : new String[] {"targetfield", "targetfieldname", "targetfieldsign", "sourcefield", "sourcefieldname", "sourcefieldsign"}) {
            mapping.addProperty(prop(new TextProp(), f, f));
        }
        mapping.addProperty(prop(new BooleanProp(), "canenable", "可变更"));
        new DynamicObject(model).getDynamicObjectCollection("changeentryinfo");
        new DynamicObject(model).getDynamicObjectCollection("validentity");
        EntityMetadataCache.register(model);
        put("bos_entityobject", "{'id': 'yem_cng_expcontract', 'number': 'yem_cng_expcontract'}");
        put("bos_entityobject", "{'id': 'yem_cng_expcontractx', 'number': 'yem_cng_expcontractx'}");
        EntityMetadataCache.register(new BillEntityType("yem_cng_expcontract"));
        put("yem_cng_expcontract", "{'id': 8001, 'yem_amount': 1.0, 'yem_materialentry': [{'yem_qty': 1.0}]}");
        // Restriction 901, number defaultBill, must exist for the model form to open; it hides
        // yem_changebillno and marks yem_changstate uncanenable. Restriction 902, keyed by the
        // source bill number, marks yem_materialentry.yem_qty uncanenable.
        put("yem_changerestricted", "{'id': 901, 'number': 'defaultBill', 'enable': '1', 'mappingentity': ["
                + "{'field': 'yem_changebillno', 'undisplay': true}, {'field': 'yem_changstate', 'uncanenable': true}]}");
        put("yem_changerestricted", "{'id': 902, 'number': 'yem_cng_expcontract', 'enable': '1', 'mappingentity': ["
                + "{'field': 'yem_materialentry.yem_qty', 'uncanenable': true}]}");
        // Lets save run on the model, so the area condition reaches the Store.
        Operations.register(MODEL, "save");
    }

    @After
    public void tearDown() {
        // Registers bare types again, so the properties added in setUp don't reach later tests
        // through EntityMetadataCache.
        EntityMetadataCache.register(new BillEntityType("yem_cng_expcontractx"));
        EntityMetadataCache.register(new BillEntityType(MODEL));
        EntityMetadataCache.register(new BillEntityType("yem_cng_expcontract"));
    }

    private static DynamicProperty prop(DynamicProperty p, String name, String caption) {
        p.setName(name);
        p.setDisplayName(new LocaleString(caption));
        return p;
    }

    private static FormHost open() {
        // Opens a new, unsaved model CM-2 with an empty area condition and the controls the plugin
        // addresses.
        return new FormHost(MODEL).bill().plugins("yem.wm.base.com.change.from.ChangeModelBillPlugIn")
                .control("xbill", BasedataEdit.class).control("srcbilltype", BasedataEdit.class).control("xbilltype", BasedataEdit.class)
                .control("areafilter", FilterGrid.class)
                .control("mappingentity", EntryGrid.class).control("validentity", EntryGrid.class)
                .data("{'number': 'CM-2', 'enable': '1', 'areaconditionjson_tag': ''}").open();
    }

    private static List<String> column(FormHost h, String entry, String field) {
        // Reads one field from every row of an entry in the form's data, in row order.
        List<String> out = new ArrayList<>();
        for (DynamicObject r : h.data().getDynamicObjectCollection(entry)) {
            out.add(r.getString(field));
        }
        return out;
    }

    @Test
    public void choosingTheChangeBillBuildsTheMappingAndEntryInfo() {
        FormHost h = open();
        // Sets source bill yem_cng_expcontract and then change bill yem_cng_expcontractx; the
        // mapping checked below is present after the second assignment.
        h.setValue("srcbill", Store.get("bos_entityobject", "yem_cng_expcontract"));
        h.setValue("xbill", Store.get("bos_entityobject", "yem_cng_expcontractx"));
        assertEquals("[yem_amount, yem_changstate, yem_qty]", column(h, "mappingentity", "targetfield").toString());
        assertEquals("[单据头.合同金额, 单据头.变更状态, 商品明细.数量]", column(h, "mappingentity", "targetfieldname").toString());
        assertEquals("[header.yem_amount, header.yem_changstate, yem_materialentry.yem_qty]", column(h, "mappingentity", "targetfieldsign").toString());
        // Row 1 (yem_changstate) gets canenable disabled and row 2 (yem_qty) canwriteback
        // disabled, while row 0 (yem_amount) keeps canenable.
        assertTrue(h.log().contains("setEnable false row 1 [canenable]"));
        assertTrue(h.log().contains("setEnable false row 2 [canwriteback]"));
        assertFalse(h.log().contains("setEnable false row 0 [canenable]"));
        assertEquals("[yem_srcentryid]", column(h, "changeentryinfo", "billentrysrcid").toString());

        h.itemClick("tbar_mappingentity", "btn_automatchfield");
        // The stored contract has yem_amount and entry field yem_qty but no yem_changstate, so
        // that middle row gets an empty source field.
        assertEquals("[yem_amount, , yem_qty]", column(h, "mappingentity", "sourcefield").toString());

        // Builds yem_amount >= 10000 in the filter grid; saving must write it into
        // areaconditionjson_tag as JSON with fieldName yem_amount.
        FilterCondition condition = new FilterCondition();
        SimpleFilterRow row = new SimpleFilterRow();
        row.setFieldName("yem_amount");
        row.setCompareType(">=");
        row.getValue().add("10000");
        condition.getFilterRow().add(row);
        ((FilterGrid) h.control("areafilter")).SetValue(condition);
        assertTrue(h.invokeOperation("save").isSuccess());
        String saved = Store.rows(MODEL).get(0).getString("areaconditionjson_tag");
        assertTrue(saved, saved.contains("\"fieldName\":\"yem_amount\""));
    }

    @Test
    public void theModelNeedsTheDefaultRestrictionsAndASavedRecordToEnable() {
        FormHost h = open();
        // Enabling an unsaved model only gives a tip to save first.
        h.itemClick("toobarap", "barenable");
        assertEquals("tip: 请先保存数据。", h.messages().get(0));
        // Without restriction 901 the model form refuses to open and shows the cancel message.
        Store.delete("yem_changerestricted", 901L);
        FormHost refused = open();
        assertFalse(refused.isOpened());
        assertEquals("cancel: 未找到默认的变更受限属性,变更方案不允许操作！请联系管理员。", refused.messages().get(0));
    }

    @Test
    public void restrictionRecordOfTheDefaultGetsTheFixedNumber() {
        FormHost h = new FormHost("yem_changerestricted").bill().plugins("yem.wm.base.com.change.from.ChangeRestrictedBillPlugIn")
                .data("{'number': 'x', 'name': 'y', 'isdefault': false, 'mappingentity': [{'field': 'yem_qty', 'fieldname': '数量'}]}").open();
        // Marking the record default sets number defaultBill and name 默认受限 and empties its mapping
        // rows.
        h.setValue("isdefault", true);
        assertEquals("defaultBill", h.value("number"));
        assertEquals("默认受限", h.value("name"));
        assertTrue(h.data().getDynamicObjectCollection("mappingentity").isEmpty());
        // Clicking fieldname before a bill field is chosen only gives a tip.
        h.click("fieldname");
        assertEquals("tip: 请先选择单据字段。", h.messages().get(0));
    }
}
