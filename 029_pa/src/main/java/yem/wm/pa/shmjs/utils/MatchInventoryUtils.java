/*
 * Matches supply against demand using configured inventory bills and match-relation records. Bill
 * configurations say which entity, entry, quantity expression, deduction fields, dimension fields
 * and saved filter each bill uses. Available stock on a row is the configured quantity, minus the
 * deduction fields, minus the open yem_newmatchqty already recorded against that row in relation
 * records. The query methods feed queryUsableInventory, which groups stock by business-node grade
 * and then filters it by the demand row's attributes. createNodeInfo and getNodeInformation turn
 * an order row into key/value maps, and createMatchRelation and createMinusMatchRelation build
 * unsaved relation objects from such data, while unMatchRelation deletes relation records.
 */
package yem.wm.pa.shmjs.utils;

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

/**
 * Keeps no state of its own beyond constants. queryDimensionFields, querySupMatchQty and
 * getNodeInformation are instance methods, so calling them needs an instance; every other public
 * method is static.
 */
public class MatchInventoryUtils {

    /**
     * Algorithm key that isAvailableInventory and queryBusinessNode pass to ORM.queryDataSet; it
     * is the fully qualified class name.
     */
    private static final String algoKey =  MatchInventoryUtils.class.getName();

    /**
     * Entity holding the matching-field definitions that queryMatchingFields and
     * queryDimensionFields read, keyed by their number.
     */
    private static final String fieldsEntityKey = "yem_pa_matchingfields";

    /**
     * Entity of the match-relation records that are queried, summed, created, charged off and
     * deleted throughout the class.
     */
    private static final String matchRelation = "yem_pa_matchrelation";

    /**
     * Entity of the inventory bill configurations, looked up by number in getMatchBillConfig and
     * by business node in queryInventoryScope.
     */
    private static final String matchBillConfig = "yem_pa_inventorybills";

    /**
     * Holds the same value as algoKey; queryInventoryBillData uses this one for both of its
     * queryDataSet calls.
     */
    private static final String aigoKey = MatchInventoryUtils.class.getName();

    /**
     * 应用名
     */

    public static final String KEY_APP_NAME = "wm-pa";

    /**
     * <p>Description: 获取单据配置 </p>
     */
    public static DynamicObject getMatchBillConfig(String billKey) {
        // Only enabled configurations in status C count, and the config number must equal the bill
        // key passed in.
        QFilter qfilter = new QFilter("enable", "=", "1");
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("number", "=", billKey));
        // The first load asks only for id, and the full object with all fields and entries is then
        // loaded by that id. If several configurations match, only the first returned is used;
        // when none match, null is returned.
        DynamicObject[] load = BusinessDataServiceHelper.load(matchBillConfig, "id", new QFilter[] { qfilter });
        if (load.length > 0) {
            return BusinessDataServiceHelper.loadSingle(load[0].getLong("id"), matchBillConfig);
        }else{
            return null;
        }
    }

    /**
     * <p>Description: 查询匹配字段 fieldtype 物料属性维度</p>
     */
    public static Map<String, DynamicObject> queryMatchingFields(String fieldtype) {
        // The fieldtype argument chooses which field types are returned. "A" gives types A and C,
        // "B" gives types B and C, and any other value, null included, gives only C.
        Map<String, DynamicObject> result = new HashMap<>();
        QFilter filter = new QFilter("enable", "=", "1");
        filter = filter.and(new QFilter("status", "=", "C"));
        if ("A".equals(fieldtype)) {
            filter = filter.and(new QFilter("yem_fieldtype", "in", new String[] { "A", "C" }));
        } else if ("B".equals(fieldtype)) {
            filter = filter.and(new QFilter("yem_fieldtype", "in", new String[] { "B", "C" }));
        } else {
            filter = filter.and(new QFilter("yem_fieldtype", "=", "C"));
        }
        String selectfields = DynamicObjectUtil.getSelectfields(fieldsEntityKey, false);
        DynamicObject[] load = BusinessDataServiceHelper.load(fieldsEntityKey, selectfields, new QFilter[] { filter });
        // Results are keyed by number, so if two rows share a number the one loaded later replaces
        // the earlier one.
        for (DynamicObject data : load) {
            result.put(data.getString("number"), data);
        }
        return result;
    }

    /**
     * <p>Description: 查询维度条件</p>
     */
    public Map<String, DynamicObject> queryDimensionFields() {
        Map<String, DynamicObject> result = new HashMap<>();
        // Returns only enabled, status-C fields of type C that are marked as dimensions, keyed by
        // number like queryMatchingFields.
        QFilter filter = new QFilter("enable", "=", "1");
        filter = filter.and(new QFilter("status", "=", "C"));
        filter = filter.and(new QFilter("yem_fieldtype", "=", "C"));
        filter = filter.and(new QFilter("yem_isdimension", "=", true));
        String selectfields = DynamicObjectUtil.getSelectfields(fieldsEntityKey, false);
        DynamicObject[] load = BusinessDataServiceHelper.load(fieldsEntityKey, selectfields, new QFilter[] { filter });
        for (DynamicObject data : load) {
            result.put(data.getString("number"), data);
        }
        return result;
    }

    /**
     * <p>Description: 查询匹配关系  isPur 是否为采购</p>
     */
    public static List<DynamicObject> queryMatchRelation(Boolean isPur, String billkey, Long billId, Long billEntryId) {
        // Only relations not yet marked computing and with a strictly positive remaining quantity
        // are returned. Rows whose quantity has been used up to zero are left out.
        QFilter filter = new QFilter("yem_iscomputing", "=", false);
        filter = filter.and(new QFilter("yem_newmatchqty", ">", BigDecimal.ZERO));
        // isPur is unboxed, so it must not be null. Each of billkey, billId and billEntryId adds a
        // condition only when not empty; with all three empty, every open relation is returned.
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
        // Fields of the yem_pa_cxppgx_cxjc entry are added to the select list so the loaded
        // relations carry that entry's data as well.
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, matchRelation, "yem_pa_cxppgx_cxjc");
        DynamicObject[] result = BusinessDataServiceHelper.load(matchRelation, selectfields, new QFilter[] { filter });
        // Arrays.asList gives a fixed-size list backed by the loaded array, so callers can read
        // and set items but cannot add or remove them.
        return Arrays.asList(result);
    }

    /**
     * <p>Description: 根据供应关系，查询可扣减量 供需关系中的所有关系，所以采购关系与销售关系是一对多关系</p>
     */
    public BigDecimal querySupMatchQty(Boolean isPur, String billkey, Long billId, Long billEntryId) {
        // Two filters are built side by side. filter matches relations whose procure or sale bill
        // is the given row, and filter1 matches relations whose source bill on the same side is
        // that row. Both allow a remaining quantity of zero.
        QFilter filter = new QFilter("yem_iscomputing", "=", false);
        filter = filter.and(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));
        QFilter filter1 = new QFilter("yem_iscomputing", "=", false);
        filter1 = filter1.and(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));

        // isPur picks the _p or _s column set. As with queryMatchRelation, it must not be null,
        // and empty arguments add no condition.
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
        // A relation counts if either set of conditions holds. That covers rows where the bill is
        // the direct party and rows where it is the upstream source.
        QFilter qFilter = filter.or(filter1);
        DynamicObject[] load = BusinessDataServiceHelper.load(matchRelation, "yem_newmatchqty", new QFilter[] { qFilter });
        BigDecimal result = BigDecimal.ZERO;
        // The result is the plain sum of yem_newmatchqty over every relation found. For example,
        // relations holding 10, 0 and 5 give 15, and no relations give zero.
        for (DynamicObject object : load) {
            result = result.add(object.getBigDecimal("yem_newmatchqty"));
        }
        return result;
    }

    /**
     * <p>Description: 验证单据行的可用数量是否满足本次匹配数量 </p>
     */
    public static Boolean isAvailableInventory(String billkey, Long billId, Long billEntryId, BigDecimal thisMatchQty) {

        // The configuration is looked up by the bill key. Without an enabled, status-C
        // configuration the method cannot work out a quantity.
        DynamicObject billConfig = getMatchBillConfig(billkey);
        // A missing config, bill id, entry id or requested quantity makes the check fail with
        // false rather than throwing.
        if (YEM.isEmpty(billConfig) || YEM.isEmpty(billId) || YEM.isEmpty(billEntryId) || YEM.isEmpty(thisMatchQty)) {
            return false;
        }

        String entryKey = billConfig.getString("yem_matchentry");
        String qtyKey = billConfig.getString("yem_qtyfiledkeys");

        // getBillConfigFilter returns a new list, so the id and entry-id conditions can be added
        // to it directly.
        List<QFilter> qFilters = getBillConfigFilter(billConfig);
        qFilters.add(new QFilter("id", "=", billId));
        qFilters.add(new QFilter(entryKey + ".id", "=", billEntryId));

        // Builds one select expression that subtracts each configured deduction field from the
        // quantity field. For example, quantity field a with deduction fields b and c gives "a-b-c
        // qty". Deduction rows with an empty field are skipped.
        StringBuilder filedKey = new StringBuilder(qtyKey);
        DynamicObjectCollection deductQty = billConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_cxsjy");
        for (DynamicObject object : deductQty) {
            String qtyFields = object.getString("yem_qentityfieldid");
            if (YEM.isNotEmpty(qtyFields)) {
                filedKey.append("-").append(qtyFields);
            }
        }
        // The alias qty lets the value be read back by name below, whatever the configured fields
        // are.
        filedKey.append(" qty");

        // The query runs against the bill entity named by billkey, using the saved filter plus id
        // and entry id. The entry-id condition narrows the result to that one line.
        DataSet dataSet = ORM.create().queryDataSet(algoKey, billkey, filedKey.toString(), qFilters.toArray(new QFilter[] {}));
        DynamicObjectCollection collection = ORM.create().toPlainDynamicObjectCollection(dataSet);
        BigDecimal queryQty = BigDecimal.ZERO;
        // The row quantities are summed, so when the query returns no rows the bill quantity is
        // zero.
        for (DynamicObject object : collection) {
            queryQty = queryQty.add(object.getBigDecimal("qty"));
        }

        // Always reads the purchase side of the relations, with strictly positive remaining
        // quantity. Relations used up to zero therefore add nothing.
        List<DynamicObject> matchData = queryMatchRelation(true, billkey, billId, billEntryId);

        BigDecimal matchQty = BigDecimal.ZERO;
        for (DynamicObject matchDatum : matchData) {
            matchQty = matchQty.add(matchDatum.getBigDecimal("yem_newmatchqty"));
        }
        BigDecimal availableQty = queryQty.subtract(matchQty);
        // compareTo != -1 means the available quantity is at least the requested one. For example,
        // bill quantity 100 with 30 already matched leaves 70, so a request of 70 returns true and
        // a request of 71 returns false.
        return availableQty.compareTo(thisMatchQty) != -1;
    }

    /**
     * <p>Description: 根据物料属性维度（备用），作用域，匹配字段查询可用物料 </p>
     * // 根据作用域再去吧所有业务节点拿出来
     * // 根据业务节点去找对应的单据配置
     * // 根据单据配置查询单据，同时根据可扣减量配置算出可扣减量
     *
     * @param params 匹配字段的传入的值 key 对应 名称，value对应值
     * @param yemStocktype 取用数据类型 A 主库参考， B 我的订单
     * @param map 当前节点数据信息
     * @return 库存集合，list是库存信息，目前的数据是：map key 业务节点级别 value list集合
     */
    public static Map<String, List<Map<String, Object>>> queryUsableInventory(Map<String, Object> params, String yemStocktype, Map<String, Object> map) {
        // The result maps each business-node grade to every stock row found in that grade's bill
        // configurations, after the grade-specific filtering in filterData.
        Map<String, List<Map<String, Object>>> result = new HashMap<>();
        // Configurations come grouped by grade. yemStocktype decides whether non-system ("A") or
        // system ("B") business bills are included.
        Map<String, List<DynamicObject>> inventoryScope = queryInventoryScope(yemStocktype);
        Set<String> scopes = inventoryScope.keySet();
        for (String scope : scopes) {
            List<Map<String, Object>> data = new ArrayList<>();
            List<DynamicObject> billConfigs = inventoryScope.get(scope);
            for (DynamicObject billConfig : billConfigs) {
                // Each configuration runs its own query, and the rows are appended. Every row
                // carries its own billconfig so later steps can tell where it came from.
                List<Map<String, Object>> billData = queryInventoryBillData(params, billConfig,map);
                data.addAll(billData);
            }
            result.put(scope, data);
        }
        //过滤数据
        result = filterData(result,map);
        return result;
    }
    /**
     * <p>Description: 过滤所有业务级别下库存信息数据 </p>
     * @param data 待过滤的数据集合 (key:业务级别, value = 为对应业务级别下的所有可用库存)
     * @param map 上游单据的维度字段和值 <订单单据，K3销售单>
     */
    private static Map<String, List<Map<String, Object>>> filterData(Map<String, List<Map<String, Object>>> data, Map<String, Object> map){
        //获取参数
        Object specification = map.get("specification");
        Object materialtype = map.get("materialtype");
        Object brand = map.get("brand");
        Object lotnumber = map.get("lotnumber");
        Object bundlenum = map.get("bundlenum");
        DynamicObject warehouse = (DynamicObject) map.get("warehouse");
        // The warehouse is compared by id, so only its id is kept. Without a warehouse the id is
        // null and the warehouse check in grade 3 is skipped.
        Long filterWarehouseId = warehouse != null ? warehouse.getLong("id") : null;
        // Each grade's list is replaced in the same map that was passed in, and that map is also
        // returned.
        for (Map.Entry<String, List<Map<String, Object>>> entry : data.entrySet()) {
            String level = entry.getKey();
            List<Map<String, Object>> dataList = entry.getValue();
            List<Map<String, Object>> filteredList = new ArrayList<>();
            // Grade 1 is lenient. With no target attributes at all, every row is kept. Otherwise a
            // row is dropped only when it has a value for a set attribute and that value differs.
            // A row with an empty uav6_brand still passes a brand target.
            if ("1".equals(level)) {
                if (specification == null && materialtype == null && brand == null && lotnumber == null && bundlenum == null) {
                    filteredList.addAll(dataList);
                }else{
                    for (Map<String, Object> info : dataList) {
                        boolean matches = true;
                        if (specification != null) {
                            Object specVal = info.get("uav6_specification");
                            // For example, a target specification X keeps rows whose
                            // uav6_specification is X or empty, and drops rows holding any other
                            // value.
                            if (!YEM.isEmpty(specVal) && !specification.equals(specVal)) {
                                matches = false;
                            }
                        }
                        if (materialtype != null) {
                            Object matVal = info.get("uav6_materialtype");
                            if (!YEM.isEmpty(matVal) && !materialtype.equals(matVal)) {
                                matches = false;
                            }
                        }
                        if (brand != null) {
                            Object brandVal = info.get("uav6_brand");
                            if (!YEM.isEmpty(brandVal) && !brand.equals(brandVal)) {
                                matches = false;
                            }
                        }
                        if (lotnumber != null) {
                            Object lotVal = info.get("uav6_lotnumber");
                            if (!YEM.isEmpty(lotVal) && !lotnumber.equals(lotVal)) {
                                matches = false;
                            }
                        }
                        if (bundlenum != null) {
                            Object bundleVal = info.get("uav6_bundlenum");
                            if (!YEM.isEmpty(bundleVal) && !bundlenum.equals(bundleVal)) {
                                matches = false;
                            }
                        }
                        if (matches) {
                            filteredList.add(info);
                        }
                    }
                }
            }else if ("3".equals(level)) {
                // Grade 3 is strict. Every non-empty target must equal the row's value exactly,
                // and an empty row value fails. When none of the five attributes is set, this
                // branch adds nothing, so the grade-3 list comes out empty.
                if (!(specification == null && materialtype == null && brand == null && lotnumber == null && bundlenum == null)) {
                    for (Map<String, Object> info : dataList) {
                        boolean matches = true;
                        // YEM.isEmpty on the target skips that attribute, so only attributes that
                        // have a value take part in the grade-3 comparison.
                        if (!YEM.isEmpty(specification) && !specification.equals(info.get("uav6_specification"))) {
                            matches = false;
                        }
                        if (!YEM.isEmpty(materialtype) && !materialtype.equals(info.get("uav6_materialtype"))) {
                            matches = false;
                        }
                        if (!YEM.isEmpty(brand) && !brand.equals(info.get("uav6_brand"))) {
                            matches = false;
                        }
                        if (!YEM.isEmpty(lotnumber) && !lotnumber.equals(info.get("uav6_lotnumber"))) {
                            matches = false;
                        }
                        if (!YEM.isEmpty(bundlenum) && !bundlenum.equals(info.get("uav6_bundlenum"))) {
                            matches = false;
                        }
                        // The warehouse value in a stock row is cast to Long, so it must be an id
                        // or null. Any other type would throw ClassCastException here.
                        Long warehouseId = (Long) info.get("yem_warehouse");
                        // A row stays only when its warehouse id equals the demand row's warehouse
                        // id. This applies only when a warehouse was given.
                        if (!YEM.isEmpty(filterWarehouseId) && !filterWarehouseId.equals(warehouseId)) {
                            matches = false;
                        }
                        if (matches) {
                            filteredList.add(info);
                        }
                    }
                }
            }else{
                // Grades other than 1 and 3 pass through unchanged.
                filteredList.addAll(dataList);
            }
            data.put(level, filteredList);
        }
        return data;
    }

    /**
     * <p>Description: 查询出库存信息 </p>
     * @param params  匹配的字段信息
     * @param billConfig 单据配置信息
     * @param map  附加过滤条件（billstatus、yem_contractter）
     */
    public static List<Map<String, Object>> queryInventoryBillData(Map<String, Object> params, DynamicObject billConfig,  Map<String, Object> map) {
        // Starts from a fresh copy of the configuration's saved filter, since the list is cleared
        // and refilled for the relation query further down.
        List<QFilter> qFilters = new ArrayList<>(getBillConfigFilter(billConfig));
        DynamicObjectCollection ppwd = billConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd");
        Map<String, DynamicObject> collect = new HashMap<>();
        // Maps match-field number to its dimension row. Only rows flagged as dimension that have
        // an entity field path are included, so only those can turn params into query conditions.
        for (DynamicObject object : ppwd) {
            boolean yemIsdimension = object.getBoolean("yem_isdimension");
            String yemEntityFieldId = object.getString("yem_entityfieldid");
            if(yemIsdimension && YEM.isNotEmpty(yemEntityFieldId)){
                String yemMatchFieldlib = object.getDynamicObject("yem_matchfieldlib").getString("number");
                collect.put(yemMatchFieldlib, object);
            }
        }
        //查询 过滤 参数
        Set<String> paramsKeys = params.keySet();
        // A params entry becomes an equality condition on the configured entity field path only
        // when its key is the number of a dimension field. Other keys are ignored.
        for (String paramsKey : paramsKeys) {
            if(collect.containsKey(paramsKey)){
                DynamicObject entity = collect.get(paramsKey);
                String yemEntityFieldid = entity.getString("yem_entityfieldid");
                Object value = params.get(paramsKey);
                // Reference values are compared by primary key, and plain values are compared as
                // they are.
                if(value instanceof DynamicObject){
                    qFilters.add(new QFilter(yemEntityFieldid, "=", ((DynamicObject) value).getPkValue()));
                }else{
                    qFilters.add(new QFilter(yemEntityFieldid, "=", value));
                }
            }
        }
        //查询 过滤 自定义参数
        if(map.containsKey("billstatus") && map.containsKey("yem_contractter")){
            // billstatus and yem_contractter are added only when map holds both keys. If just one
            // is present, neither condition is applied.
            qFilters.add(new QFilter("billstatus", "=", map.get("billstatus")));
            qFilters.add(new QFilter("yem_contractter", "=", map.get("yem_contractter")));
        }
        // fileds holds "path alias" select items, and queryFileds holds the matching aliases in
        // the same order. The aliases are the keys each result map is filled from.
        List<String> fileds= new ArrayList<>();  //业务单据查询字段
        List<String> queryFileds= new ArrayList<>(); //业务单据查询字段别名 表头查询字段真实值
        // The match entry key comes from the configuration. The entry id is selected as entryid so
        // each result row is one entry line, joined later to relations on id and entryid.
        String matchEntryKey = billConfig.getString("yem_matchentry");
        // id
        fileds.add("id");
        queryFileds.add("id");
        //分录id
        fileds.add(matchEntryKey + ".id entryid");
        queryFileds.add("entryid");
        //yem_srcbillkey 来源单据（上级业务单据） 单据编号
        String yemSrcNum = billConfig.getString("yem_srcnum");
        fileds.add(yemSrcNum + " yem_srcbillkey");
        queryFileds.add("yem_srcbillkey");
        // yem_srcbillid 来源单据（上级业务单据） id
        String yemSrcIdNum = billConfig.getString("yem_srcidnum");
        fileds.add(yemSrcIdNum + " yem_srcbillid");
        queryFileds.add("yem_srcbillid");
        // yem_srcbillno 来源单据（上级业务单据） 单据号
        String yemSrcBillnoNum = billConfig.getString("yem_srcbillnonum");
        fileds.add(yemSrcBillnoNum + " yem_srcbillno");
        queryFileds.add("yem_srcbillno");

        // yem_srcbillentryid 来源单据（上级业务单据） 单据关联行id

        String yemSrcEntityIdNum = billConfig.getString("yem_srcentityidnum");
        fileds.add(yemSrcEntityIdNum + " yem_srcbillentryid");
        queryFileds.add("yem_srcbillentryid");

        // yem_mainbillKey 主体单据（起始--主采购单|主销售单） 单据编号
        String yemMainBillNum = billConfig.getString("yem_mainbillnum");
        fileds.add(yemMainBillNum + " yem_mainbillKey");
        queryFileds.add("yem_mainbillKey");
        // yem_mainbillno 主体单据（起始--主采购单|主销售单） 单据号
        String yemMainBillno = billConfig.getString("yem_mainbillnonum");
        fileds.add(yemMainBillno + " yem_mainbillno");
        queryFileds.add("yem_mainbillno");
        // yem_mainbillid 主体单据（起始--主采购单|主销售单） id
        String yemMainBillId = billConfig.getString("yem_mainbillidnum");
        fileds.add(yemMainBillId + " yem_mainbillid");
        queryFileds.add("yem_mainbillid");
        // yem_mainbillentryid 主体单据（起始--主采购单|主销售单） 分录id
        String yemMainBillEntryId = billConfig.getString("yem_maientityidnum");
        fileds.add(yemMainBillEntryId + " yem_mainbillentryid");
        queryFileds.add("yem_mainbillentryid");

        // 物料属性维度查询字段
        for (DynamicObject object : ppwd) {
            // Unlike the filter map above, every matching-field row that has both a path and a
            // match field is selected, whether or not it is a dimension. Each one is aliased by
            // the match field's number.
            String yemEntityFieldid = object.getString("yem_entityfieldid");
            DynamicObject yemMatchfield = object.getDynamicObject("yem_matchfieldlib");
            if(YEM.isEmpty(yemEntityFieldid) || YEM.isEmpty(yemMatchfield)){
                continue;
            }else{
                fileds.add(yemEntityFieldid + " " + yemMatchfield.getString("number"));
                queryFileds.add(yemMatchfield.getString("number"));
            }
        }
        // Builds the same kind of subtraction expression as isAvailableInventory, but with spaces.
        // For example, quantity field a and deduction field b give "a - b qty".
        String yemQtyfiledkeys = billConfig.getString("yem_qtyfiledkeys");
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

        // The configuration number doubles as the entity to query, so the configuration must be
        // numbered exactly like the bill entity.
        String billKey = billConfig.getString("number");
        // Runs a single query for header ids, entry ids, source and main bill fields, dimension
        // fields and qty, limited by the saved filter, params and map conditions.
        DataSet dataSet = ORM.create().queryDataSet(aigoKey, billKey, String.join(",", fileds), qFilters.toArray(new QFilter[] {}));
        // Rows whose net quantity before matching is zero or negative are dropped before any
        // relation lookup.
        dataSet = dataSet.where("qty > 0");
        // The copy is converted so that dataSet itself stays available for the left join below.
        // The ids collected from the copy limit the relation query.
        DynamicObjectCollection matchrelationCol = ORM.create().toPlainDynamicObjectCollection(dataSet.copy());
        // idList and entryIdList are collected separately, so the relation query below matches any
        // pairing of the two. The exact pairing is restored by the join on both columns.
        List<Long> idList = matchrelationCol.stream().map(x -> x.getLong("id")).collect(Collectors.toList());
        List<Long> entryIdList = matchrelationCol.stream().map(x -> x.getLong("entryid")).collect(Collectors.toList());
        // The same list is reused for the relation filters, which is why it was built as a copy of
        // the configuration filter.
        qFilters.clear();
        // Only the purchase side of relations is read here, matched by this configuration's number
        // and the bill and entry ids found above.
        qFilters.add(new QFilter("yem_procurebill.number", "=", billKey));
        qFilters.add(new QFilter("yem_procurebillid", "in", idList));
        qFilters.add(new QFilter("yem_procurebillrowid", "in", entryIdList));
        qFilters.add(new QFilter("yem_iscomputing", "=", false));
        qFilters.add(new QFilter("yem_newmatchqty", ">=", BigDecimal.ZERO));

        // Relations already marked computing are excluded, and zero remaining quantities are
        // allowed. The remaining quantity is renamed yem_matchqty for the join.
        DataSet matchRelationData = ORM.create().queryDataSet(aigoKey, matchRelation, "yem_procurebillid,yem_procurebillrowid,yem_newmatchqty yem_matchqty", qFilters.toArray(new QFilter[] {}));
        // Sums the remaining quantity per bill and entry. For example, two relations of 20 and 10
        // on the same row become one row with 30.
        matchRelationData = matchRelationData.groupBy(new String[] { "yem_procurebillid", "yem_procurebillrowid" }).sum("yem_matchqty").finish();
        // A left join keeps stock rows that have no relation yet. Their yem_matchqty comes from
        // the join as null and is treated as zero below.
        DataSet resultDataSet = dataSet.leftJoin(matchRelationData).on("id", "yem_procurebillid").on("entryid", "yem_procurebillrowid").select(RptUtil.getDataSetFiledAlias(dataSet), new String[] { "yem_matchqty" }).finish();
        DynamicObjectCollection resultCol = ORM.create().toPlainDynamicObjectCollection(resultDataSet);
        List<Map<String, Object>> result = new ArrayList<>();
        // Each joined row carries the original columns plus the summed matched quantity of its
        // bill and entry.
        for (DynamicObject object : resultCol) {
            BigDecimal qty = object.getBigDecimal("qty");
            BigDecimal matchQty = object.getBigDecimal("yem_matchqty");
            // A row without relations keeps its full qty. For example, qty 50 with 20 matched
            // leaves 30.
            BigDecimal inventoryQty = matchQty == null ? qty : qty.subtract(matchQty);
            // Rows with nothing left are skipped. qty 50 with 50 matched gives 0 and is not
            // returned.
            if (BigDecimal.ZERO.compareTo(inventoryQty) >= 0) {
                continue;
            }
            // Each result map has yem_qty as the quantity still free, every selected alias from
            // queryFileds, and the configuration itself under billconfig.
            Map<String, Object> data = new HashMap<>();
            data.put("yem_qty", inventoryQty);
            for (String filed : queryFileds) {
                data.put(filed, object.get(filed));
            }
            data.put("billconfig", billConfig);
            result.add(data);
        }
        return result;
    }

    /**
     * Groups the usable purchase bill configurations by business-node grade, giving one list of
     * configurations per grade.
     */
    public static Map<String, List<DynamicObject>> queryInventoryScope(String yemStocktype) {
        Map<String, List<DynamicObject>> result = new HashMap<>();
        // 查询采购业务节点
        Map<String, List<String>> businessNode = queryBusinessNode(true);
        // 过滤出所有可用的单据配置
        QFilter qfilter = new QFilter("enable", "=", "1");
        // Only enabled, status-C configurations in group CG are considered. Business nodes are
        // also read for purchase only.
        qfilter.and(new QFilter("status", "=", "C"));
        qfilter.and(new QFilter("group.number", "=", "CG"));
        // "A" keeps business bills that are not system bills, and "B" keeps business bills that
        // are system bills. Any other value adds neither condition, so all CG configurations
        // qualify.
        if ("A".equals(yemStocktype)) {
            qfilter.and(new QFilter("yem_isbusbill", "=", true));
            qfilter.and(new QFilter("yem_issysbill", "=", false));
        } else if ("B".equals(yemStocktype)) {
            qfilter.and(new QFilter("yem_isbusbill", "=", true));
            qfilter.and(new QFilter("yem_issysbill", "=", true));
        }

        // The select list includes the dimension entry (ppwd) and the deduction entry (cxsjy),
        // because queryInventoryBillData reads both from every configuration returned here.
        String selectfields = DynamicObjectUtil.getSelectfields(matchBillConfig, true);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, matchBillConfig, "yem_pa_cxppdjpz_ppwd", false);
        selectfields = DynamicObjectUtil.getEntrySelectfields(selectfields, matchBillConfig, "yem_pa_cxppdjpz_cxsjy", false);
        Set<String> nodegrades = businessNode.keySet();
        // 把单据配置过滤出来
        for (String nodegrade : nodegrades) {
            // The configurations kept for a grade are those whose inventory node number is one of
            // that grade's node numbers.
            List<String> nodeNumber = businessNode.get(nodegrade);
            QFilter filter2 = new QFilter("yem_inventorynode.number", "in", nodeNumber);
            DynamicObject[] load = BusinessDataServiceHelper.load(matchBillConfig, selectfields, new QFilter[] { filter2, qfilter });
            // Every grade found among the nodes gets a key, and a grade with no matching
            // configuration gets an empty list.
            result.put(nodegrade, Arrays.asList(load));
        }
        return result;
    }

    /**
     * <p>Description: 根据业务节点级别查询业务节点 </p>
     */
    public static Map<String, List<String>> queryBusinessNode(Boolean isPur) {
        // Reads enabled, status-C business nodes of one group. isPur true selects CG and false
        // selects XS, and it must not be null.
        List<QFilter> qfilter = new ArrayList<>();
        qfilter.add(new QFilter("enable", "=", "1"));
        qfilter.add(new QFilter("status", "=", "C"));

        String groupNUmber = isPur ? "CG" : "XS";
        qfilter.add(new QFilter("group.number", "=", groupNUmber));

        DataSet data = ORM.create().queryDataSet(algoKey, "yem_pa_businessnode", "number,yem_nodegrade", qfilter.toArray(new QFilter[] {}));
        Map<String, List<String>> result = new HashMap<>();
        // The DataSet is converted through a copy and then read row by row.
        DynamicObjectCollection col = ORM.create().toPlainDynamicObjectCollection(data.copy());
        // Node numbers are grouped by grade. For example, nodes N1 and N2 at grade 1 and N3 at
        // grade 3 give {"1": [N1, N2], "3": [N3]}.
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
     * <p>Description: 获取单据配置的数据过滤条件</p>
     */
    public static List<QFilter> getBillConfigFilter(DynamicObject billConfig) {
        // Turns the configuration's saved filter into query conditions for the bill entity. A
        // blank filter gives an empty list, and the returned list is new and mutable.
        List<QFilter> result = new ArrayList<>();
        String yemFiltergird = billConfig.getString("yem_filtergird");
        String configNumber = billConfig.getString("number");
        // The configuration number is read as an entity name to get metadata, so it must name an
        // existing entity type.
        MainEntityType billType = EntityMetadataCache.getDataEntityType(configNumber);
        // The filter is stored as JSON and parsed into a FilterCondition. If parsing yields null,
        // no conditions are added.
        if (!StringUtils.isBlank(yemFiltergird)) {
            FilterCondition filterCondition = (FilterCondition) SerializationUtils.fromJsonString(yemFiltergird, FilterCondition.class);
            if (filterCondition != null) {
                // 构建查询条件，得到集合
                FilterBuilder fBuilder = new FilterBuilder(billType, filterCondition);
                // buildFilter must run before getQFilters so the condition has been translated
                // into QFilters against the entity type.
                fBuilder.buildFilter();
                result.addAll(fBuilder.getQFilters());
            }
        }
        return result;
    }

    /**
     * <p>Description: 创建 匹配信息 </p>
     * yem_procurebill 采购单
     * yem_procurebillno 采购单号
     * yem_procurebillid 采购单id
     * yem_procurebillrowid 采购单row
     * yem_businessnode_p 起始节点
     * yem_mainbillkey_p 主体单据,yem_mainbillno_p,yem_mainbillid_p,yem_mainbillentryid_p
     * yem_srcbillkey_p 来源单据,yem_srcbillno_p,yem_srcbillid_p,yem_srcbillentryid_p
     */
    public static DynamicObject createMatchRelation(Map<String, Object> data, String matchendNumber, String scenario) {
        // Builds a new match relation from a merged data map holding both purchase (_p) and sale
        // (_s) values. It is only built and returned here; nothing in this method saves it.
        DynamicObject matchRelationBill = BusinessDataServiceHelper.newDynamicObject(matchRelation);
        matchRelationBill.set("billstatus", "A");
        matchRelationBill.set("org", data.get("yem_org"));
        matchRelationBill.set("uav6_department", data.get("yem_department"));
        matchRelationBill.set("yem_matchtime", new Date());
        matchRelationBill.set("yem_materiel", data.get("yem_materiel"));
        matchRelationBill.set("yem_unit", data.get("yem_unit"));
        // The original and remaining matched quantities both start at yem_pqty. Later charge-offs
        // work from the remaining one.
        matchRelationBill.set("yem_matchqty", data.get("yem_pqty"));
        matchRelationBill.set("yem_newmatchqty", data.get("yem_pqty"));
        matchRelationBill.set("yem_scenario", scenario);
        // The match end is looked up by number. When none is found the field stays unset.
        DynamicObject[] matchends = BusinessDataServiceHelper.load("yem_pa_matchend", "id,name", new QFilter[] { new QFilter("number", "=", matchendNumber) });
        if(matchends.length>0){
            matchRelationBill.set("yem_pa_matchend", matchends[0]);
        }
        matchRelationBill.set("yem_ischang", data.get("yem_ischang"));
        matchRelationBill.set("yem_iscomputing", false);
        DynamicObject pBusinessnode = (DynamicObject) data.get("yem_businessnode_p");
        // Both business nodes must be present in data, since they are dereferenced. Each is
        // reloaded in full by primary key so its yem_nodegrade can be read.
        pBusinessnode = BusinessDataServiceHelper.loadSingle(pBusinessnode.getPkValue(), pBusinessnode.getDynamicObjectType().getName());
        matchRelationBill.set("yem_businessnode_p", pBusinessnode);
        matchRelationBill.set("yem_batchno", data.get("yem_batchno"));
        matchRelationBill.set("yem_warehouse", data.get("yem_pwarehouse"));
        matchRelationBill.set("yem_procurebill", data.get("yem_procurebill"));
        matchRelationBill.set("yem_procurebillno", data.get("yem_procurebillno"));
        // A missing bill id or row id is stored as 0 instead of null.
        matchRelationBill.set("yem_procurebillid", data.getOrDefault("yem_procurebillid", 0L));
        matchRelationBill.set("yem_procurebillrowid", data.getOrDefault("yem_procurebillrowid", 0L));
        // At grade 1 the purchase bill itself is the main bill, so the main-bill fields repeat its
        // key, number and ids. At other grades the main bill is copied from data.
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

        // 关联销售单据 yem_salebill 销售单 yem_salebillno 销售单号
        // yem_salebillid 销售单id yem_salebillrowid 行id
        // yem_businessnode_s 起始节点 yem_mainbillkey_s 主体单据,yem_mainbillno_s,yem_mainbillid_s,yem_mainbillentryid_s
        // yem_srcbillkey_s 来源单据,yem_srcbillno_s,yem_srcbillid_s,yem_srcbillentryid_s
        DynamicObject sBusinessnode = (DynamicObject) data.get("yem_businessnode_s");
        // The sale side follows the same rule. A grade-1 sale node makes the sale bill its own
        // main bill, otherwise the _s main-bill values from data are used.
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

        // Apart from the matched quantities, the returned relation carries billstatus A and
        // yem_iscomputing false.
        return matchRelationBill;
    }

    /**
     * Returns the value under key cast to DynamicObject, or null when the key is absent. A
     * non-DynamicObject value would throw ClassCastException.
     */
    private DynamicObject mapGetOrDefaultDyn(Map<String, Object> data, String key) {
        DynamicObject result = null;
        if (data.containsKey(key)) {
            result = (DynamicObject) data.get(key);
        }
        return result;
    }

    /**
     * <p>Description: 创建负向匹配信息</p>
     */
    public static DynamicObject createMinusMatchRelation(Boolean ispur, Long matchRelationId, BigDecimal computingQty, String thisBillKey, Long thisBillId, Long thisBillEntryId, String scenario) {
        // Returns null when the relation id does not exist, when the chargeoff operation fails, or
        // when no matching charge-off record can be found afterwards.
        boolean exists = QueryServiceHelper.exists(matchRelation, new QFilter[] { new QFilter("id", "=", matchRelationId) });
        if (!exists) {
            return null;
        } else {
            DynamicObject matchRelationBill = BusinessDataServiceHelper.loadSingle(matchRelationId, matchRelation);
            // The relation is charged off through the chargeoff operation. The relation this
            // method returns is then looked up by that operation's first successful primary key.
            OperationResult chargeoff = OperationServiceHelper.executeOperate("chargeoff", matchRelation, new DynamicObject[] { matchRelationBill }, OperateOption.create());
            if (chargeoff.isSuccess()) {
                List<Object> successPkIds = chargeoff.getSuccessPkIds();
                // Only the first successful pk is used, since a single relation was submitted.
                Object successPkId = successPkIds.get(0);
                List<QFilter> filters = new ArrayList<>();
                // The record sought has that pk as yem_srcbillid, is marked computing and has zero
                // remaining quantity.
                filters.add(new QFilter("yem_srcbillid", "=", successPkId));
                filters.add(new QFilter("yem_iscomputing", "=", true));
                filters.add(new QFilter("yem_newmatchqty", "=", BigDecimal.ZERO));
                boolean exist = QueryServiceHelper.exists(matchRelation, filters.toArray(new QFilter[] {}));
                if (!exist) {
                    return null;
                } else {
                    // The charge-off record is loaded again and reset to status A, with
                    // computingQty written into both its matched and remaining quantities.
                    DynamicObject chargeoffBill = BusinessDataServiceHelper.loadSingle(matchRelation, filters.toArray(new QFilter[] {}));
                    chargeoffBill.set("billstatus", "A");
                    chargeoffBill.set("yem_matchtime", new Date());
                    // For example, a computingQty of 5 sets both yem_matchqty and yem_newmatchqty
                    // to 5 on the returned record.
                    chargeoffBill.set("yem_matchqty", computingQty);
                    chargeoffBill.set("yem_newmatchqty", computingQty);

                    // The purchase side records only the entry id. The sale side records key, bill
                    // id and entry id, which unMatchRelation later finds through
                    // yem_computingidpur or yem_computingidsale.
                    if (ispur) {
                        chargeoffBill.set("yem_computingidpur", thisBillEntryId);
                    } else {
                        chargeoffBill.set("yem_computbillkeysale", thisBillKey);
                        chargeoffBill.set("yem_computbillidsale", thisBillId);
                        chargeoffBill.set("yem_computingidsale", thisBillEntryId);
                    }
                    chargeoffBill.set("yem_scenario", scenario);

                    // The record is returned unsaved, so the caller must save it for the changes
                    // to persist.
                    return chargeoffBill;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * <p>Description: 取消匹配信息</p>
     */
    public static Boolean unMatchRelation(Boolean isPur, String billKey, Long billId, Long billEntryID) {
        // Collects two groups of relation ids and deletes them all in one operation: relations
        // where this row is the purchase or sale party, and computing relations whose computing id
        // is this entry id.
        QFilter filter = null;
        if (isPur) {
            filter = new QFilter("yem_procurebill.number", "=", billKey);
            filter = filter.and(new QFilter("yem_procurebillid", "=", billId));
            filter = filter.and(new QFilter("yem_procurebillrowid", "=", billEntryID));
        } else {
            filter = new QFilter("yem_salebill.number", "=", billKey);
            filter = filter.and(new QFilter("yem_salebillid", "=", billId));
            filter = filter.and(new QFilter("yem_salebillrowid", "=", billEntryID));
        }
        // isPur must not be null. The bill key, bill id and entry id are all applied, even when
        // null.
        DynamicObject[] billRelation = BusinessDataServiceHelper.load(matchRelation, "id", new QFilter[] { filter });
        // The second query finds charge-off records created for this entry through
        // createMinusMatchRelation, matched by entry id only.
        filter = new QFilter("yem_iscomputing", "=", true);
        if(isPur){
            filter = filter.and(new QFilter("yem_computingidpur", "=", billEntryID));
        }else{
            filter = filter.and(new QFilter("yem_computingidsale", "=", billEntryID));
        }

        DynamicObject[] srcRelation = BusinessDataServiceHelper.load(matchRelation, "id", new QFilter[]{filter});
        // An id found by both queries is added twice.
        List<Object> datas = new ArrayList<>();
        for (DynamicObject bill : billRelation) {
            datas.add(bill.getLong("id"));
        }

        for (DynamicObject bill : srcRelation) {
            datas.add(bill.getLong("id"));
        }

        OperateOption.create();
        // The result is the success flag of the single delete operation over every collected id.
        OperationResult deleteResult = OperationServiceHelper.executeOperate("delete", matchRelation, datas.toArray(), OperateOption.create());
        return deleteResult.isSuccess();
    }


    /**
     * 将销售订单或者采购订单匹配上的库存信息组成一个map集合
     * @param NodeConfiguration 业务节点配置
     * @param dataEntity        销售订单或者采购订单
     * @param entryRowId        匹配上的订单行
     * @return 返回业务节点信息的map
     *         key         :value
     *         yem_qty               数量
     *         yem_srcbillkey_s      来源单据编号
     *         yem_srcbillno_s       来源单据 单据号
     *         yem_srcbillid_s       来源单据 id
     *         yem_srcbillentryid_s  来源单据 分录id
     *         yem_mainbillkey_s     主体单据编号
     *         yem_mainbillno_s      主体单据单据号
     *         yem_mainbillid_s      主体单据id
     *         yem_mainbillentryid_s 主体单据 分录id
     *         以及匹配维度字段
     */
    public Map<String,Object> getNodeInformation(DynamicObject NodeConfiguration,DynamicObject dataEntity,Long entryRowId){
        // Reads a loaded bill's header and entry values into a map, using the configuration's
        // field paths and renaming each one to a fixed sale-side (_s) key or a match-field number.
        Map<String,Object> resultMap = new HashMap<>();
        // fieldnum is keyed by field path, so two settings holding the same path keep only the key
        // put last.
        Map<String,String> fieldnum = new HashMap<>();
        //获取数量字段
        fieldnum.put(NodeConfiguration.getString("yem_qtyfiledkeys"),   "yem_qty");                   //库存

        //上级业务节点
        //来源单据编号
        fieldnum.put(NodeConfiguration.getString("yem_srcnum")      ,   "yem_srcbillkey_s");           //上级来源单据编号
        //单据号
        fieldnum.put(NodeConfiguration.getString("yem_srcbillnonum"),   "yem_srcbillno_s");            //上级来源单据号
        //单据id
        fieldnum.put(NodeConfiguration.getString("yem_srcidnum")    ,   "yem_srcbillid_s");            //上级来源单据IDKEY
        //单据关联行id
        fieldnum.put(NodeConfiguration.getString("yem_srcentityidnum"), "yem_srcbillentryid_s");       //上级来源单据关联行id
        //主要单据编号
        fieldnum.put(NodeConfiguration.getString("yem_mainbillnum") ,   "yem_mainbillkey_s");          //上级主要单据编号
        //主要单据号
        fieldnum.put(NodeConfiguration.getString("yem_mainbillnonum"),  "yem_mainbillno_s");           //上级主要单据号
        //主要单据id
        fieldnum.put(NodeConfiguration.getString("yem_mainbillidnum"),  "yem_mainbillid_s");           //上级主要单据id
        //主要单据业务id
        fieldnum.put(NodeConfiguration.getString("yem_maientityidnum"), "yem_mainbillentryid_s");      //上级主要单据行业务id
        //获取物料属性维度 F7属性
        for (DynamicObject dynamicObject : NodeConfiguration.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd")) {
            // Dimension rows are all included here. A row without a match field would fail on the
            // null reference.
            String yemQentityfieldid = dynamicObject.getString("yem_entityfieldid");
            String fieldkey = dynamicObject.getDynamicObject("yem_matchfieldlib").getString("number");
            fieldnum.put(yemQentityfieldid, fieldkey);
        }

        // Each path is split on dots. For example, "entry.qty" gives first part "entry" and last
        // part "qty", while "billno" gives "billno" for both.
        for (String entityfield : fieldnum.keySet()) {
            String[] split = entityfield.split("\\.");
            String firstPart = split.length > 0 ? split[0] : null;
            String lastPart = split.length > 0 ? split[split.length - 1] : null;
            String fieldkey = fieldnum.get(entityfield);

            // A path with a dot is read from the named entry collection. Any middle parts of a
            // longer path are not used.
            if(!firstPart.equals(lastPart)){
                // 分录字段：取与 entryRowId 匹配的行的值
                DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(firstPart);
                // For entry fields only the row whose id equals entryRowId supplies the value.
                for (DynamicObject row : entry) {
                    // The row id is boxed to compare with entryRowId. If no row matches, the key
                    // stays absent from the result.
                    if (Long.valueOf(row.getLong("id")).equals(entryRowId)) {
                        resultMap.put(fieldkey, row.get(lastPart));
                    }
                }
            }
            // A path without a dot is a header field and is read from dataEntity directly.
            if(firstPart.equals(lastPart)){
                resultMap.put(fieldkey, dataEntity.get(lastPart));
            }
        }
        return resultMap;
    }





    /**
     * 将采购订单/销售订单行的节点信息组成一个map集合，物料对应的值为分录中的物料
     * @param matchConfig 匹配配置
     * @param entity              销售订单或者采购订单
     * @param entryRowId         销售订单或者采购订单的分录id
     * @return 返回节点信息的map，未找到分组或分录行时返回null
     */
    public static Map<String,Object> createNodeInfo(DynamicObject matchConfig, DynamicObject entity, Long entryRowId) {
        // Builds the map for one order row: field paths from the configuration, resolved to the
        // row's values. The keys follow the relation naming used by createMatchRelation. It
        // returns null when the configuration has no group or the row is not found.
        DynamicObject group = matchConfig.getDynamicObject("group");
        if(YEM.isEmpty(group)){
            return null;
        }

        String groupNumber = group.getString("number");
        //获取_号字符
        String ps = "XS".equals(groupNumber)? "s" : "p";
        String saleOrProcure = "XS".equals(groupNumber)?"sale":"procure";
        Map<String,Object> relationship=new HashMap<>();

        //上级业务节点
        //来源单据编号
        relationship.put("yem_srcbillkey_"+ps,   matchConfig.getString("yem_srcnum"));
        //单据号
        relationship.put("yem_srcbillno_"+ps,  matchConfig.getString("yem_srcbillnonum"));
        //单据id
        relationship.put("yem_srcbillid_"+ps,   matchConfig.getString("yem_srcidnum"));
        //单据关联行id
        relationship.put("yem_srcbillentryid_"+ps,   matchConfig.getString("yem_srcentityidnum"));
        //主要单据编号
        relationship.put("yem_mainbillkey_"+ps,  matchConfig.getString("yem_mainbillnum"));
        //主要单据号
        relationship.put("yem_mainbillno_"+ps, matchConfig.getString("yem_mainbillnonum"));
        //主要单据id
        relationship.put("yem_mainbillid_"+ps, matchConfig.getString("yem_mainbillidnum"));
        //主要单据业务id
        relationship.put("yem_mainbillentryid_"+ps,   matchConfig.getString("yem_maientityidnum"));


        //销售单独有字段，如果当前单据为销售订单，在创建节点信息时需要创建订单的库存数量
        if("XS".equals(groupNumber)){
            // Only sale configurations map yem_pqty to the quantity path. It is resolved below
            // like every other entry.
            relationship.put("yem_pqty",matchConfig.getString("yem_qtyfiledkeys"));
        }
        //物料属性配置创建
        for(DynamicObject dynamicObject : matchConfig.getDynamicObjectCollection("yem_pa_cxppdjpz_ppwd") ){
             // Dimension rows are keyed by match-field number, so a match field numbered like one
             // of the keys above would replace it.
             String fieldkey   =      dynamicObject.getDynamicObject("yem_matchfieldlib").getString("number");
             String fieldId     =      dynamicObject.getString("yem_entityfieldid");
             relationship.put(fieldkey,fieldId);
        }
        //物料属性配给值创建
        String  materielField =  (String) relationship.get("yem_materiel");
        // A dimension field numbered yem_materiel with a dotted path is required. The text before
        // the first dot names the entry used to find the row.
        String  entryField = materielField.substring(0,materielField.indexOf("."));
        //获取行信息
        DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryField);
        // The primitive id is compared with the unboxed entryRowId, so entryRowId must not be
        // null.
        Optional<DynamicObject> infoOptional = entry.stream().filter(entryRow -> entryRow.getLong("id")==entryRowId).findFirst();
        DynamicObject row=infoOptional.orElse(null);
        if(YEM.isEmpty(row)){
            return null;
        }
        //对于物料字段与其他字段产生不同，如果当前物料为其他实体，需要取masterid
        relationship.forEach((key,value)->{
            // Each value is a field path at this point and is replaced by the row or header value
            // it names.
            String field = (String)value;
            // An empty path leaves the key mapped to null.
            if(field.isEmpty())
            {
                relationship.put(key,null);
            }
            else if(field.contains(".")){
                // Only the text after the first dot is kept. For example, "entry.material" is read
                // as "material" from the found row.
                field = field.substring(field.indexOf(".")+1);
                relationship.put(key,row.get(field));
                if("yem_materiel".equals(key)) {
                    DynamicObject object = row.getDynamicObject(field);
                    // When the material field refers to an entity other than bd_materiel, its
                    // masterid is stored instead of the object.
                    if (!"bd_materiel".equals(object.getDynamicObjectType().getName())) {
                        relationship.put(key, object.get("masterid"));
                    }
                }
            }
            else{
                // 表头字段
                relationship.put(key,entity.get(field));
            }
        });


        //单据号
        relationship.put("yem_"+saleOrProcure+"billno" , entity.get("billno"));
        //单据id
        relationship.put("yem_"+saleOrProcure+"billid", entity.get("id"));
        //单据业务id
        relationship.put("yem_"+saleOrProcure+"billrowid", row.get("id"));
        //业务节点
        relationship.put("yem_businessnode_"+ps, matchConfig.getDynamicObject("yem_inventorynode"));
        //当前单据配置
        relationship.put("yem_"+saleOrProcure+"bill", matchConfig);

        // Besides the resolved fields, the map carries the bill number, id and row id under sale
        // or procure keys, the configuration's inventory node and the configuration itself.
        return relationship;
    }


}
