/*
 * Reads inventory-matching configuration (bill configs, matching fields, business nodes) and
 * builds, reverses or deletes match-relation records that link a procurement-side bill row to a
 * sale-side bill row. A row's available inventory is a configured quantity expression minus
 * configured deduction fields, minus the summed yem_newmatchqty of non-computing relations already
 * recorded against that row. queryUsableInventory drives this per node grade: queryInventoryScope
 * groups bill configs by grade through queryBusinessNode, and queryInventoryBillData turns each
 * config plus caller dimension values into rows with positive remaining quantity. createNodeInfo
 * extracts one side's reference values from a bill entity for one entry row, using the same keys
 * createMatchRelation reads from its data map. The class keeps no mutable state and each method
 * queries the data layer directly.
 */
package yem.wm.pa.common.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

import org.apache.commons.lang3.StringUtils;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.RptUtil;
import yem.base.common.utils.YEM;

public class MatchInventoryUtils {

    /**
     * Algorithm key passed to ORM.queryDataSet in isAvailableInventory and queryBusinessNode;
     * aigoKey holds the same class name and is passed in queryInventoryBillData.
     */
    private static final String algoKey = MatchInventoryUtils.class.getName();
    /**
     * Entity keys: matching-field library, match-relation records, and inventory bill configs.
     */
    private static final String fieldsEntityKey = "yem_pa_matchingfields";
    private static final String matchRelation = "yem_pa_matchrelation";
    private static final String matchBillConfig = "yem_pa_inventorybills";
    private static final String aigoKey = MatchInventoryUtils.class.getName();
    public static final String KEY_APP_NAME = "wm-pa";

    /**
     * 获取指定库存单据的匹配配置
     *
     * @param billKey 单据标识
     * @return 库存单据数据
     */
    public static DynamicObject getMatchBillConfig(String billKey) {
        // A config counts only when it is enabled ("1"), has status "C" and its number equals the
        // bill's entity key, so configs are looked up by the business bill's entity number.
        QFilter qfilter = new QFilter("enable", "=", "1");
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("number", "=", billKey));
        // Only ids are loaded here, and the first hit is then reloaded in full so its entry
        // collections are available; no hit returns null, and with several hits only the first is
        // used.
        DynamicObject[] load = BusinessDataServiceHelper.load(matchBillConfig, "id", new QFilter[]{qfilter});
        if (load.length <= 0) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(load[0].getLong("id"), matchBillConfig);
    }

    /**
     * 查询匹配字段
     *
     * @param fieldtype 字段类型 A、B 时同时包含 C 类型，其他只查 C 类型
     * @return 匹配字段
     */
    public static Map<String, DynamicObject> queryMatchingFields(String fieldtype) {
        Map<String, DynamicObject> result = new HashMap<>();
        QFilter filter = new QFilter("enable", "=", "1");
        filter = filter.and(new QFilter("status", "=", "C"));
        // "A" selects types A and C and "B" selects B and C; any other value, null included,
        // selects only C.
        if ("A".equals(fieldtype)) {
            filter = filter.and(new QFilter("yem_fieldtype", "in", new String[]{"A", "C"}));
        } else if ("B".equals(fieldtype)) {
            filter = filter.and(new QFilter("yem_fieldtype", "in", new String[]{"B", "C"}));
        } else {
            filter = filter.and(new QFilter("yem_fieldtype", "=", "C"));
        }
        String selectfields = DynamicObjectUtil.getSelectfields(fieldsEntityKey, false);
        DynamicObject[] load = BusinessDataServiceHelper.load(fieldsEntityKey, selectfields, new QFilter[]{filter});
        // Keyed by number, so a later record with a duplicate number replaces an earlier one.
        for (DynamicObject data : load) {
            result.put(data.getString("number"), data);
        }
        return result;
    }

    /**
     * 查询维度字段
     *
     * @return 配置的匹配信息
     */
    public Map<String, DynamicObject> queryDimensionFields() {
        // Same shape as queryMatchingFields but fixed to type C and limited to fields flagged as
        // dimensions; it is an instance method, so a caller needs an object.
        Map<String, DynamicObject> result = new HashMap<>();
        QFilter filter = new QFilter("enable", "=", "1");
        filter = filter.and(new QFilter("status", "=", "C"));
        filter = filter.and(new QFilter("yem_fieldtype", "=", "C"));
        filter = filter.and(new QFilter("yem_isdimension", "=", true));
        String selectfields = DynamicObjectUtil.getSelectfields(fieldsEntityKey, false);
        DynamicObject[] load = BusinessDataServiceHelper.load(fieldsEntityKey, selectfields, new QFilter[]{filter});
        for (DynamicObject data : load) {
            result.put(data.getString("number"), data);
        }
        return result;
    }


    /**
     * 查询匹配关联
     *
     * @param isPur 是否采购侧
     * @return 配置的匹配关联
     */
    public static List<DynamicObject> queryMatchRelation(Boolean isPur, String billkey, Long billId, Long billEntryId) {
        // Only non-computing relations with a strictly positive remaining quantity count; each
        // non-empty argument narrows the filter, so with all three empty every such relation on
        // the chosen side is returned.
        QFilter filter = new QFilter("yem_iscomputing", "=", false);
        filter = filter.and(new QFilter("yem_newmatchqty", ">", BigDecimal.ZERO));
        if (isPur) {
            if (YEM.isNotEmpty(billkey)) {
                filter = filter.and(new QFilter("yem_procurebill.number", "=", billkey));
            }
            if (YEM.isNotEmpty(billId)) {
                filter = filter.and(new QFilter("yem_procurebillid", "=", billId));
            }
            if (YEM.isNotEmpty(billEntryId)) {
                filter = filter.and(new QFilter("yem_procurebillrowid", "=", billEntryId));
            }
        } else {
            if (YEM.isNotEmpty(billkey)) {
                filter = filter.and(new QFilter("yem_salebill.number", "=", billkey));
            }
            if (YEM.isNotEmpty(billId)) {
                filter = filter.and(new QFilter("yem_salebillid", "=", billId));
            }
            if (YEM.isNotEmpty(billEntryId)) {
                filter = filter.and(new QFilter("yem_salebillrowid", "=", billEntryId));
            }
        }
        String selectfields = DynamicObjectUtil.getSelectfields(matchRelation, false);
        // Adds the fields of the yem_pa_cxppgx_cxjc entry so callers can read that entry from the
        // loaded relations.
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, matchRelation, "yem_pa_cxppgx_cxjc");
        DynamicObject[] result = BusinessDataServiceHelper.load(matchRelation, selectfields, new QFilter[]{filter});
        // Arrays.asList gives a fixed-size view of the array; callers can replace elements but not
        // add or remove.
        return Arrays.asList(result);
    }


    /**
     * 查询采购下游匹配数量
     *
     * @param isPur 是否采购侧
     * @return 匹配数量合计
     */
    public BigDecimal querySupMatchQty(Boolean isPur, String billkey, Long billId, Long billEntryId) {
        // Two parallel filters are built: filter matches relations that name this row directly as
        // their procure or sale bill row, filter1 matches relations whose source reference on the
        // same side points at it.
        QFilter filter = new QFilter("yem_iscomputing", "=", false);
        filter = filter.and(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));
        QFilter filter1 = new QFilter("yem_iscomputing", "=", false);
        filter1 = filter1.and(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));
        if (isPur) {
            if (YEM.isNotEmpty(billkey)) {
                filter = filter.and(new QFilter("yem_procurebill.number", "=", billkey));
                filter1 = filter1.and(new QFilter("yem_srcbillkey_p", "=", billkey));
            }
            if (YEM.isNotEmpty(billId)) {
                filter = filter.and(new QFilter("yem_procurebillid", "=", billId));
                filter1 = filter1.and(new QFilter("yem_srcbillid_p", "=", billId));
            }
            if (YEM.isNotEmpty(billEntryId)) {
                filter = filter.and(new QFilter("yem_procurebillrowid", "=", billEntryId));
                filter1 = filter1.and(new QFilter("yem_srcbillentryid_p", "=", billEntryId));
            }
        } else {
            if (YEM.isNotEmpty(billkey)) {
                filter = filter.and(new QFilter("yem_salebill.number", "=", billkey));
                filter1 = filter1.and(new QFilter("yem_srcbillkey_s", "=", billkey));
            }
            if (YEM.isNotEmpty(billId)) {
                filter = filter.and(new QFilter("yem_salebillid", "=", billId));
                filter1 = filter1.and(new QFilter("yem_srcbillid_s", "=", billId));
            }
            if (YEM.isNotEmpty(billEntryId)) {
                filter = filter.and(new QFilter("yem_salebillrowid", "=", billEntryId));
                filter1 = filter1.and(new QFilter("yem_srcbillentryid_s", "=", billEntryId));
            }
        }
        // The OR sums both kinds together; a relation matching both is one loaded record and is
        // added once. Example: a direct relation with 3 and a source-linked one with 2 give 5.
        // Zero-quantity rows pass the >= filter but add nothing.
        QFilter qFilter = filter.or(filter1);
        DynamicObject[] load = BusinessDataServiceHelper.load(matchRelation, "yem_newmatchqty", new QFilter[]{qFilter});
        BigDecimal result = BigDecimal.ZERO;
        for (DynamicObject object : load) {
            result = result.add(object.getBigDecimal("yem_newmatchqty"));
        }
        return result;
    }


    /**
     * 判断当前是否有可用库存数量
     *
     * @param billkey      业务单据标识
     * @param billId       业务单据id
     * @param billEntryId  业务单据行id
     * @param thisMatchQty 本次匹配或出库数量
     * @return true/false
     */
    public static Boolean isAvailableInventory(String billkey, Long billId, Long billEntryId, BigDecimal thisMatchQty) {
        // Returns false when the bill has no enabled config, or when the id, entry id or requested
        // quantity is empty.
        DynamicObject billConfig = getMatchBillConfig(billkey);
        if (YEM.isEmpty(billConfig)) {
            return false;
        }
        if (YEM.isEmpty(billId) || YEM.isEmpty(billEntryId) || YEM.isEmpty(thisMatchQty)) {
            return false;
        }
        String entryKey = billConfig.getString("yem_matchentry");
        String qtyKey = billConfig.getString("yem_qtyfiledkeys");
        // Config filters plus the bill id and the entry id restrict the query to exactly one entry
        // row of the bill.
        List<QFilter> qFilters = getBillConfigFilter(billConfig);
        qFilters.add(new QFilter("id", "=", billId));
        qFilters.add(new QFilter(entryKey + ".id", "=", billEntryId));
        // Builds a select expression such as "entry.qty-entry.outqty qty": the configured quantity
        // field minus each non-empty deduction field, aliased qty.
        StringBuilder filedKey = new StringBuilder(qtyKey);
        DynamicObjectCollection deductQty = billConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_cxsjy");
        for (DynamicObject object : deductQty) {
            String qtyFields = object.getString("yem_qentityfieldid");
            if (YEM.isNotEmpty(qtyFields)) {
                filedKey.append("-").append(qtyFields);
            }
        }
        filedKey.append(" qty");
        // The bill key doubles as the entity to query, which is why the config is looked up by
        // that same key.
        DataSet dataSet = ORM.create().queryDataSet(algoKey, billkey, filedKey.toString(), qFilters.toArray(new QFilter[0]));
        DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(dataSet);
        BigDecimal queryQty = BigDecimal.ZERO;
        for (DynamicObject object : collection) {
            queryQty = queryQty.add(object.getBigDecimal("qty"));
        }
        // Already-matched quantity is always read from the procurement side of the relations,
        // whatever the bill is.
        List<DynamicObject> matchData = queryMatchRelation(true, billkey, billId, billEntryId);
        BigDecimal matchQty = BigDecimal.ZERO;
        for (DynamicObject matchDatum : matchData) {
            matchQty = matchQty.add(matchDatum.getBigDecimal("yem_newmatchqty"));
        }
        BigDecimal availableQty = queryQty.subtract(matchQty);
        // compareTo != -1 means available >= requested. Example: queried 10, matched 6, requested
        // 4 gives 4 >= 4, true; requested 5 gives false.
        return availableQty.compareTo(thisMatchQty) != -1;
    }

    /**
     * 查询可用的库存数量
     * 查询匹配字段的数据
     * 查询配置的数量 - 配置的扣减
     * 查询匹配关联数量 - 得到本次最终数量
     *
     * @param params 销售侧数据
     * @return 可用的库存数量
     */
    public static Map<String, List<Map<String, Object>>> queryUsableInventory(Map<String, Object> params) {
        // Result is keyed by business-node grade; each grade's list concatenates the rows of every
        // config in that grade, and a grade whose config list is empty maps to an empty list.
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        // 获取库存配置范围
        Map<String, List<DynamicObject>> inventoryScope = queryInventoryScope();
        Set<String> scopes = inventoryScope.keySet();
        for (String scope : scopes) {
            List<Map<String, Object>> data = new ArrayList<>();
            List<DynamicObject> billConfigs = inventoryScope.get(scope);
            for (DynamicObject billConfig : billConfigs) {
                List<Map<String, Object>> billData = queryInventoryBillData(params, billConfig);
                data.addAll(billData);
            }
            result.put(scope, data);
        }
        return result;
    }

    /**
     * 查询库存范围单据数据
     *
     * @param params    条件参数
     * @param billConfig 单据配置
     * @return 单据数据
     */
    public static List<Map<String, Object>> queryInventoryBillData(Map<String, Object> params, DynamicObject billConfig) {
        // Config filters go into a fresh list so the dimension filters below can be appended.
        List<QFilter> qFilters = new ArrayList<>(getBillConfigFilter(billConfig));
        DynamicObjectCollection ppwd = billConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");
        Map<String, DynamicObject> collect = new HashMap<>();
        // Maps match-field-library number to its dimension row, taking only rows flagged as
        // dimensions with an entity field set; such rows must reference a library record, and a
        // duplicate number keeps the last row.
        for (DynamicObject object : ppwd) {
            boolean yemIsdimension = object.getBoolean("yem_isdimension");
            String yemEntityFieldId = object.getString("yem_entityfieldid");
            if (yemIsdimension && YEM.isNotEmpty(yemEntityFieldId)) {
                String yemMatchFieldlib = object.getDynamicObject("yem_matchfieldlib").getString("number");
                collect.put(yemMatchFieldlib, object);
            }
        }
        Set<String> paramsKeys = params.keySet();
        // Only params keys that name a configured dimension become filters; other keys are
        // ignored. DynamicObject values compare by primary key. Example: {"yem_materiel":
        // material} with that dimension mapped to "billentry.material" adds billentry.material =
        // material's pk.
        for (String paramsKey : paramsKeys) {
            if (collect.containsKey(paramsKey)) {
                DynamicObject entity = collect.get(paramsKey);
                String yemEntityFieldid = entity.getString("yem_entityfieldid");
                Object value = params.get(paramsKey);
                if (value instanceof DynamicObject) {
                    qFilters.add(new QFilter(yemEntityFieldid, "=", ((DynamicObject) value).getPkValue()));
                } else {
                    qFilters.add(new QFilter(yemEntityFieldid, "=", value));
                }
            }
        }
        // 找出可用库存数量大于 0 的库存再进行匹配
        List<String> fileds = new ArrayList<>();
        List<String> queryFileds = new ArrayList<>();
        String matchEntryKey = billConfig.getString("yem_matchentry");
        // The fixed columns rename each config's header id, entry id, source and main-bill
        // references to common aliases, so rows from different bill types share the same keys.
        fileds.add("id");
        queryFileds.add("id");
        fileds.add(matchEntryKey + ".id entryid");
        queryFileds.add("entryid");
        String yemSrcNum = billConfig.getString("yem_srcnum");
        fileds.add(yemSrcNum + " yem_srcbillkey");
        queryFileds.add("yem_srcbillkey");
        String yemSrcIdNum = billConfig.getString("yem_srcidnum");
        fileds.add(yemSrcIdNum + " yem_srcbillid");
        queryFileds.add("yem_srcbillid");
        String yemSrcBillnoNum = billConfig.getString("yem_srcbillnonum");
        fileds.add(yemSrcBillnoNum + " yem_srcbillno");
        queryFileds.add("yem_srcbillno");
        String yemSrcEntityIdNum = billConfig.getString("yem_srcentityidnum");
        fileds.add(yemSrcEntityIdNum + " yem_srcbillentryid");
        queryFileds.add("yem_srcbillentryid");
        String yemMainBillNum = billConfig.getString("yem_mainbillnum");
        fileds.add(yemMainBillNum + " yem_mainbillKey");
        queryFileds.add("yem_mainbillKey");
        String yemMainBillno = billConfig.getString("yem_mainbillnonum");
        fileds.add(yemMainBillno + " yem_mainbillno");
        queryFileds.add("yem_mainbillno");
        String yemMainBillId = billConfig.getString("yem_mainbillidnum");
        fileds.add(yemMainBillId + " yem_mainbillid");
        queryFileds.add("yem_mainbillid");
        String yemMainBillEntryId = billConfig.getString("yem_maientityidnum");
        fileds.add(yemMainBillEntryId + " yem_mainbillentryid");
        queryFileds.add("yem_mainbillentryid");
        // Every matching-field row with both an entity field and a library record becomes a column
        // aliased by the library number, not only dimension rows.
        for (DynamicObject object : ppwd) {
            String yemEntityFieldid = object.getString("yem_entityfieldid");
            DynamicObject yemMatchfield = object.getDynamicObject("yem_matchfieldlib");
            if (YEM.isEmpty(yemEntityFieldid) || YEM.isEmpty(yemMatchfield)) {
                continue;
            }
            fileds.add(yemEntityFieldid + " " + yemMatchfield.getString("number"));
            queryFileds.add(yemMatchfield.getString("number"));
        }
        // 查询实际数量：数量字段减去各扣减字段
        String yemQtyfiledkeys = billConfig.getString("yem_qtyfiledkeys");
        // Same quantity expression as isAvailableInventory, here with spaces around the minus
        // signs.
        StringBuilder qtyfiledkey = new StringBuilder(yemQtyfiledkeys);
        DynamicObjectCollection cxsjy = billConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_cxsjy");
        for (DynamicObject entry : cxsjy) {
            String yemQentityfieldid = entry.getString("yem_qentityfieldid");
            if (YEM.isEmpty(yemQentityfieldid)) {
                continue;
            }
            qtyfiledkey.append(" - ").append(yemQentityfieldid);
        }
        qtyfiledkey.append(" qty");
        fileds.add(qtyfiledkey.toString());
        queryFileds.add("qty");
        String billKey = billConfig.getString("number");
        DataSet dataSet = ORM.create().queryDataSet(aigoKey, billKey, String.join(",", fileds), qFilters.toArray(new QFilter[0]));
        // Rows whose computed quantity is zero or negative are dropped before any relation lookup.
        dataSet = dataSet.where("qty > 0");
        // The copy is iterated to collect ids, leaving dataSet itself for the left join below.
        DynamicObjectCollection matchrelationCol = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
        List<Long> idList = matchrelationCol.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        List<Long> entryIdList = matchrelationCol.stream().map(x -> x.getLong("entryid")).collect(Collectors.toList());
        // The filter list is reused for the relation query; the config's own filters no longer
        // apply.
        qFilters.clear();
        qFilters.add(new QFilter("yem_procurebill.number", "=", billKey));
        // Ids and entry ids are separate IN lists, so a relation pairing an id with an entry id
        // from another row can also match; the join on both columns below pairs them back
        // correctly.
        qFilters.add(new QFilter("yem_procurebillid", "in", idList));
        qFilters.add(new QFilter("yem_procurebillrowid", "in", entryIdList));
        qFilters.add(new QFilter("yem_iscomputing", "=", false));
        // Zero-quantity relations are included here; they contribute nothing to the sum.
        qFilters.add(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));
        DataSet matchRelationData = ORM.create().queryDataSet(aigoKey, matchRelation, "yem_procurebillid,yem_procurebillrowid,yem_newmatchqty yem_matchqty", qFilters.toArray(new QFilter[0]));
        // One row per bill id and entry id with the summed matched quantity.
        matchRelationData = matchRelationData.groupBy(new String[]{"yem_procurebillid", "yem_procurebillrowid"}).sum("yem_matchqty").finish();
        // A left join keeps inventory rows that have no relation, and the inventory side supplies
        // all of its own columns. Their yem_matchqty is null and counts as zero below.
        DataSet resultDataSet = dataSet.leftJoin(matchRelationData)
                .on("id", "yem_procurebillid")
                .on("entryid", "yem_procurebillrowid")
                .select(RptUtil.getDataSetFiledAlias(dataSet), new String[]{"yem_matchqty"}).finish();
        DynamicObjectCollection resultCol = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
        List<Map<String, Object>> result = new ArrayList<>();
        // Remaining quantity is qty minus matched, or qty when nothing matched. Example: qty 10
        // and matched 4 give yem_qty 6; matched 10 gives 0 and the row is skipped.
        for (DynamicObject object : resultCol) {
            BigDecimal qty = object.getBigDecimal("qty");
            BigDecimal matchQty = object.getBigDecimal("yem_matchqty");
            BigDecimal inventoryQty = matchQty == null ? qty : qty.subtract(matchQty);
            if (BigDecimal.ZERO.compareTo(inventoryQty) >= 0) {
                continue;
            }
            Map<String, Object> data = new HashMap<>();
            data.put("yem_qty", inventoryQty);
            for (String filed : queryFileds) {
                data.put(filed, object.get(filed));
            }
            // The config object travels with each row so callers know which bill type and field
            // mapping produced it.
            data.put("billconfig", billConfig);
            result.add(data);
        }
        return result;
    }

    /**
     * 查询库存范围
     *
     * @return 单据配置
     */
    public static Map<String, List<DynamicObject>> queryInventoryScope() {
        // Uses procurement nodes only, and one load per grade, filtered by the inventory node
        // numbers of that grade plus enabled, status C, group CG and business-bill flag.
        Map<String, List<DynamicObject>> result = new HashMap<>();
        // 查询所有的业务节点
        Map<String, List<String>> businessNode = queryBusinessNode(true);
        QFilter qfilter = new QFilter("enable", "=", "1");
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("group.number", "=", "CG"));
        qfilter.and(new QFilter("yem_isbusbill", "=", true));
        // The select list includes both entry collections that queryInventoryBillData reads.
        String selectfields = DynamicObjectUtil.getSelectfields(matchBillConfig, true);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, matchBillConfig, "yem_pa_cxppdjpz_ppwd", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, matchBillConfig, "yem_pa_cxppdjpz_cxsjy", false);
        Set<String> nodegrades = businessNode.keySet();
        for (String nodegrade : nodegrades) {
            List<String> nodeNumber = businessNode.get(nodegrade);
            QFilter filter3 = new QFilter("yem_inventorynode.number", "in", nodeNumber);
            DynamicObject[] load = BusinessDataServiceHelper.load(matchBillConfig, selectfields, new QFilter[]{filter3, qfilter});
            result.put(nodegrade, Arrays.asList(load));
        }
        return result;
    }

    /**
     * 查询采购/销售业务节点
     *
     * @param isPur 是否采购侧
     * @return key 节点级别 value 节点编码
     */
    public static Map<String, List<String>> queryBusinessNode(Boolean isPur) {
        // isPur chooses group CG, otherwise XS; only enabled nodes with status C count.
        List<QFilter> qfilter = new ArrayList<>();
        qfilter.add(new QFilter("enable", "=", "1"));
        qfilter.add(new QFilter("status", "=", "C"));
        String groupNUmber = isPur ? "CG" : "XS";
        qfilter.add(new QFilter("group.number", "=", groupNUmber));
        DataSet data = ORM.create().queryDataSet(algoKey, "yem_pa_businessnode", "number,yem_nodegrade", qfilter.toArray(new QFilter[0]));
        Map<String, List<String>> result = new HashMap<>();
        DynamicObjectCollection col = ORM.create().toPlainDynamicObjectCollection(data.copy());
        // Groups node numbers by grade. Example: N1 grade "1", N2 grade "2", N3 grade "1" give
        // {"1": [N1, N3], "2": [N2]}.
        for (DynamicObject obj : col) {
            String yemNodegrade = obj.getString("yem_nodegrade");
            List<String> numbers = new ArrayList<>();
            if (result.containsKey(yemNodegrade)) {
                numbers = result.get(yemNodegrade);
            }
            numbers.add(obj.getString("number"));
            result.put(yemNodegrade, numbers);
        }
        return result;
    }

    /**
     * 获取单据配置过滤条件
     *
     * @param billConfig 单据配置
     * @return 过滤条件
     */
    public static List<QFilter> getBillConfigFilter(DynamicObject billConfig) {
        // yem_filtergird holds a serialized FilterCondition, which is built into QFilters against
        // the metadata of the entity named by the config number; a blank string or a JSON that
        // parses to null yields an empty list, and the returned list is mutable for callers to
        // append to.
        List<QFilter> result = new ArrayList<>();
        String yemFiltergird = billConfig.getString("yem_filtergird");
        String configNumber = billConfig.getString("number");
        MainEntityType billType = EntityMetadataCache.getDataEntityType(configNumber);
        if (!StringUtils.isBlank(yemFiltergird)) {
            FilterCondition filterCondition = SerializationUtils.fromJsonString(yemFiltergird, FilterCondition.class);
            if (filterCondition != null) {
                FilterBuilder fBuilder = new FilterBuilder(billType, filterCondition);
                fBuilder.buildFilter();
                result.addAll(fBuilder.getQFilters());
            }
        }
        return result;
    }

    /**
     * 创建匹配关联
     *
     * @param data           匹配数据
     * @param matchendNumber 匹配端编码
     * @param scenario       场景标识
     */
    public static DynamicObject createMatchRelation(Map<String, Object> data, String matchendNumber, String scenario) {
        // Builds a new relation in status "A" and returns it unsaved; yem_pqty fills both the
        // original and the remaining match quantity.
        DynamicObject matchRelationBill = BusinessDataServiceHelper.newDynamicObject(matchRelation);
        matchRelationBill.set("billstatus", "A");
        matchRelationBill.set("org", data.get("yem_org"));
        matchRelationBill.set("yem_matchtime", new Date());
        matchRelationBill.set("yem_materiel", data.get("yem_materiel"));
        matchRelationBill.set("yem_unit", data.get("yem_unit"));
        matchRelationBill.set("yem_matchqty", data.get("yem_pqty"));
        matchRelationBill.set("yem_newmatchqty", data.get("yem_pqty"));
        matchRelationBill.set("yem_scenario", scenario);
        // Match end is looked up by number; with no hit the field stays unset, with several the
        // first is used.
        DynamicObject[] matchends = BusinessDataServiceHelper.load("yem_pa_matchend", "id,name", new QFilter[]{new QFilter("number", "=", matchendNumber)});
        if (matchends.length > 0) {
            matchRelationBill.set("yem_pa_matchend", matchends[0]);
        }
        matchRelationBill.set("yem_ischang", data.get("yem_ischang"));
        matchRelationBill.set("yem_iscomputing", false);
        // yem_businessnode_p must be present as a DynamicObject; it is reloaded by primary key so
        // its full data, including yem_nodegrade, is available.
        DynamicObject pBusinessnode = (DynamicObject) data.get("yem_businessnode_p");
        pBusinessnode = BusinessDataServiceHelper.loadSingle(pBusinessnode.getPkValue(), pBusinessnode.getDynamicObjectType().getName());
        matchRelationBill.set("yem_businessnode_p", pBusinessnode);
        matchRelationBill.set("yem_batchno", data.get("yem_batchno"));
        matchRelationBill.set("yem_warehouse", data.get("yem_warehouse"));
        matchRelationBill.set("yem_procurebill", data.get("yem_procurebill"));
        matchRelationBill.set("yem_procurebillno", data.get("yem_procurebillno"));
        // getOrDefault supplies 0L only for absent keys; a key present with a null value still
        // stores null.
        matchRelationBill.set("yem_procurebillid", data.getOrDefault("yem_procurebillid", 0L));
        matchRelationBill.set("yem_procurebillrowid", data.getOrDefault("yem_procurebillrowid", 0L));
        // Grade "1" makes the procure bill its own main bill, so main-bill fields copy the procure
        // references and yem_procurebill must be a DynamicObject with a number; other grades take
        // yem_mainbill*_p from data.
        if ("1".equals(pBusinessnode.getString("yem_nodegrade"))) {
            matchRelationBill.set("yem_mainbillkey_p", ((DynamicObject) data.get("yem_procurebill")).get("number"));
            matchRelationBill.set("yem_mainbillno_p", data.get("yem_procurebillno"));
            matchRelationBill.set("yem_mainbillid_p", data.getOrDefault("yem_procurebillid", 0L));
            matchRelationBill.set("yem_mainbillentryid_p", data.getOrDefault("yem_procurebillrowid", 0L));
        } else {
            matchRelationBill.set("yem_mainbillkey_p", data.get("yem_mainbillkey_p"));
            matchRelationBill.set("yem_mainbillno_p", data.get("yem_mainbillno_p"));
            matchRelationBill.set("yem_mainbillid_p", data.getOrDefault("yem_mainbillid_p", 0L));
            matchRelationBill.set("yem_mainbillentryid_p", data.getOrDefault("yem_mainbillentryid_p", 0L));
        }
        matchRelationBill.set("yem_srcbillkey_p", data.get("yem_srcbillkey_p"));
        matchRelationBill.set("yem_srcbillno_p", data.get("yem_srcbillno_p"));
        matchRelationBill.set("yem_srcbillid_p", data.getOrDefault("yem_srcbillid_p", 0L));
        matchRelationBill.set("yem_srcbillentryid_p", data.getOrDefault("yem_srcbillentryid_p", 0L));
        // The sale side repeats the procurement pattern: yem_businessnode_s is required and
        // reloaded, and grade "1" copies the sale bill references into the main-bill fields.
        DynamicObject sBusinessnode = (DynamicObject) data.get("yem_businessnode_s");
        sBusinessnode = BusinessDataServiceHelper.loadSingle(sBusinessnode.getPkValue(), sBusinessnode.getDynamicObjectType().getName());
        matchRelationBill.set("yem_businessnode_s", sBusinessnode);
        matchRelationBill.set("yem_salebill", data.get("yem_salebill"));
        matchRelationBill.set("yem_salebillno", data.get("yem_salebillno"));
        matchRelationBill.set("yem_salebillid", data.getOrDefault("yem_salebillid", 0L));
        matchRelationBill.set("yem_salebillrowid", data.getOrDefault("yem_salebillrowid", 0L));
        if ("1".equals(sBusinessnode.getString("yem_nodegrade"))) {
            matchRelationBill.set("yem_mainbillkey_s", ((DynamicObject) data.get("yem_salebill")).get("number"));
            matchRelationBill.set("yem_mainbillno_s", data.get("yem_salebillno"));
            matchRelationBill.set("yem_mainbillid_s", data.getOrDefault("yem_salebillid", 0L));
            matchRelationBill.set("yem_mainbillentryid_s", data.getOrDefault("yem_salebillrowid", 0L));
        } else {
            matchRelationBill.set("yem_mainbillkey_s", data.get("yem_mainbillkey_s"));
            matchRelationBill.set("yem_mainbillno_s", data.get("yem_mainbillno_s"));
            matchRelationBill.set("yem_mainbillid_s", data.getOrDefault("yem_mainbillid_s", 0L));
            matchRelationBill.set("yem_mainbillentryid_s", data.getOrDefault("yem_mainbillentryid_s", 0L));
        }
        matchRelationBill.set("yem_srcbillkey_s", data.get("yem_srcbillkey_s"));
        matchRelationBill.set("yem_srcbillno_s", data.get("yem_srcbillno_s"));
        matchRelationBill.set("yem_srcbillid_s", data.getOrDefault("yem_srcbillid_s", 0L));
        matchRelationBill.set("yem_srcbillentryid_s", data.getOrDefault("yem_srcbillentryid_s", 0L));
        return matchRelationBill;
    }

    /**
     * Returns the value cast to DynamicObject, or null when the key is absent; a value of another
     * type fails the cast.
     */
    private DynamicObject mapGetOrDefaultDyn(Map<String, Object> data, String key) {
        DynamicObject result = null;
        if (data.containsKey(key)) {
            result = (DynamicObject) data.get(key);
        }
        return result;
    }

    /**
     * 创建负向关联
     *
     * @param ispur          是否采购侧
     * @param matchRelationId 采购 销售 匹配关联
     * @param computingQty   匹配数量
     * @param thisBillKey    本单据标识
     * @param thisBillId     本单据id
     * @param thisBillEntryId 本单据行id
     * @param scenario       场景标识
     */
    public static DynamicObject createMinusMatchRelation(Boolean ispur, Long matchRelationId, BigDecimal computingQty
            , String thisBillKey, Long thisBillId, Long thisBillEntryId, String scenario) {
        // Returns null when the given relation id does not exist.
        boolean exists = QueryServiceHelper.exists("yem_pa_matchrelation", new QFilter[]{new QFilter("id", "=", matchRelationId)});
        if (!exists) {
            return null;
        }
        DynamicObject matchRelationBill = BusinessDataServiceHelper.loadSingle(matchRelationId, "yem_pa_matchrelation");
        // Runs the "chargeoff" operation on the stored relation; only a successful result
        // continues.
        OperationResult chargeoff = OperationServiceHelper.executeOperate("chargeoff", "yem_pa_matchrelation", new DynamicObject[]{matchRelationBill}, OperateOption.create());
        if (chargeoff.isSuccess()) {
            // The first success id identifies the charged-off relation, and the generated row is
            // the one whose yem_srcbillid is that id, marked computing and with zero remaining
            // quantity; without it null is returned.
            List<Object> successPkIds = chargeoff.getSuccessPkIds();
            Object successPkId = successPkIds.get(0);
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("yem_srcbillid", "=", successPkId));
            filters.add(new QFilter("yem_iscomputing", "=", true));
            filters.add(new QFilter("yem_newmatchqty", "=", BigDecimal.ZERO));
            boolean exist = QueryServiceHelper.exists("yem_pa_matchrelation", filters.toArray(new QFilter[0]));
            if (!exist) {
                return null;
            }
            // The generated row receives the given quantity and the computing references of the
            // given side. It is returned unsaved.
            DynamicObject chargeoffBill = BusinessDataServiceHelper.loadSingle("yem_pa_matchrelation", filters.toArray(new QFilter[0]));
            chargeoffBill.set("billstatus", "A");
            chargeoffBill.set("yem_matchtime", new Date());
            chargeoffBill.set("yem_matchqty", computingQty);
            chargeoffBill.set("yem_newmatchqty", computingQty);
            // The procurement side records only the entry id, while the sale side records bill
            // key, bill id and entry id.
            if (ispur) {
                chargeoffBill.set("yem_computingidpur", thisBillEntryId);
            } else {
                chargeoffBill.set("yem_computbillkeysale", thisBillKey);
                chargeoffBill.set("yem_computbillidsale", thisBillId);
                chargeoffBill.set("yem_computingidsale", thisBillEntryId);
            }
            chargeoffBill.set("yem_scenario", scenario);
            return chargeoffBill;
        }
        return null;
    }

    /**
     * 根据分录 id 删除采购或销售侧所有的匹配关联
     *
     * @param isPur       是否采购侧
     * @param billEntryID 分录 id
     * @return 是否删除成功
     */
    public static Boolean unMatchRelation(Boolean isPur, String billKey, Long billId, Long billEntryID) {
        // 查询本单据分录作为采购或销售侧的匹配关联
        QFilter filter = null;
        // All three of key, id and entry id are required here, unlike queryMatchRelation where
        // empty arguments are skipped.
        if (isPur) {
            filter = new QFilter("yem_procurebill.number", "=",billKey);
            filter = filter.and(new QFilter("yem_procurebillid", "=", billId));
            filter = filter.and(new QFilter("yem_procurebillrowid", "=", billEntryID));
        } else {
            filter = new QFilter("yem_salebill.number", "=",billKey);
            filter = filter.and(new QFilter("yem_salebillid", "=", billId));
            filter = filter.and(new QFilter("yem_salebillrowid", "=", billEntryID));
        }
        DynamicObject[] billRelation = BusinessDataServiceHelper.load(matchRelation, "id", new QFilter[]{filter});
        // 查询以本分录作为计算来源的匹配关联
        filter = new QFilter("yem_iscomputing", "=", true);
        if (isPur) {
            filter = filter.and(new QFilter("yem_computingidpur", "=", billEntryID));
        } else {
            filter = filter.and(new QFilter("yem_computingidsale", "=", billEntryID));
        }
        DynamicObject[] srcRelation = BusinessDataServiceHelper.load(matchRelation, "id", new QFilter[]{filter});
        // Ids from both queries are combined; an id found by both queries appears twice.
        List<Object> datas = new ArrayList<>();
        for (DynamicObject bill : billRelation) {
            datas.add(bill.getLong("id"));
        }
        for (DynamicObject bill : srcRelation) {
            datas.add(bill.getLong("id"));
        }
        OperateOption option3 = OperateOption.create();
        // Deletes through the "delete" operation by id and reports only the overall success flag.
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", matchRelation, datas.toArray(), OperateOption.create());
        return deleteResult.isSuccess();
    }



    /**
     * Maps a node config's field paths to sale-side relation keys ending in _s and reads their
     * values from dataEntity; when two mappings share a path, the later put replaces the key, so
     * matching-field rows override the fixed fields.
     */
    public Map<String,Object> getNodeInformation(DynamicObject NodeConfiguration,DynamicObject dataEntity,Long entryRowId){

        Map<String,Object> resultMap = new HashMap<>();

        //key实体字段相关联的库存节点中的字段  value是采购或者销售侧的编码
        Map<String, String> fieldnum = new HashMap<>();
        //初始化map 添加固定字段
        //数量字段，来源单据标识、编号、id、分录id，主线单据标识、编号、id、分录id
        fieldnum.put(NodeConfiguration.getString("yem_qtyfiledkeys"),"yem_qty");
        fieldnum.put(NodeConfiguration.getString("yem_srcnum"),"yem_srcbillkey_s");
        fieldnum.put(NodeConfiguration.getString("yem_srcbillnonum"),"yem_srcbillno_s");
        fieldnum.put(NodeConfiguration.getString("yem_srcidnum"),"yem_srcbillid_s");
        fieldnum.put(NodeConfiguration.getString("yem_srcentityidnum"),"yem_srcbillentryid_s");
        fieldnum.put(NodeConfiguration.getString("yem_mainbillnum"),"yem_mainbillkey_s");
        fieldnum.put(NodeConfiguration.getString("yem_mainbillnonum"),"yem_mainbillno_s");
        fieldnum.put(NodeConfiguration.getString("yem_mainbillidnum"),"yem_mainbillid_s");
        fieldnum.put(NodeConfiguration.getString("yem_maientityidnum"),"yem_mainbillentryid_s");

        //匹配的以及对应的编码
        DynamicObjectCollection yem_pa_cxppdjpz_ppwds = NodeConfiguration.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");
        // Each matching-field row must reference a library record, since its number becomes the
        // result key.
        for (DynamicObject dynamicObject : yem_pa_cxppdjpz_ppwds) {
            String yemQentityfieldid = dynamicObject.getString("yem_entityfieldid");
            String fieldkey = dynamicObject.getDynamicObject("yem_matchfieldlib").getString("number");
            fieldnum.put(yemQentityfieldid,fieldkey);
        }

        //循环判断字段的类别：带点号的取分录字段值，不带点号的取表头字段值

        for (String entityfield : fieldnum.keySet()) {
            //根据点号分割字符串  0开头格式 1点号后面的格式
            String[] split = entityfield.split("\\.");

            // "billentry.qty" gives firstPart "billentry" and lastPart "qty" and is read from the
            // entry row; "billno" gives equal parts and is read from the header. With more than
            // two segments only the first and last are used.
            String firstPart = split.length > 0 ? split[0] : null;
            String lastPart = split.length > 0 ? split[split.length - 1] : null;

            String fieldkey = fieldnum.get(entityfield);
            //分录字段
            if(!firstPart.equals(lastPart)){
                // Only the row whose id equals entryRowId is read; if none matches, the key is
                // missing from the result.
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(firstPart);
                for (DynamicObject row : entry) {
                    //只取指定分录行的值
                    if (Long.valueOf(row.getLong("id")).equals(entryRowId)) {
                        resultMap.put(fieldkey, row.get(lastPart));
                    }
                }
            }


            if(firstPart.equals(lastPart)){
                //表头字段直接取值
                //字段没有点号
                resultMap.put(fieldkey,dataEntity.get(lastPart));
            }
        }
        return resultMap;

    }


    /**
     * 创建匹配关系节点信息
     *
     * @param matchConfig 单据匹配配置
     * @param entity      当前单据实体
     * @param entryRowId  当前单据分录
     * @return Map<String, Object> 返回创建的信息
     */
    public static Map<String, Object> createNodeInfo(DynamicObject matchConfig, DynamicObject entity, Long entryRowId) {
        // A config without a group returns null; group "XS" selects the sale suffix s and "sale"
        // names, any other group the procurement ones.
        DynamicObject group = matchConfig.getDynamicObject("group");
        if (YEM.isEmpty(group)) {
            return null;
        }
        String groupNumber = group.getString("number");
        String ps = "XS".equals(groupNumber) ? "s" : "p";
        String saleOrProcure = "XS".equals(groupNumber) ? "sale" : "procure";
        Map<String, Object> relationship = new HashMap<>();
        // The map first holds configured field paths and is later overwritten in place with the
        // values those paths point to.
        relationship.put("yem_srcbillkey_" + ps, matchConfig.getString("yem_srcnum"));
        relationship.put("yem_srcbillno_" + ps, matchConfig.getString("yem_srcbillnonum"));
        relationship.put("yem_srcbillid_" + ps, matchConfig.getString("yem_srcidnum"));
        relationship.put("yem_srcbillentryid_" + ps, matchConfig.getString("yem_srcentityidnum"));
        relationship.put("yem_mainbillkey_" + ps, matchConfig.getString("yem_mainbillnum"));
        relationship.put("yem_mainbillno_" + ps, matchConfig.getString("yem_mainbillnonum"));
        relationship.put("yem_mainbillid_" + ps, matchConfig.getString("yem_mainbillidnum"));
        relationship.put("yem_mainbillentryid_" + ps, matchConfig.getString("yem_maientityidnum"));
        if ("XS".equals(groupNumber)) {
            // Quantity is taken only on the sale side, under yem_pqty, which createMatchRelation
            // reads as the match quantity.
            relationship.put("yem_pqty", matchConfig.getString("yem_qtyfiledkeys"));
        }
        // Each matching field adds library number to field path; a library number equal to a fixed
        // key replaces that path.
        for (DynamicObject dynamicObject : matchConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd")) {
            String fieldkey = dynamicObject.getDynamicObject("yem_matchfieldlib").getString("number");
            String fieldId = dynamicObject.getString("yem_entityfieldid");
            relationship.put(fieldkey, fieldId);
        }
        // A yem_materiel matching field with a dotted path is required; the text before its dot
        // names the entry collection searched for the row.
        String materielField = (String) relationship.get("yem_materiel");
        String entryField = materielField.substring(0, materielField.indexOf("."));
        DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryField);
        // The row is picked by id; when no row has entryRowId, null is returned.
        Optional<DynamicObject> infoOptional = entry.stream().filter(entryRow -> entryRow.getLong("id") == entryRowId).findFirst();
        DynamicObject row = infoOptional.orElse(null);
        if (YEM.isEmpty(row)) {
            return null;
        }
        // Values are replaced for existing keys only: an empty path becomes null, a dotted path is
        // read from the row by the text after its first dot, and any other path is read from the
        // header.
        relationship.forEach((key, value) -> {
            String field = (String) value;
            if (field.isEmpty()) {
                relationship.put(key, null);
                return;
            }
            if (field.contains(".")) {
                field = field.substring(field.indexOf(".") + 1);
                relationship.put(key, row.get(field));
                // For the material key, a referenced object whose type is not bd_materiel is
                // replaced by its masterid value.
                if ("yem_materiel".equals(key)) {
                    DynamicObject object = row.getDynamicObject(field);
                    if (!"bd_materiel".equals(object.getDynamicObjectType().getName())) {
                        relationship.put(key, object.get("masterid"));
                    }
                }
            } else {
                relationship.put(key, entity.get(field));
            }
        });
        // Bill no, bill id and row id are stored under side-specific names, and the config itself
        // goes in as the bill, so createMatchRelation can read its number as the main bill key.
        relationship.put("yem_" + saleOrProcure + "billno", entity.get("billno"));
        relationship.put("yem_" + saleOrProcure + "billid", entity.get("id"));
        relationship.put("yem_" + saleOrProcure + "billrowid", row.get("id"));
        relationship.put("yem_businessnode_" + ps, matchConfig.getDynamicObject("yem_inventorynode"));
        relationship.put("yem_" + saleOrProcure + "bill", matchConfig);
        return relationship;
    }

}
