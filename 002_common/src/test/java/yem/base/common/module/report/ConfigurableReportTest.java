/*
 * Tests the configurable report. Two setup bills pick fields from a source object, and a generic
 * report builds its rows, columns and cell merging from the enabled setup. setupBill() opens a
 * setup form whose display entry is top-level and whose basis and merge entries are children of
 * the dimension entry, so a dimension row must exist before basis or merge rows are added. Pickers
 * are driven by clicking a field, reading the last shown form and passing picked rows to
 * closedCallBack as the picker's closing result. Report tests seed sales bills and a setup, run
 * the report and merge plugins, then read rows, columns, merge columns and export rules.
 */
package yem.base.common.module.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.TextEdit;
import kd.bos.report.events.MergeColumnRule;
import stubs.host.Data;
import stubs.host.FormHost;
import stubs.host.Operations;
import stubs.host.ReportHost;
import stubs.host.Store;

/** 可配置报表：设置单（显示字段、维度的依据/合并字段）、通用报表、单元格合并。 */
public class ConfigurableReportTest {
    private static final String PKG = "yem.base.common.module.report.form.";

    @Before
    public void setUp() {
        Store.clear();
        Operations.clear();
    }

    private static void put(String entity, String json) {
        Store.put(Data.fromJson(entity, JSON.parseObject(json)));
    }

    /** 选择界面（无插件的宿主表单）返回的行。 */
    private static DynamicObjectCollection picked(String... rows) {
        // Rows are built as picker entity objects so the callbacks see picker field keys:
        // yem_fullnumber and yem_fullname from the field picker, yem_number and yem_name from the
        // entry picker.
        DynamicObjectCollection c = new DynamicObjectCollection();
        for (String r : rows) {
            c.add(Data.fromJson("yem_de_metaproperty", JSON.parseObject(r)));
        }
        return c;
    }

    /**
     * Both setup bills use this form shape; fields() declares each entry's columns and subEntry()
     * nests basis and merge entries under the dimension entry.
     */
    private static FormHost setupBill(String entity, String plugin) {
        return new FormHost(entity).bill().plugins(PKG + plugin)
                .control("yem_basisname", TextEdit.class).control("yem_mergename", TextEdit.class)
                .control("yem_fieldname", TextEdit.class)
                .fields("yem_com_displayentry", "yem_fieldkey", "yem_fieldname", "yem_fieldtype", "yem_basedatakey")
                .fields("yem_com_basisentry", "yem_basiskey", "yem_basisname")
                .fields("yem_com_mergeentry", "yem_mergekey", "yem_mergename")
                .subEntry("yem_com_basisentry", "yem_com_dimensionentry")
                .subEntry("yem_com_mergeentry", "yem_com_dimensionentry");
    }

    @Test
    public void setupBillTakesDisplayFieldsThenBasisAndMergeFieldsFromThem() {
        FormHost h = setupBill("yem_com_repmergedata", "ReportDataBillPlugin")
                .data("{\"number\": \"RPT01\", \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": 5, \"number\": \"yem_salebill\"}}")
                .open();
        // The new empty row is the current row, which the first picked field is expected to fill.
        h.addRow("yem_com_displayentry");
        h.click("yem_fieldname");
        FormShowParameter picker = h.lastShownForm();
        assertEquals("yem_de_metaproperty", picker.getFormId());
        // The picker gets the source bill's number as the object whose fields it lists, and is
        // asked for multi-select.
        assertEquals("yem_salebill", picker.getCustomParam("entityKey"));
        assertEquals(Boolean.TRUE, picker.getCustomParam("isMulti"));
        // The first picked row fills the current row and the second is added as a new row, giving
        // two display rows.
        h.closedCallBack("yem_fieldname", picked(
                "{\"yem_fullnumber\": \"yem_customer\", \"yem_fullname\": \"客户\", \"yem_datatype\": \"BasedataProp\", \"yem_basedatakey\": \"客户（bd_customer）\"}",
                "{\"yem_fullnumber\": \"yem_qty\", \"yem_fullname\": \"数量\", \"yem_datatype\": \"QtyProp\"}"));
        assertEquals(2, h.data().getDynamicObjectCollection("yem_com_displayentry").size());
        assertEquals("yem_customer", h.value("yem_fieldkey", 0));
        // The field type is copied from the picked row's yem_datatype.
        assertEquals("QtyProp", h.value("yem_fieldtype", 1));

        // The dimension row is added first so the basis row added next is its child.
        h.addRow("yem_com_dimensionentry");
        h.addRow("yem_com_basisentry");
        h.click("yem_basisname");
        FormShowParameter entryInfo = h.lastShownForm();
        assertEquals("yem_com_entryinfor", entryInfo.getFormId());
        // The last shown form is opened with the entry-field plugin, which lists the display rows
        // chosen above: customer at row 0 and quantity at row 1.
        FormHost child = h.openShown(h.shownForms().size() - 1, PKG + "EntryFiledFormPlugin")
                .control("yem_com_entryfield", EntryGrid.class).open();
        assertEquals("客户", child.value("yem_name", 0));
        assertEquals("yem_qty", child.value("yem_number", 1));
        // OK with no row selected gives a tip and leaves the form open; only after row 0 is
        // selected does OK close it and return that row.
        child.click("btnok");
        assertEquals(Arrays.asList("tip: 未选择数据。"), child.messages());
        EntryGrid grid = child.control("yem_com_entryfield");
        grid.selectRows(new int[] {0}, 0);
        child.click("btnok");
        assertTrue(child.isClosed());

        // The selected display row is written as a basis row under the first dimension row, with
        // its key and name copied.
        DynamicObject dim = h.data().getDynamicObjectCollection("yem_com_dimensionentry").get(0);
        DynamicObjectCollection basis = dim.getDynamicObjectCollection("yem_com_basisentry");
        assertEquals(1, basis.size());
        assertEquals("yem_customer", basis.get(0).getString("yem_basiskey"));
        assertEquals("客户", basis.get(0).getString("yem_basisname"));
    }

    @Test
    public void displayFieldsAlreadyChosenAreNotAddedTwiceAndClearingANameClearsItsField() {
        FormHost h = setupBill("yem_com_repmergedata", "ReportDataBillPlugin")
                .data("{\"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": 5, \"number\": \"yem_salebill\"},"
                        + "\"yem_com_displayentry\": [{\"yem_fieldkey\": \"yem_qty\", \"yem_fieldname\": \"数量\", \"yem_fieldtype\": \"QtyProp\"}]}")
                .open();
        h.addRow("yem_com_displayentry");
        // yem_qty is already in row 0 and billno is new.
        h.closedCallBack("yem_fieldname", picked(
                "{\"yem_fullnumber\": \"yem_qty\", \"yem_fullname\": \"数量\", \"yem_datatype\": \"QtyProp\"}",
                "{\"yem_fullnumber\": \"billno\", \"yem_fullname\": \"单据编号\", \"yem_datatype\": \"TextProp\"}"));
        DynamicObjectCollection rows = h.data().getDynamicObjectCollection("yem_com_displayentry");
        assertEquals(3, rows.size());
        // The current row stays empty because its pick, yem_qty, was a duplicate, and billno is
        // added as a further row, making three.
        assertEquals("", rows.get(1).getString("yem_fieldkey"));
        assertEquals("billno", rows.get(2).getString("yem_fieldkey"));

        // Clearing the name on row 0 also resets its key and type to null.
        h.setValue("yem_fieldname", "", 0);
        assertEquals(null, h.value("yem_fieldkey", 0));
        assertEquals(null, h.value("yem_fieldtype", 0));
    }

    @Test
    public void setupBillWithoutSourceBillAsksForItFirst() {
        // Without yem_bill the pickers do not open; each setup bill names its own missing object
        // in the tip.
        FormHost h = setupBill("yem_com_repmergedata", "ReportDataBillPlugin").open();
        h.click("yem_fieldname");
        assertEquals(Arrays.asList("tip: 请先选择数据源对象！"), h.messages());
        // The merge setup bill refuses in the same way when its report object is missing.
        FormHost m = setupBill("yem_com_repmerge", "ReportMergeBillPlugin").open();
        m.click("yem_basisname");
        assertEquals(Arrays.asList("tip: 请先选择报表对象！"), m.messages());
    }

    @Test
    public void mergeSetupWritesTheFirstPickedFieldIntoTheCurrentRow() {
        FormHost h = setupBill("yem_com_repmerge", "ReportMergeBillPlugin")
                .data("{\"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": 6, \"number\": \"yem_salerpt\"}}").open();
        h.addRow("yem_com_dimensionentry");
        h.addRow("yem_com_mergeentry");
        h.click("yem_mergename");
        // The merge picker is single-select and opened with alone set to false.
        assertEquals(Boolean.FALSE, h.lastShownForm().getCustomParam("isMulti"));
        assertEquals(Boolean.FALSE, h.lastShownForm().getCustomParam("alone"));
        // Two rows come back but only the first is written into the current merge row, and no row
        // is added.
        h.closedCallBack("yem_mergename", picked("{\"yem_number\": \"yem_qty\", \"yem_name\": \"数量\"}",
                "{\"yem_number\": \"yem_amount\", \"yem_name\": \"金额\"}"));
        DynamicObjectCollection merge = h.data().getDynamicObjectCollection("yem_com_dimensionentry").get(0)
                .getDynamicObjectCollection("yem_com_mergeentry");
        assertEquals(1, merge.size());
        assertEquals("yem_qty", merge.get(0).getString("yem_mergekey"));
        assertEquals("数量", merge.get(0).getString("yem_mergename"));
    }

    /**
     * Seeds three sales bills, two in one region for one customer and one in another region for
     * another customer. Setup RPT01 shows four fields with double head on, billno and quantity
     * sharing one head name. Its single dimension merges region and customer cells, grouped by
     * region.
     */
    private static void salesAndSetup() {
        put("bd_customer", "{\"id\": 11, \"number\": \"C01\", \"name\": \"华东商贸\"}");
        put("bd_customer", "{\"id\": 12, \"number\": \"C02\", \"name\": \"南方实业\"}");
        put("yem_salebill", "{\"id\": 101, \"billno\": \"XS-1\", \"yem_region\": \"华东\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 11}, \"yem_qty\": 5.0}");
        put("yem_salebill", "{\"id\": 102, \"billno\": \"XS-2\", \"yem_region\": \"华东\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 11}, \"yem_qty\": 3.0}");
        put("yem_salebill", "{\"id\": 103, \"billno\": \"XS-3\", \"yem_region\": \"华南\", \"yem_customer\": {\"_entity\": \"bd_customer\", \"id\": 12}, \"yem_qty\": 3.0}");
        put("yem_com_repmergedata", "{\"id\": 201, \"number\": \"RPT01\", \"enable\": \"1\", \"yem_isdoublehead\": true,"
                + "\"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": 5, \"number\": \"yem_salebill\"},"
                + "\"yem_com_displayentry\": ["
                + "{\"yem_fieldkey\": \"yem_region\", \"yem_fieldname\": \"区域\", \"yem_fieldtype\": \"TextProp\"},"
                + "{\"yem_fieldkey\": \"yem_customer\", \"yem_fieldname\": \"客户\", \"yem_fieldtype\": \"BasedataProp\", \"yem_basedatakey\": \"客户（bd_customer）\"},"
                + "{\"yem_fieldkey\": \"billno\", \"yem_fieldname\": \"单据编号\", \"yem_fieldtype\": \"TextProp\", \"yem_doubleheadname\": \"单据\"},"
                + "{\"yem_fieldkey\": \"yem_qty\", \"yem_fieldname\": \"数量\", \"yem_fieldtype\": \"QtyProp\", \"yem_doubleheadname\": \"单据\"}],"
                + "\"yem_com_dimensionentry\": [{\"yem_com_basisentry\": [{\"yem_basiskey\": \"yem_region\"}],"
                + "\"yem_com_mergeentry\": [{\"yem_mergekey\": \"yem_region\"}, {\"yem_mergekey\": \"yem_customer\"}]}]}");
    }

    @Test
    public void reportShowsTheSetupsColumnsAndMergesCellsOfTheSameRegion() {
        salesAndSetup();
        ReportHost r = new ReportHost("yem_com_reportrpt").customParam("reportName", "RPT01")
                .listPlugin(PKG + "ReportRptListPlugin").plugins(PKG + "ReportRptPlugin", PKG + "MergeRptPlugin").open();
        // The reportName custom parameter ends up in the query filter as yem_reportname, which is
        // how the setup is found.
        assertEquals("RPT01", r.queryParam().getFilter().getString("yem_reportname"));
        assertEquals(3, r.rows().size());
        List<AbstractReportColumn> cols = r.columns();
        // Four display fields give three top-level columns because the two sharing a double-head
        // name are grouped under one column group.
        assertEquals(3, cols.size());
        // TextProp is expected as text and BasedataProp as basedata.
        assertEquals("text", ((ReportColumn) cols.get(0)).getFieldType());
        assertEquals("yem_customer", ((ReportColumn) cols.get(1)).getFieldKey());
        assertEquals("basedata", ((ReportColumn) cols.get(1)).getFieldType());
        ReportColumnGroup group = (ReportColumnGroup) cols.get(2);
        // The group's key is the double-head flag name followed by 01.
        assertEquals("yem_isdoublehead01", group.getFieldKey());
        assertEquals(2, group.getChildren().size());
        // Merge columns are the dimension's merge keys, in entry order.
        assertEquals(Arrays.asList("yem_region", "yem_customer"), r.getView().getMergeColumns());
        // Row 2 is the first bill of the other region, so the only recorded break is there, for
        // both region and customer cells.
        assertEquals(Arrays.asList("row 2 yem_region: [yem_region, yem_customer]"), r.getView().getNoMerge());
        List<MergeColumnRule> rules = r.export();
        assertEquals(2, rules.size());
        // The second export rule groups by the basis region and merges the customer column.
        assertEquals(Arrays.asList("yem_region"), rules.get(1).getGroupColumns());
        assertEquals(Arrays.asList("yem_customer"), rules.get(1).getMergeColumns());
    }

    @Test
    public void rowsOfOneVendorMergeWhenTheVendorColumnIsTheBasis() {
        salesAndSetup();
        // A merge setup for the sales report entity itself, with customer as the basis and
        // quantity as the merged column.
        put("yem_com_repmerge", "{\"id\": 302, \"enable\": \"1\", \"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_salerpt\","
                + " \"number\": \"yem_salerpt\"}, \"yem_com_dimensionentry\": [{\"yem_com_basisentry\": [{\"yem_basiskey\": \"yem_customer\"}],"
                + " \"yem_com_mergeentry\": [{\"yem_mergekey\": \"yem_qty\"}]}]}");
        ReportHost r = new ReportHost("yem_salerpt").filter(JSON.parseObject("{\"yem_reportname\": \"RPT01\"}"))
                .listPlugin(PKG + "ReportRptListPlugin").plugins(PKG + "MergeRptPlugin").open();
        // The break is at row 2, where the customer changes from the one shared by the first two
        // bills.
        r.search();
        assertEquals(Arrays.asList("row 2 yem_customer: [yem_qty]"), r.getView().getNoMerge());
    }

    @Test
    public void reportWithoutAnEnabledSetupListsOrgIdsOnly() {
        salesAndSetup();
        put("bos_org", "{\"id\": 1, \"number\": \"100\", \"name\": \"总部\"}");
        // RPT09 has no setup, so the report lists organisation ids only; the one seeded
        // organisation gives one row holding just id, and no columns.
        ReportHost r = new ReportHost("yem_com_reportrpt").customParam("reportName", "RPT09")
                .listPlugin(PKG + "ReportRptListPlugin").plugins(PKG + "ReportRptPlugin").open();
        assertEquals(1, r.rows().size());
        assertEquals(Arrays.asList("id"), new ArrayList<>(r.rows().get(0).keySet()));
        assertTrue(r.columns().isEmpty());
    }

    @Test
    public void otherReportsMergeByTheEnabledMergeSetupOfTheirOwnEntity() {
        String bill = "\"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": \"yem_salerpt\", \"number\": \"yem_salerpt\"}";
        // Setup 301 is disabled, so only the enabled setup 302 for the same entity applies.
        put("yem_com_repmerge", "{\"id\": 301, \"enable\": \"0\", " + bill + ", \"yem_com_dimensionentry\": ["
                + "{\"yem_com_basisentry\": [{\"yem_basiskey\": \"yem_org\"}], \"yem_com_mergeentry\": [{\"yem_mergekey\": \"yem_qty\"}]}]}");
        // The blank merge key is dropped, leaving yem_amount as the only merge column.
        put("yem_com_repmerge", "{\"id\": 302, \"enable\": \"1\", " + bill + ", \"yem_com_dimensionentry\": ["
                + "{\"yem_com_basisentry\": [{\"yem_basiskey\": \"yem_org\"}, {\"yem_basiskey\": \"yem_customer\"}],"
                + "\"yem_com_mergeentry\": [{\"yem_mergekey\": \"yem_amount\"}, {\"yem_mergekey\": \"\"}]}]}");
        ReportHost r = new ReportHost("yem_salerpt").plugins(PKG + "MergeRptPlugin").open();
        r.search();
        assertEquals(Arrays.asList("yem_amount"), r.getView().getMergeColumns());
        List<MergeColumnRule> rules = r.export();
        assertEquals(1, rules.size());
        // Both basis keys become group columns of the single rule, in entry order.
        assertEquals(Arrays.asList("yem_org", "yem_customer"), rules.get(0).getGroupColumns());
    }

    @Test
    public void comboValuesOfTheSourceBillAreShownByTheirCaptions() {
        // The source object's combo field is registered with two items so stored values can be
        // shown by caption.
        MainEntityType type = new MainEntityType("yem_purorder");
        ComboProp status = new ComboProp();
        status.setName("yem_paystatus");
        status.setComboItems(Arrays.asList(new ValueMapItem("", "A", new LocaleString("未付款")),
                new ValueMapItem("", "B", new LocaleString("已付款"))));
        type.addProperty(status);
        EntityMetadataCache.register(type);
        try {
            put("yem_purorder", "{\"id\": 1, \"billno\": \"CG-1\", \"yem_paystatus\": \"B\"}");
            put("yem_purorder", "{\"id\": 2, \"billno\": \"CG-2\", \"yem_paystatus\": \"X\"}");
            put("yem_com_repmergedata", "{\"id\": 202, \"number\": \"RPT02\", \"enable\": \"1\","
                    + "\"yem_bill\": {\"_entity\": \"bos_entityobject\", \"id\": 7, \"number\": \"yem_purorder\"},"
                    + "\"yem_com_displayentry\": [{\"yem_fieldkey\": \"billno\", \"yem_fieldname\": \"单号\", \"yem_fieldtype\": \"TextProp\"},"
                    + "{\"yem_fieldkey\": \"yem_paystatus\", \"yem_fieldname\": \"付款状态\", \"yem_fieldtype\": \"ComboProp\"}]}");
            ReportHost r = new ReportHost("yem_com_reportrpt").customParam("reportName", "RPT02")
                    .listPlugin(PKG + "ReportRptListPlugin").plugins(PKG + "ReportRptPlugin").open();
            assertEquals("已付款", r.rows().get(0).get("yem_paystatus"));
            // A stored value with no matching item is shown as null instead of the raw value.
            assertEquals(null, r.rows().get(1).get("yem_paystatus"));
            // ComboProp fields get the combofield column type.
            assertEquals("combofield", ((ReportColumn) r.columns().get(1)).getFieldType());
        } finally {
            // Registering an empty type of the same name removes the combo metadata for later
            // tests, even when an assertion fails.
            EntityMetadataCache.register(new MainEntityType("yem_purorder"));
        }
    }
}
