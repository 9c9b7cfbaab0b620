/*
 * Opens the field selection form for a business object and checks its grid of fields. Each field
 * gets one row with its number, name and property type, and header fields come before entry
 * fields. The tree's root is the entity, and its children are the head and each entry. Clicking a
 * tree node narrows the grid to that level, and a search colours matching rows and focuses the
 * first. Confirming with nothing selected shows a tip and leaves the form open.
 */
package yem.wm.cr.trade.common.bill.dynamic;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/** 字段选择界面：列出业务对象的字段，按树节点和搜索筛选，确定后返回所选行。 */
public class FieldSelectionDynamicTest {

    @Before
    public void setUp() {
        Store.clear();
        // 字段列表取自实体元数据，每个用例从自己的数据重新生成
        EntityMetadataCache.clear();
        // One record on yem_cr_testfs supplies the fields; the expected lists carry no row for
        // yem_qty.
        Store.put(Data.fromJson("yem_cr_testfs", JSON.parseObject("{'id': 1, 'billno': 'TS-001', 'yem_ywamount': 1.0, 'yem_qty': 3,"
                + "'yem_entry': [{'yem_goods': '钢材', 'yem_price': 2.0}]}")));
    }

    private static FormHost open(String entityKey) {
        FormHost h = new FormHost("yem_cr_fieldselection").plugins(FieldSelectionDynamic.class.getName())
                .control("yem_treeviewap", TreeView.class).control("yem_searchap", Search.class);
        // Without an entity key the form lists the fields of yem_cr_merchantcrtables, as the last
        // check of the first test shows.
        if (entityKey != null) {
            h.customParam("entityKey", entityKey);
        }
        return h.open();
    }

    private static List<String> rows(FormHost h) {
        List<String> l = new ArrayList<>();
        for (DynamicObject row : h.getModel().getEntryEntity("yem_entryentity")) {
            // Each row becomes number|name|datatype, the shape HEAD and ENTRY use.
            l.add(row.getString("yem_number") + "|" + row.getString("yem_name") + "|" + row.getString("yem_datatype"));
        }
        return l;
    }

    private static final List<String> HEAD = List.of("id|id|LongProp", "billno|billno|TextProp", "yem_ywamount|yem_ywamount|DecimalProp");
    /**
     * Entry fields are listed as price, goods, then the entry id, each prefixed with the entry
     * key.
     */
    private static final List<String> ENTRY = List.of("yem_entry.yem_price|yem_entry.yem_price|DecimalProp",
            "yem_entry.yem_goods|yem_entry.yem_goods|TextProp", "yem_entry.id|yem_entry.id|LongProp");

    private static List<String> all() {
        List<String> l = new ArrayList<>(HEAD);
        l.addAll(ENTRY);
        return l;
    }

    @Test
    public void listsHeaderThenEntryFieldsWithTheirTree() {
        FormHost h = open("yem_cr_testfs");
        assertEquals(all(), rows(h));
        TreeView tree = h.control("yem_treeviewap");
        assertEquals("head", tree.findNode("yem_cr_testfs").getChildren().get(0).getId());
        assertEquals("yem_cr_testfs", tree.findNode("yem_entry").getParentid());

        Store.put(Data.fromJson("yem_cr_merchantcrtables", JSON.parseObject("{'id': 1, 'yem_billname': 'TS-001'}")));
        assertEquals(List.of("id|id|LongProp", "yem_billname|yem_billname|TextProp"), rows(open(null)));
    }

    @Test
    public void treeNodeShowsOnlyItsLevel() {
        FormHost h = open("yem_cr_testfs");
        TreeView tree = h.control("yem_treeviewap");
        tree.clickNode("head");
        assertEquals(HEAD, rows(h));
        tree.clickNode("yem_entry");
        assertEquals(ENTRY, rows(h));
        tree.clickNode("yem_cr_testfs");
        assertEquals(all(), rows(h));
    }

    @Test
    public void searchMarksMatchingRowsOrTellsThereAreNone() {
        FormHost h = open("yem_cr_testfs");
        Search search = h.control("yem_searchap");
        search.enter("yem_entry");
        EntryGrid grid = h.control("yem_entryentity");
        // Rows are 0-based, so rows 3 to 5 are the three entry fields and row 2 is yem_ywamount.
        assertEquals(List.of(3, 4, 5), new ArrayList<>(grid.getRowBackcolors().keySet()));
        assertEquals(3, grid.getEntryState().getFocusRow());
        search.enter("amount");
        // The earlier marks stay: searching amount adds row 2 without clearing rows 3 to 5.
        assertEquals(Map.of(3, "#eff3fd", 4, "#eff3fd", 5, "#eff3fd", 2, "#eff3fd"), grid.getRowBackcolors());
        search.enter("xyz");
        // A search with no match only shows a tip.
        assertEquals("tip: 未找到符合条件的数据。", h.messages().get(0));
    }

    @Test
    public void okWithoutSelectedRowsKeepsTheDialogOpen() {
        FormHost h = open("yem_cr_testfs");
        h.click("btnok");
        assertEquals("tip: 未选择数据。", h.messages().get(0));
        assertEquals(false, h.isClosed());
    }
}
