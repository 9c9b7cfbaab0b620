/*
 * Checks how DynamicObjectUtil builds comma-separated select field lists from an entity's metadata
 * and how it copies one bill into another. setUp stores a customer and one order whose first entry
 * row carries a sub-entry row. The tests split the generated lists with items and check which
 * fields they contain. One list is fed to BusinessDataServiceHelper.load to show that its fields
 * resolve, and a copied bill is saved to show that it lands as a second record.
 */
package yem.base.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import stubs.host.Data;
import stubs.host.Store;

/** 查询字段拼接与动态对象复制（DynamicObjectUtil）。 */
public class DynamicObjectUtilTest {
    /**
     * Entity key of the order bill seeded in setUp and used by every test here.
     */
    private static final String ORDER = "yem_utiltest_order";

    @Before
    public void setUp() {
        Store.clear();
        // The order's yem_customer field references this customer by id 5.
        Store.put(Data.fromJson("bd_customer", JSON.parseObject("{\"id\": 5, \"number\": \"C01\", \"name\": \"东海贸易\"}")));
        // Row 11 holds the only sub-entry row (111, lot L1); row 12 has none.
        Store.put(Data.fromJson(ORDER, JSON.parseObject("{\"id\": 1, \"billno\": \"SO-1\", \"yem_remark\": \"加急\","
                + " \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 5}, \"yem_date\": \"2024-03-01\", \"yem_qty\": 3.0,"
                + " \"yem_ordentry\": [{\"id\": 11, \"yem_material\": \"M1\", \"yem_price\": 2.5, \"yem_sub\": [{\"id\": 111, \"yem_lot\": \"L1\"}]},"
                + " {\"id\": 12, \"yem_material\": \"M2\", \"yem_price\": 4.0}]}")));
    }

    private static List<String> items(String selectfields) {
        // Splits on commas only, so an aliased item such as "yem_customer.id yem_customer" stays
        // one element.
        return Arrays.asList(selectfields.split(","));
    }

    @Test
    public void selectListsNameHeaderBasedataIdAndEntryFields() {
        List<String> header = items(DynamicObjectUtil.getSelectfields(ORDER));
        // 基础资料取 .id，长整型(主键)不取
        assertTrue(header.containsAll(Arrays.asList("billno", "yem_customer.id", "yem_date", "yem_qty")));
        assertFalse(header.contains("id"));
        // With the extra true flag, a basedata item gains a space-separated alias equal to its
        // field key.
        assertTrue(items(DynamicObjectUtil.getSelectfields(ORDER, true)).contains("yem_customer.id yem_customer"));

        String withEntry = DynamicObjectUtil.getEntrySelectfields("billno", ORDER, "yem_ordentry");
        // The passed prefix comes first, followed by the entry fields, each prefixed with
        // "yem_ordentry.".
        assertTrue(withEntry.startsWith("billno,yem_ordentry."));
        assertTrue(items(withEntry).containsAll(Arrays.asList("yem_ordentry.yem_material", "yem_ordentry.yem_price")));
        // With the alias flag, entry fields are aliased by their bare key; when a sub-entry key is
        // passed, the result holds only sub-entry fields, exactly "billno,yem_sub.yem_lot", with
        // no entry or id items.
        assertTrue(items(DynamicObjectUtil.getEntrySelectfields("", ORDER, "yem_ordentry", true)).contains("yem_ordentry.yem_price yem_price"));
        // 子分录字段以子分录标识为前缀
        assertEquals("billno,yem_sub.yem_lot", DynamicObjectUtil.getEntrySelectfields("billno", ORDER, "yem_ordentry", "yem_sub"));

        // 拼出的字段可直接用于查询
        String select = DynamicObjectUtil.getEntrySelectfields(DynamicObjectUtil.getSelectfields(ORDER), ORDER, "yem_ordentry");
        // The header list plus the entry fields loads the order: the basedata comes back as a
        // referenced object with pk 5, and the entry rows keep their stored order, with M2 second.
        DynamicObject[] rows = BusinessDataServiceHelper.load(ORDER, select, new QFilter[]{new QFilter("billno", "=", "SO-1")});
        assertEquals(1, rows.length);
        assertEquals(5L, rows[0].getDynamicObject("yem_customer").getPkValue());
        assertEquals("M2", rows[0].getDynamicObjectCollection("yem_ordentry").get(1).getString("yem_material"));
    }

    @Test
    public void fastSelectListTakesOnlyTheNamedEntries() {
        // The fast list includes id, uses the bare basedata key without ".id", and leaves entries
        // out unless they are named.
        List<String> headerOnly = items(DynamicObjectUtil.getSelectfieldsFast(ORDER));
        assertTrue(headerOnly.containsAll(Arrays.asList("id", "billno", "yem_customer", "yem_qty")));
        assertFalse(headerOnly.stream().anyMatch(f -> f.startsWith("yem_ordentry")));

        // Naming an entry adds its id and its fields, each with the entry prefix.
        List<String> withEntry = items(DynamicObjectUtil.getSelectfieldsFast(ORDER, "yem_ordentry"));
        assertTrue(withEntry.containsAll(Arrays.asList("billno", "yem_ordentry.id", "yem_ordentry.yem_material")));
        // 分录下的子分录不展开
        assertFalse(withEntry.contains("yem_ordentry.yem_sub"));
    }

    @Test
    public void copyReplacesEntriesAndSavesAsANewBill() {
        // The source is read from the store, while the target is a new, unsaved order that already
        // has one entry row, OLD.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(1L, ORDER);
        DynamicObject target = BusinessDataServiceHelper.newDynamicObject(ORDER);
        target.getDynamicObjectCollection("yem_ordentry").addNew().set("yem_material", "OLD");

        // After the copy, OLD is gone and the two source rows are in place, with M1 first.
        DynamicObjectUtil.copyDynamicObject(source, target);
        assertEquals("SO-1", target.getString("billno"));
        assertEquals(5L, target.getDynamicObject("yem_customer").getPkValue());
        // 主键清空，分录先清后加，分录行与子分录行的主键也清空
        assertEquals(0L, target.getPkValue());
        DynamicObjectCollection entry = target.getDynamicObjectCollection("yem_ordentry");
        assertEquals(2, entry.size());
        assertEquals("M1", entry.get(0).getString("yem_material"));
        assertEquals(0L, entry.get(0).getPkValue());
        // The copied rows are new objects, not the source's rows moved over.
        assertNotSame(source.getDynamicObjectCollection("yem_ordentry").get(0), entry.get(0));
        DynamicObject sub = entry.get(0).getDynamicObjectCollection("yem_sub").get(0);
        assertEquals("L1", sub.getString("yem_lot"));
        assertEquals(0L, sub.getPkValue());

        // Because the target's pk is 0, saving adds a second order and leaves record 1 and its M1
        // row unchanged.
        SaveServiceHelper.save(new DynamicObject[]{target});
        assertEquals(2, Store.rows(ORDER).size());
        assertEquals("M1", BusinessDataServiceHelper.loadSingle(1L, ORDER).getDynamicObjectCollection("yem_ordentry").get(0).getString("yem_material"));
    }

    @Test
    public void copyModesIgnoreNullMergeByKeyAndSkipEntries() {
        // Changes to the source here are made in memory only, so each target loaded from the store
        // still has remark "加急" and price 2.5.
        DynamicObject source = BusinessDataServiceHelper.loadSingle(1L, ORDER);
        source.set("yem_remark", null);
        source.getDynamicObjectCollection("yem_ordentry").get(0).set("yem_price", new BigDecimal("9"));

        // 4：按主键合并分录，目标中没有的行不加；保留主键
        DynamicObject target = BusinessDataServiceHelper.loadSingle(1L, ORDER);
        // Dropping row 12 from the target shows that mode 4 does not add back rows the target
        // lacks.
        target.getDynamicObjectCollection("yem_ordentry").remove(1);
        DynamicObjectUtil.copyDynamicObject(source, target, 4, true, true, false);
        // The third argument is true here, so the source's null remark leaves the target's value
        // in place.
        assertEquals("加急", target.getString("yem_remark"));
        assertEquals(1L, target.getPkValue());
        DynamicObjectCollection entry = target.getDynamicObjectCollection("yem_ordentry");
        assertEquals(1, entry.size());
        assertEquals(0, new BigDecimal("9").compareTo(entry.get(0).getBigDecimal("yem_price")));
        // Row 11 keeps its pk and takes price 9 from the matching source row.
        assertEquals(11L, entry.get(0).getPkValue());

        // 1：分录不动；不忽略空值时空值覆盖
        target = BusinessDataServiceHelper.loadSingle(1L, ORDER);
        // Emptying the target's entries shows that mode 1 leaves them as they are instead of
        // refilling them from the source.
        target.getDynamicObjectCollection("yem_ordentry").clear();
        DynamicObjectUtil.copyDynamicObject(source, target, 1, false, true, false);
        // With the third argument false, the null remark overwrites "加急".
        assertNull(target.get("yem_remark"));
        assertEquals(0, target.getDynamicObjectCollection("yem_ordentry").size());
    }
}
