/*
 * Generates lot numbers and serial numbers for bill entry rows from the code rules configured on
 * materials. getLotCode finds each eligible row's rule, through the material itself or, for the
 * forms listed in formIdToOrgFieldMap, through the material's inventory info under the row's
 * organization. It then builds a LotCodeRuleInfo of ordered parts for each row and groups rows
 * that share one serial counter. Under a distributed lock it reserves number ranges in
 * bd_lotcoderule_maxserial and joins the parts, returning a map from row seq to a number or to an
 * "ERROR"-prefixed message. getSnCodeNum builds one rule info the same way and returns a list of
 * size serial numbers. Keys from the caller's parameters are kept in instance fields set at the
 * start of each public call and read by the private helpers.
 */
package yem.wm.fw.common.module.bill.lotnum.utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.StringUtils;

public class LotCodeRuleProcessor {

    /**
     * The COL_ constants are the keys looked up in the caller's params map: the entry collection
     * name, the sub-entry name, and the material and lot field names on each row.
     */
    private static final String   COL_ENTRYFIELD      = "entryfield";
    private static final String   COL_SUBENTRYFIELD   = "subentryfield";
    private static final String   COL_MATERIAL        = "material";
    private static final String   COL_LOTMAP          = "lotmap";
    private static final String   BLANK               = " ";
    /**
     * These four fields are set at the start of getLotCode (getSnCodeNum sets only entryEntityKey)
     * and are read by the private helpers instead of being passed along, so an instance holds the
     * keys of its most recent call; getSnCodeNum works with materialKey and isSubEntry as the last
     * getLotCode call on the same instance left them, or as initialised.
     */
    private String                entryEntityKey      = "";
    private String                materialKey         = "";
    private String                lotKey              = "";
    private boolean               isSubEntry          = false;

    // 用于getLotCode()
    private static Map<String, String> formIdToOrgFieldMap = new HashMap<>(4);
    private static Log                 logger              = LogFactory.getLog(LotCodeRuleProcessor.class);

    static {
        // Forms listed here take the material's lot rule from its inventory info under the
        // organization stored in the mapped row field (inwardept or entryrecorg) instead of from
        // the material itself; getLotCode chooses its branch by whether the form id is a key here.
        formIdToOrgFieldMap.put("pom_mftorder", "inwardept");
        formIdToOrgFieldMap.put("pom_xmftorder", "inwardept");
        formIdToOrgFieldMap.put("om_mftorder", "inwardept");
        formIdToOrgFieldMap.put("om_xmftorder", "inwardept");
        formIdToOrgFieldMap.put("pm_om_purorderbill", "entryrecorg");
        formIdToOrgFieldMap.put("pm_om_wxpurorderbill", "entryrecorg");
        formIdToOrgFieldMap.put("prop_mftorder", "inwardept");
        formIdToOrgFieldMap.put("prop_xmftorder", "inwardept");
    }

    /**
     * 获取该表单的物料生成的批号
     * @param dataEntity 单据数据包
     * @param params 环境参数
     * @return 批号
     */
    public Map<Integer, String> getLotCode(DynamicObject dataEntity, Map<String, String> params) {
        // Only entryEntityKey is needed here to fetch the rows; the overload below reads it again
        // together with the other keys.
        entryEntityKey = params.get(COL_ENTRYFIELD);
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection(entryEntityKey);
        return getLotCode(dataEntity, entry, params);
    }

    /**
     * 获取该表单的物料生成的批号
     * @param dataEntity 单据数据包
     * @param entry 分录集合
     * @param params 环境参数
     * @return 批号
     */
    public Map<Integer, String> getLotCode(DynamicObject dataEntity, DynamicObjectCollection entry, Map<String, String> params) {
        entryEntityKey = params.get(COL_ENTRYFIELD);
        materialKey    = params.get(COL_MATERIAL);
        lotKey         = params.get(COL_LOTMAP);
        // isSubEntry is true when the named collection is not a top-level property of the bill,
        // meaning the rows passed in belong to a sub-entry of some entry row; the parent row's seq
        // then comes from params while rows are still keyed by their own seq.
        isSubEntry     = dataEntity.getDataEntityType().getProperties().get(entryEntityKey) == null;

        // lotCodeRuleMap holds one built rule info per row seq; propSeqMap groups the seqs that
        // draw from one serial counter; lotMap and materialNumMap hold each eligible row's rule
        // and material record; msgMap collects per-row errors.
        Map<Integer, LotCodeRuleInfo>   lotCodeRuleMap = new HashMap<>();
        Map<String, List<Integer>>      propSeqMap     = new HashMap<>();

        Map<Integer, DynamicObject>     lotMap         = new HashMap<>();
        Map<Integer, DynamicObject>     materialNumMap = new HashMap<>();
        Map<Integer, String>            msgMap         = new HashMap<>();
        long time1 = System.currentTimeMillis();
        String formId = dataEntity.getDataEntityType().getName();
        Map<Object, DynamicObject> ruleMaps;
        // 判断分录上是否有库存组织字段，有则特殊处理，一次查询物料的库存信息
        if (!formIdToOrgFieldMap.containsKey(formId)) {

            // 获取分录的编码规则
            ruleMaps = this.getAllCodeRules(entry);

            // 计算每行是否满足
            for (DynamicObject row : entry) {

                DynamicObject material = row.getDynamicObject(materialKey);
                // Rows with no material, or whose lot field already holds a value, are left out,
                // so an existing lot is not regenerated.
                if (material == null || StringUtils.isNotEmpty(row.getString(lotKey))) {
                    continue;
                }

                DynamicObject lotCodeRule = null;
                String msg = "";
                // getLotCodeRule returns null for a material without lot control, and such rows
                // are skipped; a thrown KDBizException (no rule id, or rule disabled) becomes an
                // error entry for that row instead of aborting the whole bill.
                try {
                    lotCodeRule = this.getLotCodeRule(material, ruleMaps, row.getInt("seq"));
                    if (lotCodeRule == null) {
                        continue;
                    }
                } catch (KDBizException ex) {
                    msg = ex.getMessage();
                }
                // The material is recorded even for failed rows; only rows with a rule go into
                // lotMap and on to numbering.
                materialNumMap.put(row.getInt("seq"), material);
                if (StringUtils.isEmpty(msg)) {
                    lotMap.put(row.getInt("seq"), lotCodeRule);
                } else {
                    // The "ERROR" prefix marks a row's value as a message rather than a lot
                    // number; every failure in the result carries it.
                    msgMap.put(row.getInt("seq"), "ERROR" + msg);
                }
            }
        } else {
            // orgKey为存储库存组织的字段标识
            String orgKey = formIdToOrgFieldMap.get(formId);

            // 通过组织+物料master主键找到对应的物料库存信息
            Map<Object, Map<Object, DynamicObject>> orgToMaterialInvInfoMap = this.getInvOrgToInvMaterialInfo(entry, orgKey);

            // 获取分录的编码规则
            ruleMaps = this.getCodeRules(entry, orgToMaterialInvInfoMap, orgKey);

            // 计算每行是否满足
            this.dealWithLotRule(entry, materialNumMap, lotMap, msgMap, ruleMaps, orgToMaterialInvInfoMap, orgKey);
        }

        // In sub-entry mode every row uses the parent row's seq from params for SEQ items and
        // main-entry lookups; otherwise seq is set to each row's own seq inside the loop below.
        int seq = 0;

        if (this.isSubEntry) {
            seq = Integer.parseInt(params.get("seq"));
        }

        long time2 = System.currentTimeMillis();
        logger.info("封装" + entry.size() + "个物料对应的批号编码规则用时：" + (time2 - time1) + "ms");

        // When no row reached a rule, only the error messages (possibly none) are returned and no
        // lock is taken.
        if (lotMap.size() == 0) {
            return msgMap;
        }

        for (Map.Entry<Integer, DynamicObject> seqEntry : lotMap.entrySet()) {
            DynamicObject lotCodeRule      = seqEntry.getValue();
            Map<String, DynamicObject> ruleEntryMap = new HashMap<>();
            DynamicObjectCollection lotCodeRuleEntry = lotCodeRule.getDynamicObjectCollection("entryentity");
            // 获取启用的属性
            List<Object> lotItemIds = new ArrayList<>();
            // 判断是否关联的属性，是否启用
            boolean enableLotAttr = true;
            ILocaleString lotAttrName = null;

            // A disabled attribute anywhere in the rule discards the attributes collected so far
            // and stops the scan, and the row then gets an error naming that attribute instead of
            // a lot. A rule with no attribute rows leaves enableLotAttr true and is built with no
            // parts.
            for (DynamicObject row : lotCodeRuleEntry) {
                enableLotAttr = row.getBoolean("lotprop.enable");
                if (!enableLotAttr) {
                    lotAttrName = row.getLocaleString("lotprop.name");
                    lotItemIds.clear();
                    ruleEntryMap.clear();
                    break;
                }
                lotItemIds.add(row.get("lotprop.id"));
                ruleEntryMap.put(row.getString("lotprop.id"), row);
            }
            // Outside sub-entry mode seq follows each row; in sub-entry mode it keeps the parent
            // seq set above.
            if (!this.isSubEntry) {
                seq = seqEntry.getKey();
            }
            if (enableLotAttr) {
                // The row's own seq is passed as afterentitySeq; buildCodeInfo stores it as the
                // info's seq in sub-entry mode and seq otherwise, so the info's seq always equals
                // its key in lotCodeRuleMap, which setSerialNum relies on when it looks rows up.
                LotCodeRuleInfo codeInfo = this.buildCodeInfo(seq, seqEntry.getKey(), lotItemIds, ruleEntryMap, dataEntity, entry,
                    materialNumMap.get(seqEntry.getKey()), lotCodeRule);
                codeInfo.setRuleId(lotCodeRule.get("id"));
                codeInfo.setMatNumOnly(lotCodeRule.getBoolean("matnumonly"));
                codeInfo.setMaterialId(materialNumMap.get(seqEntry.getKey()).get("id"));
                lotCodeRuleMap.put(seqEntry.getKey(), codeInfo);
                // Only complete infos with a serial item take part in counter reservation;
                // complete infos without one are assembled from their fixed parts alone.
                if (codeInfo.isRight() && codeInfo.isHaveSerial()) {
                    setSerialSize(propSeqMap, codeInfo);
                }
            } else {
                msgMap.put(seqEntry.getKey(), "ERROR"
                    + String.format(ResManager.loadKDString("第%1$s行%2$s供应链编码规则的供应链编码属性未启用。", "LotCodeRuleProcessor_6", "bd-sbd-business", new Object[0]),
                        seqEntry.getKey(), lotAttrName));
            }
        }
        // Error messages are applied last, so a row with a message in msgMap reports that message
        // even if it also appears in the numbered result.
        Map<Integer, String> result = getLotCodeNum(lotCodeRuleMap, propSeqMap);
        result.putAll(msgMap);
        return result;
    }

    // 获取各行物料在库存组织下的物料库存信息
    private Map<Object, Map<Object, DynamicObject>> getInvOrgToInvMaterialInfo(DynamicObjectCollection entry, String orgKey) {
        // 看有几个库存组织，将其封装在Map中
        // key:库存组织主键   value:多个库存信息master主键
        Map<Object, Set<Object>> orgToMasterIds = new HashMap<>(entry.size());
        // Rows missing an org or a material are skipped; master ids are gathered per org in a set,
        // so each org is queried once and duplicate materials collapse, e.g. three rows over two
        // orgs cause two cache loads.
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            DynamicObject org = row.getDynamicObject(orgKey);
            DynamicObject material = row.getDynamicObject(materialKey);
            if (org == null || material == null) {
                continue;
            }
            Object orgid = org.get("id");
            Object masterId = material.get("masterid.id");
            Set<Object> set = orgToMasterIds.computeIfAbsent(orgid, k -> new HashSet<>());
            set.add(masterId);
        }
        // 将组织+物料传入，缓存查询该库存组织下的物料库存信息
        // key:库存组织主键   value:  key:masterid(物料主档主键)  value:该物料在库存组织下的物料信息
        Map<Object, Map<Object, DynamicObject>> orgToMaterialInvInfoMap = new HashMap<>(orgToMasterIds.size());
        for (Map.Entry<Object, Set<Object>> mapping : orgToMasterIds.entrySet()) {
            // The org's base-data filter is combined with the master-id list; the org id is cast
            // to Long, so it must be a long primary key. The cache load returns records keyed by
            // their own id, which are re-indexed by master id so rows can find them from their
            // material.
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialinventoryinfo", (Long) mapping.getKey());
            qFilter.and("masterid.id", "in", mapping.getValue());
            Map<Object, DynamicObject> map = new HashMap<>(16);
            Map<Object, DynamicObject> materialDymLoad = BusinessDataServiceHelper.loadFromCache("bd_materialinventoryinfo", qFilter.toArray());
            for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : materialDymLoad.entrySet()) {
                DynamicObject invInfo = dynamicObjectEntry.getValue();
                if (invInfo != null) {
                    Object masterid = invInfo.get("masterid.id");
                    map.put(masterid, invInfo);
                }
            }
            // Every org with at least one row carrying a material gets an entry, which may be an
            // empty map when no inventory info exists for it.
            orgToMaterialInvInfoMap.put(mapping.getKey(), map);
        }
        return orgToMaterialInvInfoMap;
    }

    /**
     * Mirrors the per-row loop of the plain branch in getLotCode but swaps the row's material for
     * its inventory info record under the row's org, so lot control and the rule id come from that
     * record; rows without an org, without a material, with a filled lot, or without inventory
     * info are skipped.
     */
    private void dealWithLotRule(DynamicObjectCollection entry, Map<Integer, DynamicObject> materialNumMap, Map<Integer, DynamicObject> lotMap,
                                 Map<Integer, String> msgMap, Map<Object, DynamicObject> ruleMaps, Map<Object, Map<Object, DynamicObject>> orgToMaterialInvInfoMap, String orgKey) {
        for (int i = 0; i < entry.size(); i++) {
            DynamicObject row = entry.get(i);
            DynamicObject org = row.getDynamicObject(orgKey);
            if (org == null) {
                continue;
            }
            // The lookup can be null only for an org whose rows all lacked a material, and such
            // rows leave at the null check below before the map is used.
            Map<Object, DynamicObject> masterIdToInvInfoMapping = orgToMaterialInvInfoMap.get(org.getPkValue());
            DynamicObject material = row.getDynamicObject("material");
            if (material == null || StringUtils.isNotEmpty(row.getString(lotKey))) {
                continue;
            }
            // From here on material is the inventory info record, which is also what goes into
            // materialNumMap and supplies the material id and name later.
            material = masterIdToInvInfoMapping.get(material.get("masterid.id"));
            if (material == null) {
                continue;
            }
            DynamicObject lotCodeRule = null;
            String msg = "";
            try {
                lotCodeRule = this.getLotCodeRule(material, ruleMaps, row.getInt("seq"));
                if (lotCodeRule == null) {
                    continue;
                }
            } catch (KDBizException ex) {
                msg = ex.getMessage();
            }
            materialNumMap.put(row.getInt("seq"), material);
            if (StringUtils.isEmpty(msg)) {
                lotMap.put(row.getInt("seq"), lotCodeRule);
            } else {
                msgMap.put(row.getInt("seq"), "ERROR" + msg);
            }
        }
    }

    /**
     * 获取该表单的物料生成的序列号编码
     * @param dataEntity  单据数据包
     * @param returnParam 环境参数
     * @return 序列号
     */
    public List<String> getSnCodeNum(DynamicObject dataEntity, Map<String, Object> returnParam) {
        entryEntityKey = (String) returnParam.get(COL_ENTRYFIELD);
        // seq and size are unboxed from params, so they must be present as Integers;
        // afterentitySeq defaults to 0 when absent.
        int seq = (int) returnParam.get("seq");
        int afterentitySeq = 0;
        if (returnParam.get("afterentitySeq") != null) {
            afterentitySeq = (int) returnParam.get("afterentitySeq");
        }
        String subEntryEntityKey;
        boolean hasSubEntry = false;
        if (returnParam.containsKey(COL_SUBENTRYFIELD)) {
            hasSubEntry = true;
            subEntryEntityKey = (String) returnParam.get(COL_SUBENTRYFIELD);
        } else {
            subEntryEntityKey = "";
        }
        // snrule only supplies the primary key; the full rule with its attribute rows is loaded
        // from the database.
        DynamicObject snRule = (DynamicObject) returnParam.get("snrule");
        DynamicObject material = (DynamicObject) returnParam.get(COL_MATERIAL);
        int size = (int) returnParam.get("size");

        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(snRule.getPkValue(), "bd_lotcoderule");
        // 序列号编码属性类型
        Map<String, DynamicObject> ruleEntryMap = new HashMap<>();
        DynamicObjectCollection lotCodeRuleEntry = codeRule.getDynamicObjectCollection("entryentity");
        List<Object> lotItemIds = new ArrayList<>();

        for (DynamicObject row : lotCodeRuleEntry) {
            lotItemIds.add(row.get("lotprop.id"));
            ruleEntryMap.put(row.getString("lotprop.id"), row);
        }
        //如果当前行物料序列号编码规则包含子分录字段提示异常
        if (hasSubEntry) {
            // When a sub-entry key is supplied, each attribute item of the rule is checked, and
            // generation is refused if any of its bill-field mappings points at that sub-entry.
            Map<Object, DynamicObject> items = getLotCodeItems(lotItemIds.toArray());
            for (Map.Entry<Object, DynamicObject> obj : items.entrySet()) {
                long count = obj.getValue().getDynamicObjectCollection("entryentity").stream().filter(ix -> ix.getString("entryentityid").equals(subEntryEntityKey)).count();
                if (count > 0) {
                    throw new KDBizException(ResManager.loadKDString("当前行物料序列号编码规则包含子分录字段，请重新配置不包含子分录字段的序列号编码规则。", "LotCodeRuleProcessor_8", "bd-sbd-business", new Object[0]));
                }
            }
        }

        LotCodeRuleInfo codeInfo = buildCodeInfo(seq, afterentitySeq, lotItemIds, ruleEntryMap, dataEntity, lotCodeRuleEntry, material, codeRule);
        codeInfo.setRuleId(codeRule.get("id"));
        codeInfo.setMatNumOnly(codeRule.getBoolean("matnumonly"));
        codeInfo.setMaterialId(material.get("id"));

        Map<Integer, LotCodeRuleInfo> codeRuleMap = new HashMap<>();
        // The single info is stored under key 0, which is the first of the seqs 0..size-1 below,
        // so setMaxSerialNum reads this info.
        codeRuleMap.put(0, codeInfo);

        Map<String, List<Integer>> propSeqMap = new HashMap<>();
        // 判断序列号编码是否正确
        if (codeInfo.isRight() && codeInfo.isHaveSerial()) {
            //序号
            List<Integer> seqs = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                seqs.add(i);
            }
            propSeqMap.put(codeRule.getString("id"), seqs);
            Integer serialNum = 0;
            long begin = System.currentTimeMillis();
            // The distributed lock serialises the read and update of the stored maximum among
            // serial-number calls; it is released when the try-with-resources block ends, before
            // the strings are built.
            try (DLock lock = DLock.create("bd/sbd/sncoderule")) {
                lock.lock();
                long end = System.currentTimeMillis();
                logger.info("获取锁的时间：" + (end - begin) + "ms");
                try {
                    // propSeqMap has exactly one entry here, so iterator().next() yields the
                    // 0..size-1 list.
                    serialNum = setMaxSerialNum(codeRuleMap, propSeqMap.values().iterator().next());
                    long end1 = System.currentTimeMillis();
                    logger.info("设置最大流水号的时间：" + (end1 - end) + "ms");
                } catch (Exception ex) {
                    throw new KDBizException(ex.getMessage());
                }
            }
            List<String> snNums = new ArrayList<>(size);
            StringBuilder numsb = new StringBuilder();
            // Each of the size iterations yields one number: parts with empty values are dropped,
            // a part's separator is written before it whenever something precedes it, and the
            // serial part advances by step and is left-padded with zeros to the rule length. For
            // example a part "AB" and a length-4 serial with separator "/", base 6 and step 1 give
            // "AB/0007", then "AB/0008".
            for (int i = 0; i < size; ) {
                numsb.setLength(0);
                for (LotCodeRuleEntryInfo row : codeInfo.getEntry()) {
                    if (StringUtils.isEmpty(row.getPropValue())) {
                        continue;
                    }
                    if (numsb.length() > 0) {
                        numsb.append(row.getSplitsign());
                    }
                    if (row.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
                        serialNum += codeInfo.getStep();
                        String seNum = serialNum.toString();
                        // A serial longer than the configured length is neither padded nor cut,
                        // since max is then zero or negative.
                        int max = codeInfo.getLenth() - seNum.length();
                        for (int j = 0; j < max; j++) {
                            numsb.append('0');
                        }
                        numsb.append(seNum);
                    } else {
                        numsb.append(row.getPropValue());
                    }
                }
                snNums.add(numsb.toString());
                i++;
            }
            return snNums;
        } else if (!codeInfo.isHaveSerial()) {
            throw new KDBizException(ResManager.loadKDString("编码规则未配置流水号，无法生成序列号。", "LotCodeRuleProcessor_9", "bd-sbd-business", new Object[0]));
        } else {
            throw new KDBizException(codeInfo.getMsg());
        }
    }

    /**
     * 获取该表单的物料生成的序列号编码
     * @param dataEntity 单据数据包
     * @param entry      分录集合
     * @param returnParam 环境参数
     * @return 序列号
     */
    public List<String> getSnCodeNum(DynamicObject dataEntity, DynamicObjectCollection entry, Map<String, Object> returnParam) {
        // Works like the overload above, except that no sub-entry check is made and every failure,
        // including a rule without a serial item, is reported with codeInfo's collected messages.
        entryEntityKey      = (String) returnParam.get(COL_ENTRYFIELD);
        int     seq                = (int) returnParam.get("seq");
        int     afterentitySeq     = 0;
        if (returnParam.get("afterentitySeq") != null) {
            afterentitySeq = (int) returnParam.get("afterentitySeq");
        }
        DynamicObject snRule        = (DynamicObject) returnParam.get("snrule");
        DynamicObject material      = (DynamicObject) returnParam.get(COL_MATERIAL);
        int     size           = (int) returnParam.get("size");

        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(snRule.getPkValue(), "bd_lotcoderule");
        // 序列号编码属性类型
        Map<String, DynamicObject>      ruleEntryMap    = new HashMap<>();
        DynamicObjectCollection         lotCodeRuleEntry= codeRule.getDynamicObjectCollection("entryentity");
        List<Object>                    lotItemIds      = new ArrayList<>();


        for (DynamicObject row : lotCodeRuleEntry) {
            lotItemIds.add(row.get("lotprop.id"));
            ruleEntryMap.put(row.getString("lotprop.id"), row);
        }

        LotCodeRuleInfo codeInfo = buildCodeInfo(seq, afterentitySeq, lotItemIds, ruleEntryMap, dataEntity, lotCodeRuleEntry, material, codeRule);
        codeInfo.setRuleId(codeRule.get("id"));
        codeInfo.setMatNumOnly(codeRule.getBoolean("matnumonly"));
        codeInfo.setMaterialId(material.get("id"));

        Map<Integer, LotCodeRuleInfo> codeRuleMap = new HashMap<>();
        codeRuleMap.put(0, codeInfo);

        Map<String, List<Integer>> propSeqMap = new HashMap<>();
        // 判断序列号编码是否正确
        if (codeInfo.isRight() && codeInfo.isHaveSerial()) {
            //序号
            List<Integer> seqs = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                seqs.add(i);
            }
            propSeqMap.put(codeRule.getString("id"), seqs);
            Integer serialNum = 0;
            long begin = System.currentTimeMillis();
            try (DLock lock = DLock.create("bd/sbd/sncoderule")) {
                lock.lock();
                long end = System.currentTimeMillis();
                logger.info("获取锁的时间：" + (end - begin) + "ms");
                try {
                    serialNum = setMaxSerialNum(codeRuleMap, propSeqMap.values().iterator().next());
                    long end1 = System.currentTimeMillis();
                    logger.info("设置最大流水号的时间：" + (end1 - end) + "ms");
                } catch (Exception ex) {
                    throw new KDBizException(ex.getMessage());
                }
            }
            List<String> snNums = new ArrayList<>(size);
            StringBuilder numsb = new StringBuilder();
            for (int i = 0; i < size;) {
                numsb.setLength(0);
                for (LotCodeRuleEntryInfo row : codeInfo.getEntry()) {
                    if (StringUtils.isEmpty(row.getPropValue())) {
                        continue;
                    }
                    if (numsb.length() > 0) {
                        numsb.append(row.getSplitsign());
                    }
                    if (row.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
                        serialNum += codeInfo.getStep();
                        String seNum = serialNum.toString();
                        int max = codeInfo.getLenth() - seNum.length();
                        for (int j = 0; j < max; j++) {
                            numsb.append('0');
                        }
                        numsb.append(seNum);
                    } else {
                        numsb.append(row.getPropValue());
                    }
                }
                snNums.add(numsb.toString());
                i++;
            }
            return snNums;
        } else {
            throw new KDBizException(codeInfo.getMsg());
        }
    }

    // 获取物料对应的编码规则
    private DynamicObject getLotCodeRule(DynamicObject material, Map<Object, DynamicObject> ruleMaps, int seq) {
        // Returns null for a material without lot control, which callers treat as needing no lot.
        // For a lot-controlled material, a missing or zero rule id and a disabled rule each throw,
        // with the row's seq in the message.
        DynamicObject rule = null;
        if (material.getBoolean("enablelot")) {
            Long pk = getRuleIdByMaterial(material);
            // pk == 0 unboxes the Long and so compares the value; the null check before it guards
            // that unboxing.
            if (pk == null || pk == 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行物料没有设置批号编码规则，请设置编码规则。", "LotCodeRuleProcessor_0",
                    "bd-sbd-business", new Object[0]), seq));
            }
            // ruleMaps was loaded from the rule ids that getAllCodeRules or getCodeRules collected
            // over the same rows with the same filters, so a non-zero id found here was part of
            // that load.
            rule = ruleMaps.get(pk);
            boolean enable = rule.getBoolean("enable");
            if (!enable) {
                throw new KDBizException(String.format(ResManager.loadKDString("第%s行物料的供应链编码规则未启用，请启用或者手动输入。", "LotCodeRuleProcessor_7",
                    "bd-sbd-business", new Object[0]), seq));
            }
        }
        return rule;
    }

    // 所有物料的编码规则，如若有相同的编码规则，只会存储一份
    private Map<Object, DynamicObject> getAllCodeRules(DynamicObjectCollection entry) {
        // Collects rule ids with the same row filters as the numbering loop so all rules come from
        // one cache load; the result is keyed by rule id, so rows sharing a rule share one record.
        List<Long> pks = new ArrayList<>();
        for (DynamicObject row : entry) {
            DynamicObject material = row.getDynamicObject(materialKey);
            if (material == null || StringUtils.isNotEmpty(row.getString(lotKey))) {
                continue;
            }
            if (material.getBoolean("enablelot")) {
                pks.add(getRuleIdByMaterial(material));
            }
        }
        // pks is a List<Long>, so remove(0L) boxes its argument and calls remove(Object), dropping
        // the first id equal to 0 rather than the element at index 0.
        pks.remove(0L);
        // With no ids left, an empty map is returned and the cache is not queried.
        if (pks.size() < 1) {
            return new HashMap<>();
        }
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), "bd_lotcoderule");
    }

    // 每个物料的编码规则
    private Map<Object, DynamicObject> getCodeRules(DynamicObjectCollection entry, Map<Object, Map<Object, DynamicObject>> orgToMaterialInvInfoMap, String orgKey) {
        // Same collection as getAllCodeRules, but the rule id is read from the row's inventory
        // info under its org, taken from the map built by getInvOrgToInvMaterialInfo, so that map
        // must be built first; rows without an org or inventory info are skipped.
        List<Long> pks = new ArrayList<>();
        for (DynamicObject row : entry) {
            DynamicObject material = row.getDynamicObject("material");
            DynamicObject org = row.getDynamicObject(orgKey);
            if (material == null || StringUtils.isNotEmpty(row.getString(lotKey)) || org == null) {
                continue;
            }
            Map<Object, DynamicObject> masterToMaterialInvMap = orgToMaterialInvInfoMap.get(org.getPkValue());
            material = masterToMaterialInvMap.get(material.get("masterid.id"));
            if (material == null) {
                continue;
            }
            if (material.getBoolean("enablelot")) {
                pks.add(getRuleIdByMaterial(material));
            }
        }
        pks.remove(0L);
        if (pks.size() < 1) {
            return new HashMap<>();
        }
        return BusinessDataServiceHelper.loadFromCache(pks.toArray(), "bd_lotcoderule");
    }


    /**
     * Rows share one serial counter when they have the same rule, the same accord value (propCol)
     * and, if the rule numbers per material, the same material id; these are concatenated into the
     * group key, e.g. rule 100 with propCol "A1" and no per-material numbering gives "A1100".
     */
    private void setSerialSize(Map<String, List<Integer>> propSeqMap, LotCodeRuleInfo codeInfo) {
        String firstKey = codeInfo.isMatNumOnly() ? codeInfo.getMaterialId().toString() : "";
        String key = firstKey + codeInfo.getPropCol() + codeInfo.getRuleId();
        List<Integer> seqs = propSeqMap.get(key);
        if (seqs == null) {
            seqs = new ArrayList<>();
            seqs.add(codeInfo.getSeq());
            propSeqMap.put(key, seqs);
        } else {
            seqs.add(codeInfo.getSeq());
        }
    }

    /**
     * Reservation and assignment run for every group inside one distributed lock, so no other
     * holder of the same lock can change the stored maxima between reading and saving; joining the
     * parts into strings happens after the lock is released.
     */
    private Map<Integer, String> getLotCodeNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, Map<String, List<Integer>> propSeqMap) {
        Map<Integer, String> resultMap = new HashMap<>();
        long begin = System.currentTimeMillis();
        try (DLock lock = DLock.create("bd/sbd/lotcoderule")) {
            lock.lock();
            long end = System.currentTimeMillis();
            logger.info("获取锁的时间：" + (end - begin) + "ms");
            // Any exception while reserving, including a start value that does not parse, is
            // rethrown as KDBizException with the same message, and try-with-resources still
            // releases the lock.
            try {
                begin = System.currentTimeMillis();
                // Each group reserves its range and writes its numbers before the next group is
                // read.
                for (List<Integer> seqs : propSeqMap.values()) {
                    Integer serialNum = setMaxSerialNum(lotCodeRuleMap, seqs);
                    setSerialNum(lotCodeRuleMap, seqs, serialNum);
                }
                end = System.currentTimeMillis();
                logger.info("设置最大流水号的时间：" + (end - begin) + "ms");
            } catch (Exception ex) {
                throw new KDBizException(ex.getMessage());
            }
        }
        // Incomplete infos yield "ERROR" plus their collected messages; the others have their
        // parts joined by buildLotCodeNum.
        for (Map.Entry<Integer, LotCodeRuleInfo> lotCodeRuleMapEntry : lotCodeRuleMap.entrySet()) {
            Integer seq = lotCodeRuleMapEntry.getKey();
            LotCodeRuleInfo info = lotCodeRuleMapEntry.getValue();
            if (info.isRight()) {
                resultMap.put(seq, buildLotCodeNum(info.getEntry()));
            } else {
                resultMap.put(seq, "ERROR" + info.getMsg());
            }
        }
        return resultMap;
    }

    /**
     * Hands out consecutive numbers from the reserved base: each row, in group order, adds its
     * step, and the number is zero-padded to the info's length and written into the first
     * SERIALNUM part, replacing the start value that buildCodeInfo put there. For example base 0,
     * step 2, length 3 over two rows gives "002" and "004".
     */
    private void setSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, List<Integer> seqs, Integer serialNum) {
        LotCodeRuleInfo info = lotCodeRuleMap.get(seqs.get(0));
        StringBuilder sbnum = new StringBuilder();
        for (int seq : seqs) {
            info = lotCodeRuleMap.get(seq);
            serialNum = serialNum + info.getStep();
            String seNum = serialNum.toString();
            sbnum.setLength(0);
            for (int i = 0; i < info.getLenth() - seNum.length(); i++) {
                sbnum.append('0');
            }
            sbnum.append(seNum);
            for (LotCodeRuleEntryInfo entry : info.getEntry()) {
                if (entry.getPropType() == LotCodeItemTypeEnum.SERIALNUM) {
                    entry.setPropValue(sbnum.toString());
                    break;
                }
            }
        }

    }

    /**
     * Reads the stored maximum for this group's rule, material (only when numbering per material)
     * and accord value (only when non-empty), reserves step × count numbers by saving the raised
     * maximum, and returns the value just below the first number to hand out. Without a stored
     * record, a new one starts from the rule's start value minus step, so the first number equals
     * the start value. For example start "1", step 1 and three rows return 0 and save 3; a later
     * call for two rows returns 3 and saves 5.
     */
    private Integer setMaxSerialNum(Map<Integer, LotCodeRuleInfo> lotCodeRuleMap, List<Integer> seqs) {
        LotCodeRuleInfo info = lotCodeRuleMap.get(seqs.get(0));
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("lotcoderule", "=", info.getRuleId()));
        if (info.isMatNumOnly()) {
            qfilters.add(new QFilter("material", "=", info.getMaterialId()));
        }
        if (StringUtils.isNotEmpty(info.getPropCol())) {
            qfilters.add(new QFilter("accordprop", "=", info.getPropCol()));
        }
        DynamicObject maxSerialEntity = BusinessDataServiceHelper.loadSingle("bd_lotcoderule_maxserial", "id,maxserial",
            qfilters.toArray(new QFilter[qfilters.size()]));
        Integer serialNum = 0;
        if (maxSerialEntity == null) {
            maxSerialEntity = new DynamicObject(MetadataServiceHelper.getDataEntityType("bd_lotcoderule_maxserial"));
            // settingvalue must parse as an integer after trimming; otherwise the
            // NumberFormatException reaches the callers' catch and becomes a KDBizException.
            serialNum = Integer.parseInt(info.getSettingValue().trim()) - info.getStep();
            maxSerialEntity.set("lotcoderule", info.getRuleId());
            maxSerialEntity.set("material", info.getMaterialId());
            maxSerialEntity.set("accordprop", info.getPropCol());
        } else {
            serialNum = maxSerialEntity.getInt("maxserial");
        }
        int maxSerialNum = serialNum + info.getStep() * seqs.size();
        maxSerialEntity.set("maxserial", maxSerialNum);
        SaveServiceHelper.save(new DynamicObject[] { maxSerialEntity });
        return serialNum;
    }

    /**
     * Joins the non-empty parts in rule order, writing each part's own separator before it unless
     * it comes first; a part whose value is empty adds neither value nor separator. For example
     * "AB" followed by "0007" with separator "-" gives "AB-0007".
     */
    private String buildLotCodeNum(List<LotCodeRuleEntryInfo> entry) {
        StringBuilder sb = new StringBuilder();

        for (LotCodeRuleEntryInfo row : entry) {
            if (StringUtils.isEmpty(row.getPropValue())) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(row.getSplitsign());
            }
            sb.append(row.getPropValue());
        }

        return sb.toString();
    }

    /**
     * Turns the rule's attribute rows into ordered parts with values for one row: seq feeds SEQ
     * items and other-entry lookups, and afterentitySeq picks the current entry's row. Failures
     * don't throw; they mark the info not right and append a message, so the caller can report
     * them per row.
     */
    private LotCodeRuleInfo buildCodeInfo(int seq, int afterentitySeq, List<Object> lotItemIds, Map<String, DynamicObject> ruleEntryMap, DynamicObject dataEntity,
                                          DynamicObjectCollection entrys, DynamicObject material, DynamicObject lotCodeRule) {
        LotCodeRuleInfo codeInfo = new LotCodeRuleInfo();
        String entityType = dataEntity.getDataEntityType().getName();
        // Item definitions are loaded in one cache call and looked up by the ids taken from the
        // rule rows, keeping the rule's order.
        Map<Object, DynamicObject> items = getLotCodeItems(lotItemIds.toArray());
        for (Object id : lotItemIds) {
            DynamicObject item = items.get(id);
            String type = item.getString("type");
            String endValue;
            Object pvalue = "";
            endValue = "";
            DynamicObject ruleRow = ruleEntryMap.get(id.toString());
            LotCodeItemTypeEnum iEnum = LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type);
            switch (iEnum) {
                case DATE:
                case TXT:
                    // A date or text item lists, per bill type, which field supplies its value;
                    // only the first mapping whose bill matches this form is read. Without a
                    // match, matchCurrentBill ends false and the value stays empty.
                    DynamicObjectCollection itemEntry = item.getDynamicObjectCollection("entryentity");
                    boolean matchCurrentBill = false;
                    for (DynamicObject irow : itemEntry) {
                        // 判断当前单据是否匹配单据类型，不匹配，设置值为空
                        matchCurrentBill = irow.getString("appbill.id").equals(entityType);
                        if (!matchCurrentBill) {
                            continue;
                        }
                        String prop = irow.getString("billfieldid");
                        try {
                            pvalue = getLotPropValue(dataEntity, entrys, seq, afterentitySeq, prop, irow);
                        } catch (KDBizException ex) {
                            codeInfo.setRight(false);
                            codeInfo.appendMsg(ex.getMessage());
                        }
                        break;
                    }

                    // A non-blank date value is formatted with the rule row's pattern; a non-blank
                    // text value is cut or padded by delUseMode.
                    if (pvalue != null && !StringUtils.isEmpty(pvalue.toString().trim())) {
                        if (iEnum == LotCodeItemTypeEnum.DATE) {
                            String format = ruleEntryMap.get(id.toString()).getString("format");
                            SimpleDateFormat sdf = new SimpleDateFormat(format);
                            // SimpleDateFormat.format(Object) accepts only a Date or a Number, so
                            // the mapped field must hold one of these.
                            endValue = sdf.format(pvalue);
                        } else {
                            endValue = delUseMode(pvalue.toString(), ruleRow);
                        }
                        break;
                    } else {
                        // A blank value is allowed when the item permits an empty lot part.
                        // Otherwise, if this bill did map a field, the info is marked wrong and
                        // continue moves on to the next item without adding a part; if no mapping
                        // matched, the item adds an empty part.
                        if (item.getBoolean("isnullgenlot")) {
                            endValue = "";
                            break;
                        }
                        if (matchCurrentBill) {
                            codeInfo.setRight(false);
                            codeInfo.appendMsg(
                                ResManager.loadKDString("物料【{0}】的供应链编码规则，没有获取到【{1}】属性。", "LotCodeRuleProcessor_1", "bd-sbd-business",
                                        new Object[] { getMatName(material), item.getString("name") }));
                            continue;
                        }
                        break;
                    }
                // The row number is the value, so in sub-entry mode it is the parent row's seq;
                // delUseMode can pad it, e.g. seq 7, length 3 and "0" padded in front give "007".
                case SEQ:
                    endValue = delUseMode(String.valueOf(seq), ruleRow);
                    break;
                // The serial settings are recorded, then control falls through to CONST, so the
                // part holds the start value until setSerialNum overwrites it with the assigned
                // number.
                case SERIALNUM:
                    codeInfo.setHaveSerial(true);
                    codeInfo.setSettingValue(ruleRow.getString("settingvalue"));
                    codeInfo.setLenth(ruleRow.getInt("length"));
                    codeInfo.setStep(ruleRow.getInt("step"));
                case CONST:
                    endValue = ruleRow.getString("settingvalue");
                    break;
                default:
                    break;
            }

            // 大小写处理
            endValue = delString2LowUp(endValue, iEnum, ruleRow.getString("formatvalue"));
            // isNumAccord marks parts whose values split the serial counter.
            LotCodeRuleEntryInfo entryInfo = new LotCodeRuleEntryInfo(seq, ruleRow.getString("entrysplitsign"), iEnum, endValue, ruleRow.getBoolean("isnumaccord"));
            codeInfo.getEntry().add(entryInfo);
            // The info's seq is its key in the caller's map: the row's own seq (afterentitySeq) in
            // sub-entry mode and seq otherwise.
            codeInfo.setSeq(isSubEntry ? afterentitySeq : seq);
        }
        // propCol concatenates the values of all accord parts, e.g. accord parts "A1" and "B2"
        // give "A1B2", so rows with different accord values get separate counters in setSerialSize
        // and setMaxSerialNum. It is only computed for a complete info, since incomplete infos are
        // never numbered.
        if (codeInfo.isRight()) {
            StringBuilder sb = new StringBuilder();
            for (LotCodeRuleEntryInfo entry : codeInfo.getEntry()) {
                if (entry.isNumAccord()) {
                    sb.append(entry.getPropValue());
                }
            }
            codeInfo.setPropCol(sb.toString());
        }
        return codeInfo;
    }

    /**
     * 获取编码属性在单据上对应字段的取值
     */
    private Object getLotPropValue(DynamicObject dataEntity, DynamicObjectCollection entrys, int seq, int afterentitySeq, String prop, DynamicObject irow) {
        // entryentityid names the collection holding the field: empty means a bill header field,
        // the current entry key means the current row, and any other key means a row of another
        // entry.
        String key = irow.getString("entryentityid");
        if (StringUtils.isNotEmpty(key)) {
            if (key.equalsIgnoreCase(entryEntityKey)) {
                // A two-segment material path such as material.xyz is rewritten to
                // material.masterid.xyz, so the attribute is read through the material's masterid
                // reference; longer paths are kept.
                if (prop.indexOf('.') > 0 && prop.indexOf(materialKey) == 0) {
                    String[] props = prop.split("\\.");
                    if (props.length == 2) {
                        prop = props[0] + ".masterid." + props[1];
                    }
                }
                // If the key is a top-level collection of the bill, it replaces the rows passed
                // in; otherwise the passed rows (a sub-entry) are used. The row is picked by the
                // 1-based afterentitySeq, and any failure, such as a bad field path or index,
                // becomes a KDBizException naming the field.
                if (dataEntity.getDataEntityType().getProperties().get(key) != null) {
                    entrys = dataEntity.getDynamicObjectCollection(key);
                }
                try {
                    return entrys.get(afterentitySeq - 1).get(prop);
                } catch (Exception ex) {
                    throw new KDBizException(
                        String.format(ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。", "LotCodeRuleProcessor_4",
                            "bd-sbd-business", new Object[0]), prop));
                }
            } else {
                // For another entry, sub-entry mode reads the bill's collection of that name, and
                // the row at seq - 1 is used, seq then being the parent row's seq; an empty
                // collection yields an empty value rather than an error.
                if (isSubEntry) {
                    entrys = dataEntity.getDynamicObjectCollection(key);
                }
                if (entrys.size() > 0) {
                    try {
                        return entrys.get(seq - 1).get(prop);
                    } catch (Exception ex) {
                        throw new KDBizException(String.format(
                            ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。", "LotCodeRuleProcessor_4", "bd-sbd-business",
                                    new Object[0]),
                            prop));
                    }
                }
                return "";
            }
        } else {
            try {
                return dataEntity.get(prop);
            } catch (Exception ex) {
                throw new KDBizException(
                    String.format(ResManager.loadKDString("供应链编码属性解析错误，请检查供应链编码属性%1$s字段设置是否正确。", "LotCodeRuleProcessor_4",
                        "bd-sbd-business", new Object[0]), prop));
            }
        }
    }

    /**
     * 将字符转大小写
     */
    private String delString2LowUp(String endValue, LotCodeItemTypeEnum iEnum, String formatvalue) {
        // Date parts keep their formatted text; other parts are lowered or raised according to the
        // format enum, and an empty, unknown or normal setting leaves the value unchanged.
        if (StringUtils.isNotEmpty(formatvalue)) {
            switch (iEnum) {
                case DATE:
                    break;
                default:
                    LotCodeFormatEnum key;
                    key = LotCodeFormatEnum.getLotCodeFormatEnumByValue(formatvalue);
                    if (key != null) {
                        switch (key) {
                            case LOW:
                                endValue = endValue.toLowerCase();
                                break;
                            case UP:
                                endValue = endValue.toUpperCase();
                                break;
                            case NORMAL:
                            default:
                                break;
                        }
                    }
                    break;
            }
        }

        return endValue;
    }

    // 按属性使用方式截取或补齐取值
    private String delUseMode(String value, DynamicObject ruleRow) {
        // CUT mode fits the value to the rule length: longer values keep the first characters when
        // cutstyle is true and the last ones otherwise, and shorter ones get addchar repeated once
        // per missing position, appended when addstyle is true and prefixed otherwise. For example
        // "12345" at length 3 keeps "123" or "345", and "7" with "0" prefixed gives "007". TOTAL
        // keeps the value unchanged; any other mode yields an empty string.
        String result ="";
        int ruleLength = ruleRow.getInt("length");
        switch (UseModeEnum.getUseModeEnumEnumByValue(ruleRow.getString("attusingmode"))) {
            case CUT:
                if (value.length() == ruleLength) {
                    return value;
                } else if (value.length() > ruleRow.getInt("length")) {
                    if (ruleRow.getBoolean("cutstyle")) {
                        result =value.substring(0, ruleLength);
                    } else {
                        result = value.substring(value.length() - ruleLength, value.length());
                    }
                    break;
                }
                StringBuilder endString = new StringBuilder();
                String settingvalue = ruleRow.getString("addchar");
                for (int i = 0; i < (ruleLength - value.length()); i++) {
                    endString.append(settingvalue);
                }
                if (ruleRow.getBoolean("addstyle")) {
                    result =value + endString;
                } else {
                    result =endString + value;
                }
                break;
            case TOTAL:
                result = value;
                break;
            default:
                break;
        }
        return result;

    }

    /**
     * Records from the inventory-info path carry their name on the master, so for that entity type
     * the name is read through masterid.
     */
    private String getMatName(DynamicObject material) {
        return material.getDynamicObjectType().getName().equals("bd_materialinventoryinfo") ? material.getString("masterid.name")
            : material.getString("name");
    }

    @SuppressWarnings("unused")
    private String getMatNumber(DynamicObject material) {
        return material.getDynamicObjectType().getName().equals("bd_materialinventoryinfo") ? material.getString("masterid.number")
            : material.getString("number");
    }

    /**
     * The rule id is read from the id of the lotcoderule reference, which exists on both material
     * and inventory-info records.
     */
    private Long getRuleIdByMaterial(DynamicObject material) {
        return material.getLong("lotcoderule_id");
    }

    /**
     * Returns lot code item definitions keyed by id, loaded through the cache.
     */
    private Map<Object, DynamicObject> getLotCodeItems(Object[] ids) {
        return BusinessDataServiceHelper.loadFromCache(ids, "bd_lotcodeitem");
    }

    @Deprecated
    public String buildExampleData(DynamicObjectCollection doc) {
        StringBuilder sb = new StringBuilder();
        int step = 0;
        for (DynamicObject row : doc) {
            if (null != row.getDynamicObject("lotprop")) {

                // step counts only the parts already written, so the first part gets no separator.
                if (step++ != 0)
                    sb.append(row.getString("entrysplitsign"));

                String type = row.getDynamicObject("lotprop").getString("type");
                switch (LotCodeItemTypeEnum.getLotCodeItemTypeEnumByValue(type)) {
                    case DATE:
                        String format = row.getString("format");
                        SimpleDateFormat sdf = new SimpleDateFormat(format);
                        sb.append(sdf.format(new Date()));
                        break;
                    case SERIALNUM:
                        int length = row.getInt("length");
                        String svalue = row.getString("settingvalue");
                        StringBuilder sbnum = new StringBuilder();
                        for (int i = 0; i < (length - svalue.length()); i++) {
                            sbnum.append('0');
                        }
                        sbnum.append(svalue);
                        sb.append(sbnum);
                        break;
                    case CONST:
                        String value = row.getString("formatvalue");
                        LotCodeFormatEnum fEnum = LotCodeFormatEnum.getLotCodeFormatEnumByValue(value);
                        // An unknown format value appends nothing, although the separator for this
                        // row has already been written.
                        if (fEnum == null) {
                            break;
                        }
                        switch (fEnum) {
                            case NORMAL:
                                sb.append(row.getString("settingvalue"));
                                break;
                            case LOW:
                                sb.append(row.getString("settingvalue").toLowerCase());
                                break;
                            case UP:
                                sb.append(row.getString("settingvalue").toUpperCase());
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        sb.append(row.getDynamicObject("lotprop").getString("name"));
                        break;
                }
            }
        }
        return sb.toString();
    }
}
