/*
 * Builds the fuel card balance report by left-joining every fuel card setting to its card usage
 * rows. Cards with no usage still get a row. Filter-panel values become a parameter map, and each
 * given criterion adds a clause to a filter run over the joined rows. A date criterion becomes a
 * one-day range from that day's midnight to the next midnight. Rows are sorted by card number,
 * descending.
 */
package yem.wm.lg.trade.fuelcardbalance.report;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

import yem.base.common.utils.DateUtil;
import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;

public class FuelcardbalanceReptListPlugin extends AbstractReportListDataPlugin {
    /**
     * Tags both ORM queries with this class name.
     */
    private static final String algoKey = FuelcardbalanceReptListPlugin.class.getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        final Map<String, Object> params = this.getQueryFilters(reportQueryParam);
        // Passing null loads usage rows unfiltered, so all filtering happens in memory below.
        DataSet result = getQueryResult(null);
        result = result.orderBy(new String[]{"yem_fuelcardno desc"}).select(RptUtil.getDataSetFiledAlias(result));

        // With no filled criteria the sorted set is returned as is.
        if(params.isEmpty())
            return result;

        // In each clause the left side is a report column and the right side is a key of params,
        // bound as a variable by filter.
        List<String> sql = new ArrayList<>();
        if(params.containsKey("yem_fuelcardnum"))
            sql.add("yem_fuelcardno = yem_fuelcardnum");
        if(params.containsKey("yem_primsecocar"))
            sql.add("yem_mainorsecondary = yem_primsecocar");
        if(params.containsKey("yem_fuelcardtype"))
            sql.add("yem_fueltype = yem_fuelcardtype");
        // Only the "e" key is checked because getQueryFilters always stores the "s" and "e" keys
        // together. A filter value of 15:30 on some day gives s as that day's midnight and e as
        // the next midnight, so any time on that day matches.
        if(params.containsKey("yem_applicationdatee"))
            sql.add("yem_applydate >= yem_applicationdates  AND yem_applydate < yem_applicationdatee");
        if(params.containsKey("yem_deadlinee"))
            sql.add("yem_deadlinedate >= yem_deadlines AND yem_deadlinedate < yem_deadlinee");

        // The clauses are joined with "and", so a row must satisfy every filled criterion.
        result = result.select(RptUtil.getDataSetFiledAlias(result))
                .filter(String.join(" and ", sql), params);
        return result;
    }

    /**
     * 处理查询过滤条件
     * @param reportQueryParam 查询过滤条件
     * @return Map
     */
    private Map<String, Object> getQueryFilters(ReportQueryParam reportQueryParam) {
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();
        Map<String, Object> params = new HashMap<>();
        for (FilterItemInfo filterItem : filterItems) {
            String propName = filterItem.getPropName();
            // Empty criteria are skipped, so params holds only filled values.
            if (YEM.isEmpty(filterItem.getValue()))
                continue;
            // The two date properties expand into "s" and "e" keys, and all others are compared
            // for equality under their own name.
            switch (propName) {
                case "yem_applicationdate":
                    params.put(propName + "s", dateToYMDDate((Date) filterItem.getValue()));
                    params.put(propName + "e", DateUtil.addDays(dateToYMDDate((Date) filterItem.getValue()), 1));
                    break;
                case "yem_deadline":
                    params.put(propName + "s", dateToYMDDate((Date) filterItem.getValue()));
                    params.put(propName + "e", DateUtil.addDays(dateToYMDDate((Date) filterItem.getValue()), 1));
                    break;
                default:
                    params.put(propName, filterItem.getValue());
                    break;
            }
        }
        return params;
    }

    /**
     * 获取记录集
     * @param filters 过滤条件
     * @return DataSet
     */
    private static DataSet getQueryResult(QFilter[] filters) {
        // Each entry is "source field alias", which renames the columns to the report's column
        // names.
        List<String> queryFields = new ArrayList<>();
        queryFields.add("billno yem_fuelcardno");
        queryFields.add("yem_oilcardtype yem_fueltype");
        queryFields.add("yem_lg_yksygl_yksylb.yem_vehiclenumber yem_licenseplateno");
        queryFields.add("yem_lg_yksygl_yksylb.yem_currency yem_currency");
        queryFields.add("yem_lg_yksygl_yksylb.yem_amount yem_consumptionamount");
        queryFields.add("yem_lg_yksygl_yksylb.yem_cardbalance yem_cardbalance");

        DataSet carduse = ORM.create().queryDataSet(algoKey,
                "yem_lg_carduse",
                String.join(",", queryFields),
                filters);

        queryFields.clear();
        queryFields.add("billno");
        queryFields.add("yem_mainorsecondary");
        queryFields.add("yem_remainingamt yem_currentbalance");
        queryFields.add("createtime yem_applydate");
        queryFields.add("yem_deadline yem_deadlinedate");
        // Card settings are loaded without a filter, so every card appears in the report.
        DataSet fuelcardset = ORM.create().queryDataSet(algoKey,
                "yem_lg_fuelcardset",
                String.join(",", queryFields),
                null);

        // On the left join, cards with no matching usage row get nulls in the usage columns.
        DataSet result = fuelcardset.copy()
                .leftJoin(carduse.copy())
                .on("billno", "yem_fuelcardno")
                .select(RptUtil.getDataSetFiledAlias(fuelcardset),
                        RptUtil.getDataSetFiledAlias(carduse))
                .finish();
        List<String> list = RptUtil.getDataSetAliasList(result.copy());
        // The usage yem_fuelcardno is null for cards without usage, so the setting billno is
        // output as yem_fuelcardno instead.
        list.remove("yem_fuelcardno");
        // The setting's billno takes the yem_fuelcardno alias in the same position, so the column
        // keeps its place in the list.
        list.set(list.indexOf("billno"), "billno as yem_fuelcardno");
        // The billno ordering here is replaced by the descending sort in query.
        result = result.orderBy(new String[]{"billno"})
                .select(String.join(",", list));

        return result;
    }

    /**
     * Truncates a date to midnight in the JVM default time zone. Null returns null.
     */
    public static Date dateToYMDDate(Date date) {
        if (date == null)
            return null;
        LocalDate localDate = date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        ZonedDateTime zonedDateTime = localDate.atStartOfDay(ZoneId.systemDefault());
        return Date.from(zonedDateTime.toInstant());
    }
}
