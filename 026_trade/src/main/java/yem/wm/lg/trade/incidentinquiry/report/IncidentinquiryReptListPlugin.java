/*
 * Report data plugin that lists audited accident records (yem_lg_accident with billstatus "C"),
 * ordered by certificate number, then narrows them by the report's filter panel. query loads the
 * full set through getQueryResult and collects the non-empty filter values with getQueryFilters.
 * processingFilter turns the recognised keys into an expression that uses the filter property
 * names as parameters. The same map supplies the parameter values when DataSet.filter runs.
 */
package yem.wm.lg.trade.incidentinquiry.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import org.jetbrains.annotations.NotNull;

import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;

/**
 * 事故查询报表插件类
 */
public class IncidentinquiryReptListPlugin extends AbstractReportListDataPlugin {

    /**
     * Class name used as the algo key identifying the dataset query.
     */
    private final static String algoKey = IncidentinquiryReptListPlugin.class.getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //所有查询过滤条件
        Map<String, Object> params = getQueryFilters(reportQueryParam);
        //按单据状态过滤后的数据集
        DataSet result = getQueryResult(null);
        // With no non-empty filter value the whole audited set is returned unfiltered.
        if (params.isEmpty()) {
            return result;
        }
        List<String> sql = processingFilter(params);
        // Clauses are joined with "and"; with a plate and an accident number set, the expression
        // is "yem_licenseplate = yem_licenseplateq and no = yem_accidentno", and the parameters
        // resolve from params.
        result = result.select(RptUtil.getDataSetFiledAlias(result)).filter(String.join(" and ", sql), params);
        return result;
    }

    /**
     * 获取所有的过滤条件属性和数据
     *
     * @return k v
     */
    private Map<String, Object> getQueryFilters(ReportQueryParam reportQueryParam) {
        //过滤条件集合
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();
        //过滤数据集合
        Map<String, Object> params = new HashMap<>();
        for (FilterItemInfo filterItem : filterItems) {
            String propName = filterItem.getPropName();
            if (YEM.isEmpty(filterItem.getValue())) {
                continue;
            }
            switch (propName) {
                //事故发生时间
                case "yem_accidenttime_s":
                case "yem_accidenttime_e":
                    // Integer-valued accident time items are skipped; any other value falls
                    // through into default and is stored.
                    if (filterItem.getValue() instanceof java.lang.Integer) {
                        continue;
                    }
                // Every other non-empty item is stored under its property name, including ones
                // processingFilter never uses.
                default:
                    params.put(propName, filterItem.getValue());
            }
        }
        return params;
    }

    /**
     * 动态查询返回结果
     * 普通查询
     *
     * @return DataSet
     */
    private static DataSet getQueryResult(QFilter[] filters) {
        //需要查询的字段
        List<String> queryFields = new ArrayList<>();
        // Each "field alias" pair renames the column to the name the report and the filter
        // expression use; for example yem_certificateno becomes no, which both the ordering and
        // the accident number clause rely on.
        queryFields.add("yem_licenseplate yem_licenseplate");
        queryFields.add("yem_driverincharge yem_drivername");
        queryFields.add("yem_accidentdate");
        queryFields.add("yem_accidentloc yem_accidentlocation");
        queryFields.add("yem_attribution yem_responsibility");
        queryFields.add("yem_remark yem_remarks");
        queryFields.add("yem_certificateno no");
        //查询条件
        QFilter filter = new QFilter("billstatus", "=", "C");
        //查询返回对象
        DataSet result = ORM.create().queryDataSet(algoKey, "yem_lg_accident",
                String.join(",", queryFields), new QFilter[]{filter});
        // Sorted ascending by the aliased certificate number.
        result = result.orderBy(new String[]{"no"}).select(RptUtil.getDataSetFiledAlias(result));
        return result;
    }

    /**
     * 构造动态过滤条件
     *
     * @param param 条件
     * @return 动态语句
     */
    @NotNull
    private static List<String> processingFilter(Map<String, Object> param) {
        List<String> sql = new ArrayList<>();
        //车牌号
        if (param.containsKey("yem_licenseplateq")) {
            sql.add("yem_licenseplate = yem_licenseplateq");
        }
        //事故时间
        if (param.containsKey("yem_accidenttime_s") && param.containsKey("yem_accidenttime_e")) {
            // The time range applies only when both ends are given; it includes the start and
            // excludes the end, and with one end alone no time clause is added.
            sql.add("yem_accidentdate >= yem_accidenttime_s  AND yem_accidentdate < yem_accidenttime_e");
        }
        //事故单号
        if (param.containsKey("yem_accidentno")) {
            sql.add("no = yem_accidentno");
        }
        return sql;
    }
}
