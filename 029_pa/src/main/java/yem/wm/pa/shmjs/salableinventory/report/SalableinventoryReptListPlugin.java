/*
 * Builds the dataset for a salable-inventory report that lists purchase rows whose quantity is not
 * yet used up by purchase-sales matches. query loads the type-A field library. getQueryResult then
 * walks the inventory scopes and merges the type-A and type-B bill configurations of each scope.
 * Each configuration's bill is queried through its own field mapping, its summed match quantities
 * are subtracted, and missing columns are padded with nulls so that all bills share one column
 * layout before the union. queryResultHandling then joins material shelf-life data to derive a
 * latest expiry date. The field-key set built in query is shared by every per-bill query, and
 * those queries add entries to it.
 */
package yem.wm.pa.shmjs.salableinventory.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;

import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;
import yem.wm.pa.shmjs.utils.MatchInventoryUtils;

public class SalableinventoryReptListPlugin extends AbstractReportListDataPlugin {
    /**
     * Query tag passed to every ORM dataset query in this class.
     */
    private static final String algoKey = SalableinventoryReptListPlugin.class.getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Exception {
        //查询所有表A字段库
        Map<String, DynamicObject> fieldMap = MatchInventoryUtils.queryMatchingFields("A");
        // With no field library there is no column layout to build, so the report yields no
        // dataset.
        if (fieldMap.isEmpty()) {
            return null;
        }

        //A类单据所有key
        Set<String> fieldSet = new HashSet<>(fieldMap.keySet());
        //过滤面板传过来的字段
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();

        //主数据
        DataSet queryResult = getQueryResult(filterItems, fieldMap, fieldSet);
        //主数据处理
        return queryResultHandling(queryResult);
    }

    /**
     * @param queryResult 主数据
     * @return DataSet
     */

    private DataSet queryResultHandling(DataSet queryResult) {
        // Reads each material's id and shelf life and left-joins them onto the main rows by
        // yem_materiel. Rows without a matching material keep a null shelf life.
        List<String> queryFields = new ArrayList<>();
        //物料id
        queryFields.add("id materialId");
        //物料保质期
        queryFields.add("yem_expirationdate uav6_expirationdate");
        //物料过滤
        QFilter filter = new QFilter("status", "=", "C")
                .and(new QFilter("enable", "=", "1"))
                .and(new QFilter("yem_expirationdate", "!=", 0));
        //物料查询
        DataSet materialDataSet = ORM.create()
                .queryDataSet(algoKey, "bd_material", String.join(", ", queryFields), null);
        //联查
        DataSet handlResult = queryResult.leftJoin(materialDataSet)
                .on("yem_materiel", "materialId")
                .select(RptUtil.getDataSetFiledAlias(queryResult),
                        RptUtil.getDataSetFiledAlias(materialDataSet)
                ).finish();

        //获取别名
        List<String> fieldList = RptUtil.getDataSetAliasList(handlResult.copy());
        // The join key is dropped so only the main columns plus uav6_expirationdate remain. For
        // example, a stock-in date plus 30 shelf-life days gives a uav6_latestexpirationdate 30
        // days later, and uav6_nowdate carries the current time.
        fieldList.remove("materialId");
        //最晚到期日期 = 入库日期 + 保质期天数
        fieldList.add("DATEADD(Day, uav6_expirationdate, uav6_warehousdate) as uav6_latestexpirationdate");
        //当前时间
        fieldList.add("Now() as uav6_nowdate");

        handlResult = handlResult.select(String.join(", ", fieldList));
        return handlResult;

    }


    /**
     * 查询主数据集
     *
     * @param filterItems 前台传过来的筛选条件
     * @param fieldMap    字段库
     * @param fieldSet    需要查询的字段
     * @return DataSet
     */
    private static DataSet getQueryResult(List<FilterItemInfo> filterItems, Map<String, DynamicObject> fieldMap, Set<String> fieldSet) {
        // Stays null until the first bill is queried, so an empty scope map makes the whole result
        // null.
        DataSet result = null;
        //单据类型 A、B 的库存范围
        Map<String, List<DynamicObject>> inventoryScopeA = MatchInventoryUtils.queryInventoryScope("A");
        Map<String, List<DynamicObject>> inventoryScopeB = MatchInventoryUtils.queryInventoryScope("B");

        //按范围遍历
        Set<String> scopes = inventoryScopeA.keySet();
        // Scopes come only from the type-A map, so type-B configurations are used only for scopes
        // that also exist there. Both lists for a scope are merged into one set.
        for (String scope : scopes) {
            List<DynamicObject> purchaseConfigsA = inventoryScopeA.get(scope);
            List<DynamicObject> purchaseConfigsB = inventoryScopeB.get(scope);
            Set<DynamicObject> purchaseConfigs = new HashSet<>();
            purchaseConfigs.addAll(purchaseConfigsA);
            purchaseConfigs.addAll(purchaseConfigsB);

            for (DynamicObject purchaseConfig : purchaseConfigs) {
                String purchaseLogo = purchaseConfig.getString("number");

                //单据名称
                String purchaseName = purchaseConfig.getString("name");
                //配置字段  key: 字段库 value:实体字段ID
                Map<String, String> fieldMapping = handleFieldMapping(purchaseConfig);
                // A configuration without matching-dimension rows has no mapping and contributes
                // no data.
                if (fieldMapping == null) {
                    continue;
                }
                Set<String> oldFieldSet = fieldMapping.keySet();

                //表所有数据
                DataSet purchaseData = getEntityQueryResult(scope, filterItems, fieldMap, fieldSet, purchaseConfig, oldFieldSet, fieldMapping, purchaseLogo);

                //新增单据名称字段
                if (purchaseData.copy().hasNext()) {
                    // Each row is stamped with the configuration's name as a literal column. The
                    // check probes a copy so purchaseData itself is left unread, and an empty set
                    // gets a null column instead so the union still lines up.
                    purchaseData = purchaseData.addField(String.format("'%s'", purchaseName), "uav6_procurebill");
                } else {
                    purchaseData = purchaseData.addNullField("uav6_procurebill");
                }

                // The first bill's dataset starts the result, and each later one is appended by
                // union.
                result = Objects.isNull(result) ?
                        purchaseData : result.union(purchaseData);
            }
        }
        return result;
    }

    private static DataSet getEntityQueryResult(String scope, List<FilterItemInfo> filterItems, Map<String, DynamicObject> fieldMap, Set<String> fieldSet, DynamicObject purchaseConfig, Set<String> oldFieldSet, Map<String, String> fieldMapping, String purchaseLogo) {
        //单据数据过滤
        QFilter[] filterArray = buildFilterConditions(filterItems, oldFieldSet, fieldMapping, fieldMap);
        //数据查询字段
        String fields = buildQueryFields(purchaseConfig, fieldMapping);
        //主业务单据编号
        if ("1".equals(scope)) {
            // In scope "1" the main bill number is the bill's own billno. Other scopes read the
            // field path configured in yem_mainbillnonum.
            fields += ", billno uav6_mainbillno";
        } else {
            String mainbillnonum = purchaseConfig.getString("yem_mainbillnonum");
            fields += ", " + mainbillnonum + " uav6_mainbillno";
        }
        //查询表数据
        DataSet purchaseData = ORM.create().queryDataSet(algoKey, purchaseLogo, fields, filterArray);
        // The rows are materialised from a copy, so their ids and entry ids can drive the
        // match-relation query while purchaseData stays available for the join.
        DynamicObjectCollection purchaseDataCollection = ORM.create().toPlainDynamicObjectCollection(purchaseData.copy());

        //数据集 id
        List<Long> idList = purchaseDataCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        //数据集 billentryid
        List<Long> entryIdList = purchaseDataCollection.stream().map(x -> x.getLong("yem_billentryid")).collect(Collectors.toList());

        //查询采销匹配关系
        QFilter filter = new QFilter("yem_procurebill.number", "=", purchaseLogo)
                .and(new QFilter("yem_procurebillid", "in", idList))
                .and(new QFilter("yem_procurebillrowid", "in", entryIdList))
                .and(new QFilter("yem_iscomputing", "=", false))
                .and(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));
        // Relations still being computed or with a negative quantity are excluded, and the rest
        // are summed per bill and row. For example, relations of 3 and 4 on one row give
        // yem_matchqty 7, and rows with no relation get 0 after the join.
        DataSet matchRelationData = ORM.create().queryDataSet(algoKey, "yem_pa_matchrelation", "yem_procurebillid,yem_procurebillrowid,yem_newmatchqty yem_matchqty", filter.toArray());
        matchRelationData = matchRelationData.groupBy(new String[]{"yem_procurebillid", "yem_procurebillrowid"}).sum("yem_matchqty").finish();


        //表数据和采销匹配关系数据联查
        purchaseData = purchaseData.leftJoin(matchRelationData)
                .on("id", "yem_procurebillid")
                .on("yem_billentryid", "yem_procurebillrowid")
                .select(RptUtil.getDataSetFiledAlias(purchaseData),
                        new String[]{"case when yem_matchqty is null then 0 else yem_matchqty end as yem_matchqty"})
                .finish();

        //其他字段补位 总集合字段 - 表字段
        Set<String> newFieldSet = new HashSet<>(fieldSet);
        // Library columns that this bill does not map are added as nulls, so every bill's dataset
        // has the same columns for the union in getQueryResult.
        newFieldSet.removeAll(oldFieldSet);
        // yem_matchqty already comes from the join and uav6_mainbillno from the query, so neither
        // may be added again as a null column.
        newFieldSet.remove("yem_matchqty");
        newFieldSet.remove("uav6_mainbillno");
        //补null
        purchaseData = purchaseData.addNullField(newFieldSet.toArray(new String[0]));

        //字段补充
        fieldSet.add("yem_qty - case when yem_matchqty is null then 0 else yem_matchqty end yem_qty");
        //新增字段uav6_mainbillno 主单据编号
        fieldSet.add("uav6_mainbillno");
        //只保留剩余数量大于0的数据
        purchaseData = purchaseData.select(fieldSet.toArray(new String[0])).where("yem_qty > 0");
        // The returned yem_qty is the quantity minus the matched quantity. A row with 10 purchased
        // and 4 matched leaves 6 and is kept, while 10 purchased and 10 matched leaves 0 and is
        // filtered out.
        return purchaseData;
    }


    /**
     * 查询字段库信息
     *
     * @return Map<String, DynamicObject>
     */
    private static Map<String, DynamicObject> getFieldLibraryField() {
        Map<String, DynamicObject> fieldMap = new HashMap<>();
        //字段库查询过滤
        QFilter filter = new QFilter("enable", "=", "1");
        filter = filter.and(new QFilter("status", "=", "C"));
        filter = filter.and(new QFilter("yem_fieldtype", "in", new String[]{"A", "C"}));

        DynamicObject[] load = BusinessDataServiceHelper.load(
                "yem_pa_matchingfields",
                "number, yem_datatype, yem_basics",
                new QFilter[]{filter});
        if (load.length == 0) {
            return null;
        }

        for (DynamicObject entity : load) {
            fieldMap.put(entity.getString("number"), entity);
        }

        fieldMap.put("yem_qty", null);
        fieldMap.put("yem_matchqty", null);
        return fieldMap;
    }

    /**
     * 配置字段 和 字段库  Map key: 字段库 value:实体字段ID
     *
     * @param purchaseConfig 配置信息
     * @return Map<String, String>
     */
    private static Map<String, String> handleFieldMapping(DynamicObject purchaseConfig) {
        //字段库 和 实体字段ID
        DynamicObjectCollection ppwdEntry = purchaseConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");
        // Returning null makes getQueryResult skip the configuration entirely.
        if (ppwdEntry.isEmpty()) {
            return null;
        }
        Map<String, String> fieldMapping = new HashMap<>();
        for (DynamicObject ppwdRow : ppwdEntry) {
            String entityfieldid = ppwdRow.getString("yem_entityfieldid");
            // Rows missing either the entity field or the library entry are skipped rather than
            // mapped to a blank column.
            if (entityfieldid == null || entityfieldid.isEmpty()) {
                continue;
            }
            DynamicObject matchfieldlib = ppwdRow.getDynamicObject("yem_matchfieldlib");
            if (YEM.isEmpty(matchfieldlib)) {
                continue;
            }

            String fieldId = matchfieldlib.getString("number");
            fieldMapping.put(fieldId, entityfieldid);
        }
        //采购数量
        fieldMapping.put("yem_qty", purchaseConfig.getString("yem_qtyfiledkeys"));
        // yem_qty and id are always added, so a configuration whose rows were all skipped still
        // queries quantity and id.
        fieldMapping.put("id", "id");
        return fieldMapping;
    }

    /**
     * 数据配置 查询字段查询
     *
     * @param purchaseConfig 配置信息
     * @param fieldMapping   字段库和实体字段关系
     * @return 查询字段
     */
    @NotNull
    private static String buildQueryFields(DynamicObject purchaseConfig, Map<String, String> fieldMapping) {
        List<String> queryFields = new ArrayList<>();
        //构建查询字段
        fieldMapping.forEach((key, value) -> {
            // The quantity column is the configured quantity field minus each non-empty deduction
            // field, with null read as 0. For example, qty with deductions a and b becomes "qty -
            // case when a is null then 0 else a end - case when b is null then 0 else b end
            // yem_qty".
            if ("yem_qty".equals(key)) {
                //查询字段中的采购数量字段
                String yemQtyfiledkeys = purchaseConfig.getString("yem_qtyfiledkeys");
                StringBuilder qtyfiledkey = new StringBuilder(yemQtyfiledkeys);
                DynamicObjectCollection cxsjy = purchaseConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_cxsjy");
                for (DynamicObject entry : cxsjy) {
                    String yemQentityfieldid = entry.getString("yem_qentityfieldid");
                    if (YEM.isEmpty(yemQentityfieldid)) {
                        continue;
                    }
                    yemQentityfieldid = "case when " + yemQentityfieldid + " is null then 0 else " + yemQentityfieldid + " end";
                    qtyfiledkey.append(" - ").append(yemQentityfieldid);
                }
                value = qtyfiledkey.toString();
            }
            // Each entry becomes "entityField libraryKey", renaming bill fields to the shared
            // library keys. id maps to itself.
            queryFields.add(value + " " + key);
        });
        return String.join(",", queryFields);
    }

    /**
     * 构建过滤条件
     *
     * @param filterItems  前台传过来的筛选条件
     * @param oldFieldSet  表字段key
     * @param fieldMapping 配置关系
     * @return QFilter[]
     */
    private static QFilter[] buildFilterConditions(List<FilterItemInfo> filterItems, Set<String> oldFieldSet, Map<String, String> fieldMapping, Map<String, DynamicObject> fieldMap) {
        List<QFilter> customFilter = new ArrayList<>();
        //构建过滤条件  自定义过滤字段
        for (FilterItemInfo filterItem : filterItems) {

            String propName = filterItem.getPropName();
            // The panel property name has one trailing character beyond the library key, and it is
            // cut off before matching.
            propName = propName.substring(0, propName.length() - 1);
            // Only keys mapped by this bill can be filtered, and empty panel values impose no
            // condition.
            if (!oldFieldSet.contains(propName)) {
                continue;
            }
            Object value = filterItem.getValue();
            if (value == null || value.toString().isEmpty()) {
                continue;
            }
            String oldName = fieldMapping.get(propName);
            DynamicObject entity = fieldMap.get(propName);
            String datatype = entity.getString("yem_datatype");
            // Types A and C filter by equality. Type B holds a collection of base-data objects and
            // filters on their ids. Any other data type adds no condition.
            switch (datatype) {
                case "A":
                case "C":
                    QFilter filter = new QFilter(oldName, "=", value);
                    customFilter.add(filter);
                    break;

                case "B":
                    DynamicObjectCollection basicsCollection = (DynamicObjectCollection) value;
                    List<Object> list = new ArrayList<>();
                    for (DynamicObject basics : basicsCollection) {
                        list.add(basics.getLong("id"));
                    }
                    QFilter basicsFilter = new QFilter(oldName, "in", list);
                    customFilter.add(basicsFilter);
                    break;
            }

        }
        //单据状态为已审核
        customFilter.add(new QFilter("billstatus", "=", "C"));
        // Audited status C is always appended, so even without panel filters only audited bills
        // are read.
        return customFilter.toArray(new QFilter[0]);
    }
}
