/*
 * Tests the WebOffice template list and template form. setUp writes metadata tables by SQL: one
 * cloud, one app deployed in it, and the export contract form linked to that app. The list builds
 * its tree from those tables, with node ids shaped as level_split_id. Its grid shows stored
 * templates filtered by the clicked node and the search text, and new and delete act on the
 * current node and selected row. Templates 1701, 1702 and 1703 have statuses C, A and B, and only
 * A may be deleted.
 */
package yem.wm.cn.weboffice.weboffice;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.Store;

/** WebOffice(v1)模板管理：元数据树、按节点列模板、业务单据节点新建模板、已提交/已审核不许删除。 */
public class WebOfficeListTest {

    @Before
    public void setUp() {
        EntityMetadataCache.clear();
        Store.clear();
        Operations.clear();
        Store.sql("insert into t_meta_bizcloud (fid, fvisible, fseq) values (?, '1', 1)", "CLOUD-WM");
        Store.sql("insert into t_meta_bizcloud_l (fid, flocaleid, fname) values (?, ?, ?)", "CLOUD-WM", "zh_CN", "外贸云");
        Store.sql("insert into t_meta_bizapp (fid, fbizcloudid, fmasterid, fvisible, fdeploystatus) values (?, ?, ?, '1', '2')", "APP-CN", "CLOUD-WM", "APP-CN");
        // Design id 5XKP2Q0AWM7L is the form node that the tests click as 3_split_5XKP2Q0AWM7L.
        Store.sql("insert into t_meta_entitydesign (fid, fnumber, fmodeltype, fistemplate) values (?, ?, 'BillFormModel', '0')", "5XKP2Q0AWM7L", "yem_cng_expcontract");
        Store.sql("insert into t_meta_bizunitrelform (fformid, fbizappid) values (?, ?)", "5XKP2Q0AWM7L", "APP-CN");
        Store.sql("insert into t_meta_mainentityinfo (fid, fdentityid, fcodenumber, fistemplate, fmodeltype) values (?, ?, '1', '0', 'BillFormModel')",
                "yem_cng_expcontract", "5XKP2Q0AWM7L");
        Store.sql("insert into t_meta_mainentityinfo_l (fid, flocaleid, fname) values (?, ?, ?)", "yem_cng_expcontract", "zh_CN", "出口合同");
        // Two templates belong to yem_cng_expcontract and one to yem_cng_impcontract, which no
        // metadata row mentions.
        put("yem_webofficemodel", "{\"id\": 1701, \"number\": \"WM-EXP-01\", \"status\": \"C\", \"yem_bill\": \"yem_cng_expcontract\"}");
        put("yem_webofficemodel", "{\"id\": 1702, \"number\": \"WM-EXP-02\", \"status\": \"A\", \"yem_bill\": \"yem_cng_expcontract\"}");
        put("yem_webofficemodel", "{\"id\": 1703, \"number\": \"WM-IMP-01\", \"status\": \"B\", \"yem_bill\": \"yem_cng_impcontract\"}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    private static FormHost open() {
        return new FormHost("yem_webofficelist").plugins("yem.wm.cn.weboffice.weboffice.dynamic.WebOfficeList").control("yem_treeviewap", TreeView.class)
                .control("yem_entryentity", EntryGrid.class).control("yem_searchap", Search.class).control("yem_main", Toolbar.class).open();
    }

    @Test
    public void theTreeListsTheCloudsAndAFormNodeItsTemplatesToWhichNewAddsOne() {
        FormHost list = open();
        TreeView tree = list.control("yem_treeviewap");
        assertEquals("外贸云", tree.findNode("1_split_CLOUD-WM").getText());
        // Before any click all three templates are listed; the cloud node narrows them to the two
        // for the export contract, and searching 02 leaves WM-EXP-02.
        assertEquals(3, list.getModel().getEntryRowCount("yem_entryentity"));

        tree.clickNode("1_split_CLOUD-WM");
        assertEquals(2, list.getModel().getEntryRowCount("yem_entryentity"));
        list.<Search>control("yem_searchap").enter("02");
        assertEquals("WM-EXP-02", list.value("yem_number", 0));

        tree.clickNode("3_split_5XKP2Q0AWM7L");
        // New under the form node opens a template form whose yem_bill is that form's number.
        list.invokeOperation("new");
        FormHost model = list.openShown(0, "yem.wm.cn.weboffice.weboffice.form.WebOfficeModelEdit").open();
        assertEquals("yem_cng_expcontract", model.value("yem_bill"));
    }

    @Test
    public void newNeedsAFormNodeAndDeleteRefusesSubmittedOrAuditedTemplates() {
        FormHost list = open();
        // New with no node clicked only reports an error; rows 0 (C) and 2 (B) are refused as
        // audited and submitted, and row 1 (A) is removed from store and grid, leaving two in
        // each.
        list.invokeOperation("new");
        list.selectRow("yem_entryentity", 0);
        list.invokeOperation("delete");
        list.selectRow("yem_entryentity", 2);
        list.invokeOperation("delete");
        list.selectRow("yem_entryentity", 1);
        list.invokeOperation("delete");
        assertEquals(List.of("error: 请先选择业务单据节点！", "error: 单据已审核，不允许删除！", "error: 单据已提交，不允许删除！"), list.messages());
        assertEquals(2, Store.rows("yem_webofficemodel").size());
        assertEquals(2, list.getModel().getEntryRowCount("yem_entryentity"));
    }

    @Test
    public void theTemplateFormDeletesOnlyASavedTemplate() {
        FormHost model = new FormHost("yem_webofficemodel").bill().plugins("yem.wm.cn.weboffice.weboffice.form.WebOfficeModelEdit")
                .data(Store.get("yem_webofficemodel", 1703L)).open();
        // deletenew refuses submitted 1703, while draft 1702 is reported deleted and is gone from
        // the store.
        model.invokeOperation("deletenew");
        FormHost draft = new FormHost("yem_webofficemodel").bill().plugins("yem.wm.cn.weboffice.weboffice.form.WebOfficeModelEdit")
                .data(Store.get("yem_webofficemodel", 1702L)).open();
        draft.invokeOperation("deletenew");
        assertEquals(List.of("error: 单据已提交，不允许删除！"), model.messages());
        assertEquals(List.of("message: 删除成功!"), draft.messages());
        assertEquals(null, Store.get("yem_webofficemodel", 1702L));
    }
}
