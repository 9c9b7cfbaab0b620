/*
 * Builds the field-value comparison report. For each field that
 * DataDictionaryRptListPlugin.queryDataBill lists for the chosen entity, it reads that field's
 * value from every selected bill and puts each value in its own column. query fills fieldMap with
 * one generated column key per bill, with the bill's number as caption, and getColumns turns those
 * entries into a column group. Rows whose bills hold differing values get yem_change set to true,
 * and the only-changed filter keeps just those rows.
 */
package yem.base.common.de.meta.report;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportColumnGroup;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;

/**
 * @Desc 数据字典对比报表-自定义动态列报表插件
 */
public class DataCompareRptListPlugin extends AbstractReportListDataPlugin implements Plugin {

    /** 算法KEY */
    private static final String algoKey = DataCompareRptListPlugin.class.getName();

    /** 动态列KEY与单据编号 */
    private final Map<String, String> fieldMap = new HashMap<>();

    public DataSet query(ReportQueryParam queryParam, Object arg) throws Throwable {
        FilterInfo filterInfo = queryParam.getFilter();
        DynamicObject yem_fentityobj = filterInfo.getDynamicObject("yem_fentityobj");
        // With no entity chosen the key is empty, and queryDataBill then returns a data set that
        // has its columns but no rows.
        String entityKey = yem_fentityobj == null ? "" : yem_fentityobj.getString("number");
        boolean onlyChanged = filterInfo.getBoolean("yem_onlychanged");
        // These ids come from the filter item that DataCompareRptPlugin.verifyQuery adds, one per
        // entry row of the query form.
        Object[] pkArray = (Object[])filterInfo.getValue("yem_entryentity");
        DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray, YEM.getDataEntityType(entityKey));

        DataSet dataSet = DataDictionaryRptListPlugin.queryDataBill(entityKey);
        List<String> aliasList = RptUtil.getDataSetAliasList(dataSet);
        // Adds a constant false column, which is switched to true below for rows whose values
        // differ.
        aliasList.add("false yem_change");
        // The map belongs to this plugin instance and is emptied on each query, so getColumns
        // shows the bills of the latest query only.
        fieldMap.clear();
        for(int i = 0; i < bills.length; i++) {
            // This is string concatenation, so bill 0 gets key yem_data01 and bill 1 gets
            // yem_data11. The cells are written with the same expression, so keys and cells match.
            String key = "yem_data" + i + 1;
            DynamicObject bill = bills[i];
            String valueKey = bill.containsProperty("billno") ? bill.getString("billno")
                : bill.containsProperty("number") ? bill.getString("number") : bill.getString("id");
            fieldMap.put(key, valueKey);
            aliasList.add("'' " + key);
        }
        dataSet = dataSet.select(aliasList.toArray(new String[0]));

        final DynamicObjectCollection dynamicObjects = ORM.create().toPlainDynamicObjectCollection(dataSet);
        for(DynamicObject obj : dynamicObjects) {
            String number = obj.getString("yem_number2");
            String fullnumber = obj.getString("yem_fullnumber2");
            Set<Object> values = new HashSet<>();
            for(int i = 0; i < bills.length; i++) {
                DynamicObject dyObj = bills[i];
                // An entry field's path is walked from the header, taking the first row of each
                // entry it names. For example, entryentity.qty reads qty from the first row of
                // entryentity, and a sub-entry path goes down two levels. An empty entry leaves
                // dyObj null, so the cell is null.
                if (fullnumber.contains(".")) {
                    String[] split = fullnumber.split("\\.");
                    for(String entity : split) {
                        if (dyObj != null && !number.equals(entity)) {
                            DynamicObjectCollection entry = dyObj.getDynamicObjectCollection(entity);
                            dyObj = entry.size() > 0 ? entry.get(0) : null;
                        }
                    }
                }
                Object value = dyObj == null ? null : dyObj.get(number);

                // Null counts as a distinct value, so a bill with no entry row differs from a bill
                // that has a value. A basedata value counts by its id, each bill holding its own copy.
                values.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                obj.set("yem_data" + i + 1, value);
            }
            // Values 5 and 5 leave one member in the set, so the row stays unchanged; 5 and null
            // leave two, so the row is flagged. A single bill, or none, never flags a row.
            if (values.size() > 1) {
                obj.set("yem_change", true);
            }
        }
        // The result is built from the edited plain rows, because the cells and flags were set
        // only on those rows.
        dataSet = RptUtil.plainDataSet(algoKey, dataSet, dynamicObjects);
        if (onlyChanged) {
            dataSet = dataSet.where("yem_change = true");
        }
        return dataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        String fdatagroup = "fdatagroup";
        ReportColumnGroup reportColumnGroup = createReportColumnGroup(fdatagroup, "字段值");
        // Columns follow the HashMap's iteration order, which need not match the order of the
        // bills; before any query the group has no children.
        for(Map.Entry<String, String> field : fieldMap.entrySet()) {
            reportColumnGroup.getChildren().add(createReportColumn(field.getKey(), field.getValue(), "text"));
        }
        columns.add(reportColumnGroup);
        return super.getColumns(columns);
    }

    private ReportColumnGroup createReportColumnGroup(String fieldkey, String fieldname) {
        ReportColumnGroup rptColumnGroup = new ReportColumnGroup();
        rptColumnGroup.setFieldKey(fieldkey);
        rptColumnGroup.setCaption(new LocaleString(fieldname));
        return rptColumnGroup;
    }

    private ReportColumn createReportColumn(String fieldkey, String fieldname, String fieldtype) {
        ReportColumn rptColumn = new ReportColumn();
        rptColumn.setFieldKey(fieldkey);
        rptColumn.setCaption(new LocaleString(fieldname));
        rptColumn.setFieldType(fieldtype);
        return rptColumn;
    }
}
