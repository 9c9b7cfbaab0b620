/*
 * Builds the data set for a salable-inventory report by reading stock rows from each configured
 * source entity, subtracting quantities already matched, and stacking the results. query loads the
 * report's field library, then getQueryResult walks every inventory scope and configuration. Per
 * configuration, handleFieldMapping maps report fields to entity fields, buildFilterConditions and
 * buildQueryFields turn the user's filters and the quantity formula into an ORM query, and
 * getEntityQueryResult joins that query with summed match-relation quantities. Each
 * per-configuration data set is padded to the shared column set and unioned into one result.
 */
package yem.wm.pa.trade.bill.salableinventory.report;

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
import yem.wm.pa.common.utils.MatchInventoryUtils;

/**
 * @Description: 可消耗库存报表取数插件
 */
public class SalableinventoryReptListPlugin extends AbstractReportListDataPlugin {
    //配置键
    private static final String algoKey = SalableinventoryReptListPlugin.class.getName();

    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Exception {
        // 获取字段库查询字段
        Map<String, DynamicObject> fieldMap = MatchInventoryUtils.queryMatchingFields("A");
        // An empty field library means the report has no columns to build, so no query is issued
        // and null is returned.
        if (fieldMap.isEmpty()) {
            return null;
        }
        // 当前报表存在字段集合
        Set<String> fieldSet = new HashSet<>(fieldMap.keySet());


        // 获取前端查询项条件
        List<FilterItemInfo> filterItems = reportQueryParam.getFilter().getFilterItems();

        // 执行sql结果
        return getQueryResult(filterItems, fieldMap, fieldSet);
    }

    /**
     * Runs one query per configuration entry in every scope and unions the results in iteration
     * order. If no configuration produces a mapping, the method returns null.
     */
    private static DataSet getQueryResult(List<FilterItemInfo> filterItems, Map<String, DynamicObject> fieldMap, Set<String> fieldSet) {
        DataSet result = null;

        //库存统计配置
        Map<String, List<DynamicObject>> inventoryScope = MatchInventoryUtils.queryInventoryScope();
        Set<String> scopes = inventoryScope.keySet();
        for (String scope : scopes) {
            // 统计配置
            List<DynamicObject> purchaseConfigs = inventoryScope.get(scope);
            // Each configuration's number names the source entity that is queried.
            for (DynamicObject purchaseConfig : purchaseConfigs) {
                // 实体名称
                String purchaseLogo = purchaseConfig.getString("number");
                // 获取字段匹配集合
                Map<String, String> FieldMapping = handleFieldMapping(purchaseConfig);
                // 字段匹配为空,跳过
                if (FieldMapping == null) {
                    // A configuration with no match dimension rows has no mapping and contributes
                    // nothing to the report.
                    continue;
                }
                // The mapping keys are the report-side field names this entity can supply. They
                // decide which user filters apply and which columns need null padding.
                Set<String> oldFieldSet = FieldMapping.keySet();

                // 执行结果
                DataSet purchaseData = getEntityQueryResult(filterItems, fieldMap, fieldSet, purchaseConfig, oldFieldSet, FieldMapping, purchaseLogo);
                // The first data set seeds the result and later ones are unioned onto it. This
                // relies on every per-configuration set having the same columns, as arranged in
                // getEntityQueryResult.
                result = Objects.isNull(result) ? purchaseData : result.union(purchaseData);
            }
        }

        return result;
    }

    /**
     * Returns source rows whose remaining quantity stays positive after subtracting match-relation
     * quantities recorded for the same order id and row id. Only match bills for this entity
     * number that are not computing and have a non-negative new match quantity are counted.
     */
    private static DataSet getEntityQueryResult(List<FilterItemInfo> filterItems, Map<String, DynamicObject> fieldMap, Set<String> fieldSet, DynamicObject purchaseConfig, Set<String> oldFieldSet, Map<String, String> FieldMapping, String purchaseLogo) {
        // 获取自定义过滤条件
        QFilter[] filterArray = buildFilterConditions(filterItems, oldFieldSet, FieldMapping, fieldMap);

        // 构造查询字段
        String fields = buildQueryFields(purchaseConfig, FieldMapping);

        // 执行sql语句
        DataSet purchaseData = ORM.create().queryDataSet(algoKey, purchaseLogo, fields, filterArray);

        // 获取查询出数据,根据id去冲销单表取出以对应的数量
        DynamicObjectCollection purchaseDataCollection = ORM.create().toPlainDynamicObjectCollection(purchaseData.copy());

        // 采购订单id
        List<Long> idList = purchaseDataCollection.stream().map(x -> x.getLong("id")).collect(Collectors.toList());

        // 采购订单单据体rowid
        List<Long> entryIdList = purchaseDataCollection.stream().map(x -> x.getLong("yem_billentryid")).collect(Collectors.toList());


        // 根据id对冲销单表统计求和
        QFilter filter = new QFilter("yem_procurebill.number", "=", purchaseLogo)
                .and(new QFilter("yem_procurebillid", "in", idList))
                .and(new QFilter("yem_procurebillrowid", "in", entryIdList))
                .and(new QFilter("yem_iscomputing", "=", false))
                .and(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));

        // 查询采购订单分组求和等于冲销单数量
        DataSet matchRelationData = ORM.create().queryDataSet(algoKey, "yem_pa_matchrelation", "yem_procurebillid,yem_procurebillrowid,yem_newmatchqty yem_matchqty", filter.toArray());
        // Sums match quantities per order id and row id, so several match bills against one order
        // row collapse into one total. For example, rows of 3 and 2 for the same order row give a
        // yem_matchqty of 5.
        matchRelationData = matchRelationData.groupBy(new String[]{"yem_procurebillid", "yem_procurebillrowid"}).sum("yem_matchqty").finish();

        // 关联冲销单汇总数量
        purchaseData = purchaseData.leftJoin(matchRelationData).on("id", "yem_procurebillid").on("yem_billentryid", "yem_procurebillrowid")
                .select(RptUtil.getDataSetFiledAlias(purchaseData), new String[]{"case when yem_matchqty is null then 0 else yem_matchqty end as yem_matchqty"})
                .finish();

        // 新增字段
        Set<String> newFieldSet = new HashSet<>(fieldSet);
        // Columns the report expects but this entity does not map are found by removing the mapped
        // names from the shared field set. yem_matchqty is also removed, because the join already
        // supplies it.
        newFieldSet.removeAll(oldFieldSet);
        newFieldSet.remove("yem_matchqty");
        // The missing columns are added as nulls, so every configuration's data set has the
        // report's full column list before the union.
        purchaseData = purchaseData.addNullField(newFieldSet.toArray(new String[0]));

        // 数量扣减已匹配数量
        fieldSet.add("yem_qty - case when yem_matchqty is null then 0 else yem_matchqty end yem_qty");
        // Replaces yem_qty with the remaining quantity and keeps only rows that still have some
        // left. An order row of 10 with matches totalling 4 gives 6 and stays, while matches
        // totalling 10 give 0 and the row is dropped. The expression is added to the caller's set,
        // so later configurations reuse it, and as a set it holds only one copy.
        purchaseData = purchaseData.select(fieldSet.toArray(new String[0])).where("yem_qty > 0");
        return purchaseData;
    }

    /**
     * 获取字段库查询字段
     *
     * @return 字段集合
     */
    private static Map<String, DynamicObject> getFieldLibraryField() {
        Map<String, DynamicObject> fieldMap = new HashMap<>();
        QFilter filter = new QFilter("enable", "=", "1");
        filter = filter.and(new QFilter("status", "=", "C"));
        filter = filter.and(new QFilter("yem_fieldtype", "in", new String[]{"A", "C"}));
        DynamicObject[] load = BusinessDataServiceHelper.load("yem_pa_matchingfields", "number, yem_datatype, yem_basics", new QFilter[]{filter});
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
     * 处理字段匹配
     *
     * @param purchaseConfig 采购配置
     * @return 处理好的匹配结果
     */
    private static Map<String, String> handleFieldMapping(DynamicObject purchaseConfig) {
        // 处理字段匹配
        DynamicObjectCollection ppwdEntry = purchaseConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");
        // Without match dimension rows there is nothing to map, and the caller skips this
        // configuration.
        if (ppwdEntry.isEmpty()) {
            return null;
        }

        // Keys are field-library numbers, which are the report columns, and values are field paths
        // on the source entity. Rows lacking either side are ignored, and a repeated library
        // number keeps the last row's entity field.
        Map<String, String> FieldMapping = new HashMap<>();
        for (DynamicObject ppwdRow : ppwdEntry) {
            String entityfieldid = ppwdRow.getString("yem_entityfieldid");
            if (entityfieldid == null || entityfieldid.isEmpty()) {
                continue;
            }
            DynamicObject matchfieldlib = ppwdRow.getDynamicObject("yem_matchfieldlib");
            if (YEM.isEmpty(matchfieldlib)) {
                continue;
            }
            String fieldId = matchfieldlib.getString("number");
            FieldMapping.put(fieldId, entityfieldid);
        }
        // yem_qty and id are always added, so each query selects the quantity basis and the order
        // id used for joining. The raw quantity key stored here is replaced by the full deduction
        // expression in buildQueryFields.
        FieldMapping.put("yem_qty", purchaseConfig.getString("yem_qtyfiledkeys"));
        FieldMapping.put("id", "id");
        return FieldMapping;
    }


    /**
     * 构建查询字段
     *
     * @param FieldMapping   字段匹配集合
     * @param purchaseConfig 库存配置
     * @return 构建好的查询字段
     */
    @NotNull
    private static String buildQueryFields(DynamicObject purchaseConfig, Map<String, String> FieldMapping) {
        // Each mapping entry becomes "entityField reportField", so the query returns columns under
        // report names. The entries are joined with commas in HashMap iteration order.
        final List<String> queryFields = new ArrayList<>();

        FieldMapping.forEach((key, value) -> {
            // For yem_qty, the configured quantity key is extended by subtracting each deduction
            // field, with null deductions treated as 0. For a quantity key q and deduction fields
            // d1 and d2, the column becomes "q - case when d1 is null then 0 else d1 end - case
            // when d2 is null then 0 else d2 end yem_qty".
            if ("yem_qty".equals(key)) {
                // 获取统计表达式
                String yemQtyfiledkeys = purchaseConfig.getString("yem_qtyfiledkeys");
                StringBuilder qtyfiledkey = new StringBuilder(yemQtyfiledkeys);
                // 减去扣减数量字段
                DynamicObjectCollection cxsjy = purchaseConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_cxsjy");
                for (DynamicObject entry : cxsjy) {
                    String yemQentityfieldid = entry.getString("yem_qentityfieldid");
                    // Deduction rows without a field path are skipped, so no empty term enters the
                    // expression.
                    if (YEM.isEmpty(yemQentityfieldid)) {
                        continue;
                    }
                    yemQentityfieldid = "case when " + yemQentityfieldid + " is null then 0 else " + yemQentityfieldid + " end";
                    qtyfiledkey.append(" - ").append(yemQentityfieldid);
                }
                // Reassigning the lambda parameter only changes the value used on the next line;
                // the mapping itself keeps the raw key.
                value = qtyfiledkey.toString();
            }
            queryFields.add(value + " " + key);
        });

        return String.join(",", queryFields);
    }
    /**
     * 构造查询条件
     *
     * @param filterItems    过滤条件
     * @param oldFieldSet    过滤的旧字段集合
     * @param FieldMapping   字段匹配集合
     * @param fieldMap       字段库集合
     * @return 构造好的查询条件
     */
    private static QFilter[] buildFilterConditions(List<FilterItemInfo> filterItems, Set<String> oldFieldSet, Map<String, String> FieldMapping, Map<String, DynamicObject> fieldMap) {
        // Translates report filter items into ORM filters on the source entity's own field paths.
        // Items for fields this entity does not map, or with empty values, are skipped.
        List<QFilter> customFilter = new ArrayList<>();
        for (FilterItemInfo filterItem : filterItems) {
            String propName = filterItem.getPropName();
            // The last character of the filter property name is dropped so the rest can be matched
            // against the mapping keys; a name "abcX" is looked up as "abc".
            propName = propName.substring(0, propName.length() - 1);
            if (!oldFieldSet.contains(propName)) {
                continue;
            }
            Object value = filterItem.getValue();
            // A null or empty value means the user set no condition for that field.
            if (value == null || value.toString().isEmpty()) {
                continue;
            }

            String oldName = FieldMapping.get(propName);
            // 获取字段信息
            DynamicObject entity = fieldMap.get(propName);
            String datatype = entity.getString("yem_datatype");
            // Text types A and C become equality filters. Type B is base data, whose selected
            // objects are reduced to their ids for an "in" filter. Any other data type adds no
            // condition.
            switch (datatype) {
                case "A":
                case "C":
                    // 单行文本/多行文本
                    QFilter filter = new QFilter(oldName, "=", value);
                    customFilter.add(filter);
                    break;
                case "B":
                    // 基础资料
                    DynamicObjectCollection basicsCollection = (DynamicObjectCollection) value;
                    List<Object> list = new ArrayList<>();
                    for (DynamicObject basics : basicsCollection) {
                        list.add(basics.getLong("id"));
                    }
                    QFilter basicsFilter = new QFilter(oldName, "in", list);
                    customFilter.add(basicsFilter);
                    break;
                default:
                    break;
            }
        }
        // With no applicable filters, null is returned instead of an empty array and is passed on
        // unchanged as the query's filter argument.
        return customFilter.isEmpty() ? null : customFilter.toArray(new QFilter[0]);
    }
}
