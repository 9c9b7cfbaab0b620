/*
 * Builds the report's rows and columns from the archiving template chosen in the report filter.
 * Each row of the template's column map gives a field expression on the linked bill entity and a
 * column number. queryData turns these rows into one select list whose aliases are the column
 * numbers, then narrows the rows by the tree-node condition found in the custom parameters.
 * getColumns reads the same map, so each added column key matches an alias. queryData is static so
 * the form plugin can load the same rows to build its tree.
 */
package yem.wm.base.ed.filearchiving.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportColumn;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;

import yem.base.common.utils.YEM;
import yem.wm.base.ed.filearchiving.utils.FileArchivingUtil;

/**
 * @className: 档案管理表（报表列表）
 */
public class FileArchivingRptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Class name, passed as the algo key of the dataset query.
     */
    private static final String algoKey = FileArchivingRptListPlugin.class.getName();
    private static final String KEY_TREE_NODE_FILTER = "treeNodeFilter";

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {

        // The second argument is not used; rows come only from queryData.
        return queryData(reportQueryParam);
    }

    public static DataSet queryData(ReportQueryParam queryParam) {

        FilterInfo filterInfo = queryParam.getFilter();

        DynamicObject archivingTpl = FileArchivingUtil.getArchivingTpl(filterInfo);

        // 归档字段mapping对应的单据表单名
        final String entityKey = archivingTpl.getString("yem_relationbill.number");
        // 数据源档案列与业务单据的mapping关系
        DynamicObjectCollection colsMap = archivingTpl.getDynamicObjectCollection("yem_colsmap");
        final List<String> selectFields = new ArrayList<>();
        for (DynamicObject row : colsMap) {
            String billCol = row.getString("yem_billcolno");
            // 字段取值表达式，以列编号作为别名
            String billColFunc = row.getString("yem_billcolfunc");
            // For example, expression "billno" with column number "col1" becomes "billno as col1".
            // The dataset field is then named by the column number, which getColumns and the tree
            // conditions also use.
            selectFields.add(billColFunc + " as " + billCol);
        }
        // The filter argument is null, so every row of the entity is read; narrowing is done
        // afterwards on the dataset.
        DataSet dataSet = ORM.create().queryDataSet(algoKey, entityKey, String.join(",", selectFields), null);

        Map<String, Object> customParam = queryParam.getCustomParam();
        // Missing key gives null here, and the where step below is skipped.
        String treeNodeFilter = (String) customParam.get(KEY_TREE_NODE_FILTER);
        // 按选中的树节点条件过滤
        if (YEM.isNotEmpty(treeNodeFilter)) {
            // The condition names fields by their aliases, for example "col1 = 'A'", so it only
            // works on the aliased dataset.
            dataSet = dataSet.where(treeNodeFilter);
        }
        // 动态加载列可通过queryParam.filter获取字段

        return dataSet;
    }

    @Override
    public List<AbstractReportColumn> getColumns(List<AbstractReportColumn> columns) throws Throwable {
        ReportQueryParam queryParam = getQueryParam();
        FilterInfo filterInfo = queryParam.getFilter();
        // 档案模板
        DynamicObject archivingTpl = FileArchivingUtil.getArchivingTpl(filterInfo);
        // 数据源档案列与业务单据的mapping关系
        DynamicObjectCollection colsMap = archivingTpl.getDynamicObjectCollection("yem_colsmap");
        // Columns are appended after any passed in, in the order of the map rows.
        for (DynamicObject row : colsMap) {
            String billCol = row.getString("yem_billcolno");
            String billColName = row.getString("yem_billcol");
            // 根据模板中的设置，动态添加列
            ReportColumn reportColumn = new ReportColumn();
            reportColumn.setFieldType("text");
            // Must equal the alias from queryData, or the column shows no data.
            reportColumn.setFieldKey(billCol);
            reportColumn.setCaption(new LocaleString(billColName));
            columns.add(reportColumn);
        }

        return super.getColumns(columns);
    }


}
