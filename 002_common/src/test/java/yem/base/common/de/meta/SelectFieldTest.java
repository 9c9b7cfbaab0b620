/*
 * Exercises the field-tree picker dialog. open builds a form host with the picker plugin, a tree
 * view and a search control, passes custom params as key/value pairs, and opens the dialog. tree
 * renders nodes recursively as id, "!" when disabled, then the children in brackets, so a whole
 * tree can be checked as one string. Clicking btnok returns the chosen ids as a comma-joined
 * string and closes the dialog.
 */
package yem.base.common.de.meta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Store;

/**
 * 字段树选择：按实体生成字段树（单据头、基础资料、分录），可搜索、可多选，返回字段标识串。
 */
public class SelectFieldTest {

    @Before
    public void setUp() {
        Store.clear();
        EntityMetadataCache.clear();
        Store.put(Data.fromJson("bd_customer", JSON.parseObject("{id:1,number:'C-01',name:'客户一'}")));
        Store.put(Data.fromJson("yem_demo_bill", JSON.parseObject(
                "{id:1,billno:'D-1',yem_qty:2.0,yem_customer:{_entity:'bd_customer',id:1},yem_entry:[{yem_price:3.5}]}")));
    }

    private static FormHost open(String... params) {
        FormHost host = new FormHost("yem_de_selectfield").plugins("yem.base.common.de.meta.dynamic.SelectFieldFormPlugin")
                .control("tv_fields", TreeView.class).control("searchfield", Search.class);
        // Params are read two at a time, so an odd count would go past the array's end.
        for (int i = 0; i < params.length; i += 2) {
            host.customParam(params[i], params[i + 1]);
        }
        return host.open();
    }

    private static String tree(List<TreeNode> nodes) {
        List<String> out = new ArrayList<>();
        // A null child list is treated as empty, so leaves print without brackets.
        for (TreeNode n : nodes == null ? new ArrayList<TreeNode>() : nodes) {
            String children = tree(n.getChildren());
            out.add(n.getId() + (n.isDisabled() ? "!" : "") + (children.equals("[]") ? "" : children));
        }
        return out.toString();
    }

    /** 多选字段树，勾选的节点以逗号串返回。 */
    @Test
    public void checkedFieldsAreReturnedAsIds() {
        // lockCtrlFields is passed as a JSON array, and the locked yem_qty shows as disabled.
        FormHost host = open("entitynumber", "yem_demo_bill", "ismulti", "true", "lockCtrlFields", "[\"yem_qty\"]");
        TreeView tv = host.control("tv_fields");
        // The expected shape is an entity root, a header node whose basedata field expands to
        // number and name, and an entry node; id is absent from the tree.
        assertEquals("[yem_demo_bill[billhead[yem_qty!, yem_customer[yem_customer.number, yem_customer.name], billno], "
                + "yem_entry[yem_entry.yem_price]]]", tree(tv.getNodes()));
        tv.checkNode("yem_entry.yem_price", true);
        tv.checkNode("yem_customer.name", true);
        host.click("btnok");
        // Checked ids come back in the order they were checked.
        assertEquals("yem_entry.yem_price,yem_customer.name", host.returnData());
        assertTrue(host.isClosed());
    }

    /** 搜索只留名称含该文本的字段及其上级；已选节点按传入值勾选。 */
    @Test
    public void searchPrunesTheTreeAndKeepsThePassedSelection() {
        // ismulti "1" also switches on multi-select, and the passed nodeids include yem_gone,
        // which is not in the tree.
        FormHost host = open("entitynumber", "yem_demo_bill", "ismulti", "1", "nodeids", "billno,yem_gone");
        TreeView tv = host.control("tv_fields");
        // Only the passed id that exists in the tree is checked.
        assertEquals("[billno]", tv.getTreeState().getCheckedNodeIds().toString());
        host.<Search>control("searchfield").enter("price");
        // Searching "price" keeps only the matching field and its ancestors.
        assertEquals("[yem_demo_bill[yem_entry[yem_entry.yem_price]]]", tree(tv.getNodes()));
        host.click("btnok");
        // The returned string is the passed selection unchanged, yem_gone included, so pruning the
        // tree does not drop selected ids.
        assertEquals("billno,yem_gone", host.returnData());
    }

    /** 单选：单击记下节点，点占位根节点（没有实体时）清空选择。 */
    @Test
    public void singleSelectByClick() {
        FormHost host = open("entitynumber", "yem_demo_bill");
        TreeView tv = host.control("tv_fields");
        tv.clickNode("yem_qty");
        // In single-select mode, a click stores the node id in the page cache under nodeids.
        assertEquals("yem_qty", host.pageCache().get("nodeids"));
        host.click("btnok");
        assertEquals("yem_qty", host.returnData());

        FormHost empty = open();
        TreeView root = empty.control("tv_fields");
        // Without entitynumber the tree has one placeholder root with id "0", and clicking it
        // clears the selection to an empty string.
        assertEquals("0", root.getNodes().get(0).getId());
        root.clickNode("0");
        empty.click("btnok");
        assertEquals("", empty.returnData());
    }
}
