/*
 * Exercises the import template settings form. open seeds yem_impentryset record 1 tied to bill
 * meta 101, sets the selected entry and the yem_colmap JSON, and opens a bill form with the
 * plugin, a combo for the entry and a basedata edit for the base bill. yem_colmap holds two
 * parallel arrays: yem_billcol for names and yem_billcolno for field keys. Loading rebuilds
 * yem_colsmap rows from it, taking names from the bill's metadata, and saving writes the rows
 * back.
 */
package yem.base.common.impentryset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/**
 * 导入模板设置：基准单据F7、分录下拉、字段映射分录与yem_colmap的JSON互转。
 */
public class ImpEntrySetTest {

    private static final String PLUGIN = "yem.base.common.impentryset.form.ImpEntrySetForm";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        EntityMetadataCache.clear();
        // A bill, a basedata form and a dynamic form; the base bill F7 is expected to offer only
        // the first two.
        put("bos_formmeta", "{id:101,number:'yem_demo_bill',name:'演示单',modeltype:'BillFormModel'}");
        put("bos_formmeta", "{id:105,number:'yem_demo_base',name:'演示资料',modeltype:'BaseFormModel'}");
        put("bos_formmeta", "{id:106,number:'yem_demo_dialog',name:'对话框',modeltype:'DynamicFormModel'}");
        put("bd_customer", "{id:1,number:'C-01',name:'客户一'}");
        put("yem_demo_bill", "{id:1,billno:'D-1',yem_qty:2.0,yem_customer:{_entity:'bd_customer',id:1},yem_entry:[{yem_price:3.5}]}");
        put("yem_demo_base", "{id:1,number:'B-1',name:'资料一'}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open(String selectEntity, String colmap) {
        put("yem_impentryset", "{id:1,number:'IMP-1',yem_requirebill:{_entity:'bos_formmeta',id:101}}");
        DynamicObject row = Store.get("yem_impentryset", 1L);
        row.set("yem_selectentity", selectEntity);
        row.set("yem_colmap", colmap);
        // The combo and basedata controls are declared so the tests can read their items and F7
        // rows.
        return new FormHost("yem_impentryset").bill().plugins(PLUGIN).data(row)
                .control("yem_selectentity", ComboEdit.class).control("yem_requirebill", BasedataEdit.class).open();
    }

    private static List<String> column(FormHost host, String key) {
        List<String> out = new ArrayList<>();
        for (DynamicObject r : host.data().getDynamicObjectCollection("yem_colsmap")) {
            out.add(r.getString(key));
        }
        return out;
    }

    /** 载入时按JSON重建分录并取当前单据的字段名，选字段补入新行，保存时写回JSON。 */
    @Test
    public void savedMapIsRebuiltPickedFieldsAddedAndSavedBack() {
        // The stored name is not kept: the name is rebuilt from metadata, which here has no
        // captions, so the row shows the key.
        FormHost host = open("yem_entry", "{\"yem_billcol\":[\"旧名\"],\"yem_billcolno\":[\"yem_entry.yem_price\"]}");
        assertEquals("[yem_entry.yem_price]", column(host, "yem_billcol").toString());
        List<String> options = new ArrayList<>();
        for (ComboItem item : host.<ComboEdit>control("yem_selectentity").getComboItems()) {
            options.add(item.getValue());
        }
        // The entry combo offers an empty option followed by the bill's entries.
        assertEquals("[, yem_entry]", options.toString());

        host.addRow("yem_colsmap");
        host.click("yem_billcol");
        assertEquals("yem_de_metaproperty", host.lastShownForm().getFormId());
        // The field picker is limited through showKeys to the selected entry.
        assertEquals("[yem_entry]", String.valueOf((Object) host.lastShownForm().getCustomParam("showKeys")));
        DynamicObjectCollection picked = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("yem_de_metaproperty"), null);
        picked.add(Data.fromJson("yem_de_metaproperty", JSON.parseObject("{yem_number:'yem_customer.name',yem_name:'客户.名称'}")));
        picked.add(Data.fromJson("yem_de_metaproperty", JSON.parseObject("{yem_number:'yem_entry.yem_price',yem_name:'单价'}")));
        picked.add(Data.fromJson("yem_de_metaproperty", JSON.parseObject("{yem_number:'yem_qty',yem_name:'数量'}")));
        // Three fields are picked. Price is already mapped and is not added again, customer name
        // fills the empty row added above, and qty is appended.
        host.closedCallBack("yem_billcol", picked);
        assertEquals("[yem_entry.yem_price, yem_customer.name, yem_qty]", column(host, "yem_billcolno").toString());

        host.invokeOperation("save");
        // The first name is the rebuilt key, while the picked rows keep the names the picker
        // returned.
        assertEquals("{\"yem_billcol\":[\"yem_entry.yem_price\",\"客户.名称\",\"数量\"],"
                + "\"yem_billcolno\":[\"yem_entry.yem_price\",\"yem_customer.name\",\"yem_qty\"]}",
                Store.get("yem_impentryset", 1L).getString("yem_colmap"));
        // 保存后按JSON重建，名称取自单据字段
        assertEquals("[yem_entry.yem_price, yem_customer.name, yem_qty]", column(host, "yem_billcol").toString());
        // Rebuilding after the save must not leave the model marked as changed.
        assertEquals(false, host.getModel().getDataChanged());
    }

    /** 基准单据只能选单据和基础资料。 */
    @Test
    public void requireBillF7OffersBillsAndBasedataOnly() {
        FormHost host = open("", null);
        List<String> numbers = new ArrayList<>();
        for (DynamicObject r : host.<BasedataEdit>control("yem_requirebill").f7Rows(-1)) {
            numbers.add(r.getString("number"));
        }
        assertEquals("[yem_demo_bill, yem_demo_base]", numbers.toString());
    }

    /** 已不存在的分录选择重置为空；换基准单据清空映射；空分录保存为null。 */
    @Test
    public void unknownEntryResetsAndChangingTheBillDropsTheMap() {
        // yem_gone is not an entry of the bill, so the selection resets to empty; the mapping row
        // still loads.
        FormHost host = open("yem_gone", "{\"yem_billcol\":[\"x\"],\"yem_billcolno\":[\"yem_qty\"]}");
        assertEquals("", host.value("yem_selectentity"));
        assertEquals(1, host.data().getDynamicObjectCollection("yem_colsmap").size());

        // Switching the base bill to form 105 clears every mapping row.
        host.setValue("yem_requirebill", Store.get("bos_formmeta", 105L));
        assertEquals(0, host.data().getDynamicObjectCollection("yem_colsmap").size());
        host.invokeOperation("save");
        // An empty mapping is saved as null rather than as JSON with empty arrays.
        assertNull(Store.get("yem_impentryset", 1L).get("yem_colmap"));
    }

    /** 按单据元数据取名：分录字段显示为“分录名.字段名”。 */
    @Test
    public void anEntryColumnShowsTheEntrysCaption() {
        BillEntityType bill = new BillEntityType("yem_demo_bill");
        EntityType entry = (EntityType) bill.newEntryType("yem_entry");
        entry.setDisplayName(new LocaleString("采购明细"));
        DecimalProp price = new DecimalProp();
        price.setName("yem_price");
        price.setDisplayName(new LocaleString("单价"));
        entry.addProperty(price);
        bill.addProperty(new EntryProp("yem_entry", entry));
        // The metadata with captions is registered before open, so names come out as "entry
        // caption.field caption".
        EntityMetadataCache.register(bill);
        FormHost host = open("yem_entry", "{\"yem_billcol\":[\"旧名\"],\"yem_billcolno\":[\"yem_entry.yem_price\"]}");
        assertEquals("[采购明细.单价]", column(host, "yem_billcol").toString());
    }
}
