/*
 * Tests the document archiving module. A home form lists templates and opens a report query for
 * one of them. The query takes its columns from the template's column map, builds a group tree
 * from the columns' tree levels, filters rows by tree node and labels its filter controls. The
 * report plugin retypes a basedata filter on a copy of the entity type. The template bill saves
 * its column map as JSON, loads stored relation rows and clears its columns when the related bill
 * changes. `setUp` seeds two customers, three templates (only id 1 is enabled at level 1 and has
 * columns) and three contracts; `query` opens the report with a JSON filter, and `search` runs it.
 */
package yem.wm.base.ed.filearchiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.report.ReportShowParameter;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.ReportHost;
import stubs.host.Store;
import yem.wm.base.ed.filearchiving.report.FileArchivingRptPlugin;

/** 档案归档：首页列出模板，档案查询按模板取列、建分组树、显示过滤控件，模板单据以JSON保存列映射。 */
public class FileArchivingTest {
    /**
     * Prefix for plugin class names, which the hosts load by string.
     */
    private static final String PKG = "yem.wm.base.ed.filearchiving.";
    /**
     * Reference to the contract entity object, used as both the related bill and the required
     * bill.
     */
    private static final String CONTRACT = "{\"_entity\": \"bos_entityobject\", \"id\": \"yem_cn_contract\", \"number\": \"yem_cn_contract\"}";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
        put("bd_customer", "{\"id\": 1, \"number\": \"C-01\", \"name\": \"华东贸易\"}");
        put("bd_customer", "{\"id\": 2, \"number\": \"C-02\", \"name\": \"南方实业\"}");
        // Template 1 maps three columns: the bill number, the year at tree level 1, and the
        // customer name (read through `yem_customer.name`) at tree level 2. It has two text
        // filters, one with show flag A and one with show flag B.
        put("yem_ed_filearchivetpl", "{\"id\": 1, \"number\": \"ARC-CT\", \"name\": \"合同档案\", \"level\": 1, \"enable\": \"1\","
                + " \"modifytime\": \"2024-06-01\", \"yem_orderbycolno\": \"\", \"yem_relationbill\": " + CONTRACT + ", \"yem_requirebill\": " + CONTRACT + ","
                + " \"yem_colsmap\": [{\"yem_billcol\": \"合同号\", \"yem_billcolno\": \"billno\", \"yem_billcolfunc\": \"billno\"},"
                + "   {\"yem_billcol\": \"年度\", \"yem_billcolno\": \"yem_year\", \"yem_billcolfunc\": \"yem_year\", \"yem_treelevel\": \"1\"},"
                + "   {\"yem_billcol\": \"客户\", \"yem_billcolno\": \"yem_cust\", \"yem_billcolfunc\": \"yem_customer.name\", \"yem_treelevel\": \"2\"}],"
                + " \"yem_filtersmap\": [{\"yem_filtercolname\": \"合同号\", \"yem_filtercoltype\": \"yem_textfield\", \"yem_filtershowflex\": \"A\"},"
                + "   {\"yem_filtercolname\": \"备注\", \"yem_filtercoltype\": \"yem_textfield\", \"yem_filtershowflex\": \"B\"}]}");
        // A level-2 template and a disabled template, which the home list must leave out.
        put("yem_ed_filearchivetpl", "{\"id\": 2, \"number\": \"ARC-SUB\", \"name\": \"子档案\", \"level\": 2, \"enable\": \"1\"}");
        put("yem_ed_filearchivetpl", "{\"id\": 3, \"number\": \"ARC-OLD\", \"name\": \"停用档案\", \"level\": 1, \"enable\": \"0\"}");
        // Three contracts spread over two years and two customers give the tree two year nodes,
        // and two customer nodes under 2024.
        put("yem_cn_contract", "{\"id\": 11, \"billno\": \"HT-2023-001\", \"yem_year\": \"2023\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 1}}");
        put("yem_cn_contract", "{\"id\": 12, \"billno\": \"HT-2024-001\", \"yem_year\": \"2024\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 1}}");
        put("yem_cn_contract", "{\"id\": 13, \"billno\": \"HT-2024-002\", \"yem_year\": \"2024\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 2}}");
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /**
     * Opens the query report with the list plugin, the tree and two text filter controls, passing
     * the filter as JSON.
     */
    private static ReportHost query(String filter) {
        return new ReportHost("yem_ed_filearchivingquery").plugins(PKG + "report.FileArchivingRptPlugin")
                .listPlugin(PKG + "report.FileArchivingRptListPlugin").control("yem_treeviewap", TreeView.class)
                .control("yem_textfield_f1", FieldEdit.class).control("yem_textfield_m2", FieldEdit.class)
                .filter(filter).open();
    }

    /**
     * One string per report row for the key; a missing value becomes "null" through
     * `String.valueOf`.
     */
    private static List<String> column(ReportHost r, String key) {
        List<String> l = new ArrayList<>();
        for (Map<String, Object> row : r.rows()) {
            l.add(String.valueOf(row.get(key)));
        }
        return l;
    }

    /**
     * Child ids sorted in natural order, so the asserts don't depend on the order in which nodes
     * were added.
     */
    private static List<String> children(TreeNode node) {
        List<String> l = new ArrayList<>();
        for (TreeNode c : node.getChildren()) {
            l.add(c.getId());
        }
        l.sort(null);
        return l;
    }

    @Test
    public void archiveQuerySelectsTheTemplateColumnsAndGroupsThemIntoATree() {
        ReportHost r = query("{\"yem_archivingtpl\": {\"_entity\": \"yem_ed_filearchivetpl\", \"id\": 1}}");
        r.search();

        assertEquals(Arrays.asList("HT-2023-001", "HT-2024-001", "HT-2024-002"), column(r, "billno"));
        assertEquals(Arrays.asList("华东贸易", "华东贸易", "南方实业"), column(r, "yem_cust"));
        // The third column's caption comes from the template's `yem_billcol`, not from the field.
        assertEquals("客户", r.columns().get(2).getCaption().getLocaleValue());
        TreeNode root = ((TreeView) r.form().control("yem_treeviewap")).getNodes().get(0);
        assertEquals("合同档案", root.getText());
        // Each node id is the column number, "#" and the group value.
        assertEquals(Arrays.asList("yem_year#2023", "yem_year#2024"), children(root));
        TreeNode y2024 = ((TreeView) r.form().control("yem_treeviewap")).findNode("yem_year#2024");
        assertEquals(Arrays.asList("yem_cust#华东贸易", "yem_cust#南方实业"), children(y2024));
        // 显式/隐式过滤控件按类型分别编号
        assertEquals("备注", ((FieldEdit) r.form().control("yem_textfield_m2")).getCaption().getLocaleValue());
        assertEquals(Boolean.TRUE, r.form().visible("yem_textfield_f1"));
        assertEquals(Boolean.FALSE, r.form().visible("yem_textfield_m1"));
    }

    @Test
    public void treeNodeFiltersOnItsOwnFieldAndTheRootShowsAll() {
        // Contract 14 has no year, so the tree gets a third year node whose id ends in "#".
        put("yem_cn_contract", "{\"id\": 14, \"billno\": \"HT-X\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 2}}");
        ReportHost r = query("{\"yem_archivingtpl\": {\"_entity\": \"yem_ed_filearchivetpl\", \"id\": 1}}");
        r.search();
        TreeView tree = r.form().control("yem_treeviewap");

        tree.clickNode("yem_year#2024");
        assertEquals(Arrays.asList("HT-2024-001", "HT-2024-002"), column(r, "billno"));
        // 客户节点不带上级年度条件
        tree.clickNode("yem_cust#华东贸易");
        assertEquals(Arrays.asList("HT-2023-001", "HT-2024-001"), column(r, "billno"));
        // 空值分组也匹配 null
        tree.clickNode("yem_year#");
        assertEquals(Arrays.asList("HT-X"), column(r, "billno"));
        // The root node's id is the template number; clicking it clears the node filter, giving
        // all four contracts.
        tree.clickNode("ARC-CT");
        assertEquals(4, r.rows().size());
        // 点击查询不重建树
        assertEquals(3, tree.getNodes().get(0).getChildren().size());
    }

    @Test
    public void aNewSearchAfterATreeClickDropsTheNodeFilter() {
        // Click a year node, then search again; all three contracts must come back.
        ReportHost r = query("{\"yem_archivingtpl\": {\"_entity\": \"yem_ed_filearchivetpl\", \"id\": 1}}");
        r.search();
        ((TreeView) r.form().control("yem_treeviewap")).clickNode("yem_year#2024");
        r.search();
        assertEquals(3, r.rows().size());
    }

    @Test
    public void queryWithoutATemplateIsRefused() {
        // With an empty filter there is no template, so search throws `KDBizException`.
        ReportHost r = query("{}");
        try {
            r.search();
            fail("no template accepted");
        } catch (KDBizException e) {
            assertEquals("归档方案为空，请检查。", e.getMessage());
        }
    }

    @Test
    public void homeListsEnabledFirstLevelTemplatesAndOpensTheQueryForTheChosenOne() {
        // The form starts with one placeholder row for template id 0; opening replaces it with the
        // enabled level-1 templates, which leaves one row.
        FormHost h = new FormHost("yem_ed_filearchivinghome").plugins(PKG + "dynamic.FileArchivingHomeFormPlugin")
                .data("{\"yem_entryentity\": [{\"yem_archivingtpl\": {\"_entity\": \"yem_ed_filearchivetpl\", \"id\": 0}}]}").open();

        assertEquals(1, h.getModel().getEntryRowCount("yem_entryentity"));
        assertEquals("合同档案", h.value("yem_tplname", 0));
        h.selectRow("yem_entryentity", 0);
        h.click("yem_view");
        // The view button opens the query report with the chosen template set in its filter.
        ReportShowParameter p = (ReportShowParameter) h.lastShownForm();
        assertEquals("yem_ed_filearchivingquery", p.getFormId());
        DynamicObject tpl = p.getQueryParam().getFilter().getDynamicObject("yem_archivingtpl");
        assertEquals(1L, tpl.getPkValue());
    }

    @Test
    public void basedataFilterIsRetypedToSuppliersOnACopyOfTheEntityType() {
        // A type holding one basedata property that points at customers; `getEntityType` must
        // return a different type in which that property points at suppliers and carries the
        // supplier metadata.
        MainEntityType type = new MainEntityType("yem_ed_filearchivingquery");
        BasedataProp single = new BasedataProp();
        single.setName("yem_basedatafield_m1");
        single.setBaseEntityId("bd_customer");
        type.addProperty(single);
        GetEntityTypeEventArgs e = new GetEntityTypeEventArgs(this, type);

        new FileArchivingRptPlugin().getEntityType(e);

        MainEntityType copy = e.getNewEntityType();
        assertTrue(copy != type);
        BasedataProp prop = (BasedataProp) copy.getProperty("yem_basedatafield_m1");
        assertEquals("bd_supplier", prop.getBaseEntityId());
        assertEquals(EntityMetadataCache.getDataEntityType("bd_supplier"), prop.getComplexType());
    }

    /**
     * Opens template 1 from the store as a bill, with the filter grid and both bill pickers.
     */
    private static FormHost template() {
        return new FormHost("yem_ed_filearchivetpl").bill().plugins(PKG + "form.FileArchivingTplBillPlugin")
                .control("yem_filtergridap", FilterGrid.class).control("yem_requirebill", BasedataEdit.class)
                .control("yem_relationbill", BasedataEdit.class).data(Store.get("yem_ed_filearchivetpl", 1L)).open();
    }

    @Test
    public void templateSavesItsColumnMapColumnWiseAndIgnoresAColumnPickedTwice() {
        FormHost h = template();
        // Clicking the column field opens the field selector form.
        h.click("yem_billcol");
        assertEquals("yem_de_selectfield", h.lastShownForm().getFormId());
        // The new row takes `yem_signdate`. Row 0 then picks `yem_year`, which row 1 already maps,
        // so row 0 keeps `billno`.
        h.addRow("yem_colsmap");
        h.closedCallBack("yem_billcol", "yem_signdate");
        // 已映射的列再选一次不生效
        h.selectRow("yem_colsmap", 0);
        h.closedCallBack("yem_billcol", "yem_year");
        h.invokeOperation("save");

        DynamicObject saved = Store.get("yem_ed_filearchivetpl", 1L);
        // The saved `yem_colmap` is one JSON object with parallel arrays of captions and numbers.
        // A column picked without a caption uses its number for the caption and the function, and
        // no relation rows leaves `yem_relation` null.
        assertEquals("{\"yem_billcol\":[\"合同号\",\"年度\",\"客户\",\"yem_signdate\"],"
                + "\"yem_billcolno\":[\"billno\",\"yem_year\",\"yem_cust\",\"yem_signdate\"]}", saved.getString("yem_colmap"));
        assertEquals("yem_signdate", saved.getDynamicObjectCollection("yem_colsmap").get(3).getString("yem_billcolfunc"));
        assertNull(saved.get("yem_relation"));
    }

    @Test
    public void aTemplateWithoutItsRequiredBillOpensAndTakesThePickedOrderByColumn() {
        // A template with no required bill and one relation row stored as a JSON string; opening
        // it must load that row into the entry.
        put("yem_ed_filearchivetpl", "{\"id\": 1, \"number\": \"ARC-CT\", \"name\": \"合同档案\", \"yem_orderbycolno\": \"\", \"yem_relationbill\": " + CONTRACT + ","
                + " \"yem_relation\": \"[{\\\"yem_thiscolno\\\": \\\"billno\\\", \\\"yem_relcolno\\\": \\\"billno\\\"}]\"}");
        FormHost h = template();
        assertEquals("billno", h.value("yem_thiscolno", 0));
        h.click("yem_orderbycol");
        // The picker returns metaproperty rows; the full number goes to `yem_orderbycolno` and the
        // full name to `yem_orderbycol`.
        DynamicObjectCollection picked = new DynamicObjectCollection();
        picked.add(Data.fromJson("yem_de_metaproperty", JSON.parseObject("{\"yem_fullnumber\": \"yem_signdate\", \"yem_fullname\": \"签订日期\"}")));
        h.closedCallBack("yem_orderbycol", picked);
        assertEquals("yem_signdate", h.value("yem_orderbycolno"));
        assertEquals("签订日期", h.value("yem_orderbycol"));
    }

    @Test
    public void changingTheRelatedBillDropsItsColumnsAndFilters() {
        // The stored relation row carries a left bracket and an operator as well as the two column
        // numbers.
        put("yem_ed_filearchivetpl", "{\"id\": 1, \"number\": \"ARC-CT\", \"name\": \"合同档案\", \"yem_orderbycolno\": \"\","
                + " \"yem_relationbill\": " + CONTRACT + ", \"yem_requirebill\": " + CONTRACT + ","
                + " \"yem_colsmap\": [{\"yem_billcol\": \"合同号\", \"yem_billcolno\": \"billno\", \"yem_billcolfunc\": \"billno\"}],"
                + " \"yem_relation\": \"[{\\\"yem_left\\\": \\\"(\\\", \\\"yem_thiscolno\\\": \\\"billno\\\", \\\"yem_qcp\\\": \\\"=\\\", \\\"yem_relcolno\\\": \\\"billno\\\"}]\"}");
        FormHost h = template();
        assertEquals(1, h.getModel().getEntryRowCount("yem_filters"));
        assertEquals("billno", h.value("yem_thiscol", 0));

        // Switching the related bill clears the column and relation entries and rebinds the filter
        // grid to the new entity.
        h.setValue("yem_relationbill", Data.fromJson("bos_entityobject", JSON.parseObject("{\"id\": \"yem_cn_order\", \"number\": \"yem_cn_order\"}")));
        assertEquals(0, h.getModel().getEntryRowCount("yem_colsmap"));
        assertEquals(0, h.getModel().getEntryRowCount("yem_filters"));
        assertEquals("yem_cn_order", ((FilterGrid) h.control("yem_filtergridap")).getEntityNumber());
    }
}
