/*
 * Builds the customer and supplier credit usage report as a DataSet. query loads trader rows from
 * credit applications in status C whose validity window contains the current time. It attaches
 * trader names from customers and suppliers in status C, adds a remaining-amount column, and
 * totals limit, used and remaining amounts per trader kind, trader name and currency. The selected
 * columns come from the static list fieldKeys_creditapplyfor, which initAllFields clears and
 * refills through addcreFields and addFields at the start of every query call.
 */
package yem.wm.cr.trade.common.bill.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

/**
 * Description:客商额度使用情况报表
 */
public class CusbuscreditinfoRptQuery extends AbstractReportListDataPlugin implements Plugin {

    private static final String algoKey = CusbuscreditinfoRptQuery.class.getName();
    /**
     * Shared by all calls, this list holds select expressions of the form "source alias".
     */
    private static final List<String> fieldKeys_creditapplyfor = new ArrayList<>();


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) {

        //客商授信字段
        initAllFields();

        // Both bounds are strict, so an application whose start or end equals the current instant
        // is left out.
        Date date = new Date();
        QFilter qFilter = new QFilter("billstatus", "=","C");
        qFilter = qFilter.and("yem_termofvalidity_s", "<", date);
        qFilter = qFilter.and("yem_termofvalidity_e", ">", date);
        DataSet yem_cr_creditapplyfor = ORM.create().queryDataSet(algoKey, "yem_cr_creditapplyfor", String.join(",", fieldKeys_creditapplyfor), new QFilter[]{qFilter});

        // Customers and suppliers are aliased to the same two columns so union can stack them into
        // one id-to-name lookup.
        DataSet bd_customer = ORM.create().queryDataSet(algoKey, "bd_customer", "id csid,name yem_cusbusname", new QFilter[]{new QFilter("status", "=", "C")});
        DataSet bd_supplier = ORM.create().queryDataSet(algoKey, "bd_supplier", "id csid,name yem_cusbusname", new QFilter[]{new QFilter("status", "=", "C")});
        DataSet yem_cusbusname = bd_customer.union(bd_supplier);

        // The left join keeps application rows whose trader id matches no customer or supplier in
        // the lookup, with a null name.
        yem_cr_creditapplyfor = yem_cr_creditapplyfor.leftJoin(yem_cusbusname)
                .on("yem_cusbusid", "csid")
                .select(new String[]{"id", "yem_cusbustype", "yem_cusbusname", "yem_limitcurrency", "yem_sumusagelimits", "yem_individuallimit"})
                .finish();

        // With isLeft true, joinKey is not used and every alias of the joined set is returned. One
        // computed column is then appended: an individual limit of 500 and used 200 give
        // yem_remainamount 300.
        List<String> order_aliasList = getDataSetAliasList(yem_cr_creditapplyfor, true, null);
        order_aliasList.add("yem_individuallimit - yem_sumusagelimits  yem_remainamount");

        DataSet dataSet = yem_cr_creditapplyfor.select(order_aliasList.toArray(new String[0]));
        // Rows that share trader kind, name and currency collapse into one row, and id is dropped
        // from the output. The three amounts are summed, so remaining amounts of 300 and 100 give
        // 400.
        dataSet = dataSet.groupBy(new String[]{"yem_cusbustype","yem_cusbusname","yem_limitcurrency"})
                .sum("yem_individuallimit")
                .sum("yem_sumusagelimits")
                .sum("yem_remainamount").finish();

        return dataSet;
    }
    //客商授信字段
    private static void initAllFields() {
        // Clearing first stops repeated queries from appending the same six expressions again.
        fieldKeys_creditapplyfor.clear();
        addcreFields("id", "id");
        addcreFields("yem_cusbustype", "yem_cr_caf_traderinfor.yem_cusorsupn_n");
        addcreFields("yem_cusbusid", "yem_cr_caf_traderinfor.yem_tradername_n.id");
        addcreFields("yem_limitcurrency", "yem_limitcurrency");
        addcreFields("yem_sumusagelimits", "yem_cr_caf_traderinfor.yem_quotaused");
        addcreFields("yem_individuallimit", "yem_cr_caf_traderinfor.yem_individuallimit");
    }

    private static void addcreFields(String fieldKey, String... fieldKeys) {
        addFields(fieldKeys_creditapplyfor, null, fieldKey, fieldKeys);
    }

    /**
     * Builds "source alias" strings. No source gives the bare alias, one source serves both lists,
     * and two sources give list one the first and list two the second. Three or more sources add
     * nothing. For example, ("yem_limitcurrency", "yem_limitcurrency") yields "yem_limitcurrency
     * yem_limitcurrency" in fieldKeys_creditapplyfor only, since list two is null.
     */
    private static void addFields(List<String> fieldList1, List<String> fieldList2, String fieldKey, String... fieldKeys) {
        String fieldKey1;
        String fieldKey2;
        switch (fieldKeys.length) {
            case 0:
                fieldKey1 = fieldKey;
                fieldKey2 = fieldKey;
                break;
            case 1:
                fieldKey1 = fieldKeys[0] + " " + fieldKey;
                fieldKey2 = fieldKeys[0] + " " + fieldKey;
                break;
            case 2:
                fieldKey1 = fieldKeys[0] + " " + fieldKey;
                fieldKey2 = fieldKeys[1] + " " + fieldKey;
                break;
            default:
                return;
        }
        if (fieldList1 != null) {
            fieldList1.add(fieldKey1);
        }
        if (fieldList2 != null) {
            fieldList2.add(fieldKey2);
        }
    }



    /**
     * Collects column aliases in row-meta order. When isLeft is false, the alias equal to joinKey
     * is dropped; a null joinKey drops nothing because equals(null) is false.
     */
    private static List<String> getDataSetAliasList(DataSet dataSet, boolean isLeft, String joinKey) {
        Stream<String> flatMap = Stream.of(dataSet.getRowMeta().getFields()).flatMap((v) -> {
            return Stream.of(new String[]{v.getAlias()});
        });
        return (isLeft ? flatMap : flatMap.filter((v) -> {
            return !v.equals(joinKey);
        })).collect(Collectors.toList());
    }
}
