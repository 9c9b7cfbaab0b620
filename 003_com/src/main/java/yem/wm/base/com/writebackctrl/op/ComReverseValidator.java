/*
 * Checks, for any operation except "delete", that the downstream bills of each write-back relation
 * hold at least as much quantity as their source bills. Each bill in the batch is reloaded, and
 * the enabled control records naming its type as target are read. totalThisBillValidInfo then
 * gathers the bill's association values and quantities. Those values locate the source bills. The
 * control records starting from that source type give, per target type, the source totals and the
 * downstream totals, with the current bill's totals added for its own type. Any association value
 * whose downstream total is below its source total adds an error line, and all lines for one bill
 * are reported as one message.
 */
package yem.wm.base.com.writebackctrl.op;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.jetbrains.annotations.NotNull;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.YEM;

public class ComReverseValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // The operation key is the same for every bill, so for "delete" the whole batch passes
            // without checks.
            String operateKey = this.getOperateKey();
            if (!"delete".equals(operateKey)) {
                DynamicObject billData = dataEntity.getDataEntity();
                String thisBillKey = billData.getDataEntityType().getName();
                // The bill is reloaded from the database by its primary key, so the totals below
                // are built from its stored field values.
                billData = BusinessDataServiceHelper.loadSingle(billData.getPkValue(), thisBillKey);
                long thisBillId = billData.getLong("id");
                // Only control records in status "C", enabled, and naming this bill type as their
                // target are read; each one is handled on its own.
                DynamicObject[] writeBackCtrls = getWriteBackCtrl(thisBillKey, "yem_targetbill", null);
                List<String> errMsgs = new ArrayList<>();
                for (DynamicObject reverseCtrl : writeBackCtrls) {
                    DynamicObject yemSourcebill = reverseCtrl.getDynamicObject("yem_sourcebill");
                    if (yemSourcebill != null) {
                        String yemDownstreamentry = reverseCtrl.getString("yem_downstreamentry");
                        String yemDownassociatedid = reverseCtrl.getString("yem_downassociatedid");
                        Map<String, Map<String, BigDecimal>> conectData = new HashMap<>();
                        DynamicObjectCollection yemComDjfxFxxx = reverseCtrl.getDynamicObjectCollection("yem_com_djfx_fxxx");
                        // These upstream reverse field names are used below to find the other
                        // relations from the same source bill that share one of these fields.
                        Set<String> reverseProp = yemComDjfxFxxx.stream()
                                .filter(s -> YEM.isNotEmpty(s.getString("yem_upreversefilename")))
                                .map(s -> s.getString("yem_upreversefilename"))
                                .collect(Collectors.toSet());
                        // Fills conectData with this bill's quantities keyed by the downstream
                        // association field, and returns the association values that point at
                        // source bills.
                        Set<Object> thisBillFilterValue = totalThisBillValidInfo(thisBillKey, yemDownstreamentry, billData, yemDownassociatedid, yemComDjfxFxxx, conectData, "yem_downreversename");
                        String sourceBillKey = yemSourcebill.getString("number");
                        String yemUpstreamentry = reverseCtrl.getString("yem_upstreamentry");
                        String yemUpassociatedid = reverseCtrl.getString("yem_upassociatedid");
                        DynamicObject[] sourceBillData = getBillData(sourceBillKey, yemUpstreamentry, yemUpassociatedid, thisBillFilterValue, null);
                        // A relation whose source bills cannot be found for these association
                        // values adds no error.
                        if (!YEM.isNotEmpty(sourceBillData)) {
                            continue;
                        }
                        QFilter reFilter = new QFilter("yem_com_djfx_fxxx.yem_upreversefilename", "in", reverseProp);
                        // Every enabled relation from the source type that shares a reverse field
                        // is checked, so other downstream bill types drawing on the same source
                        // are counted too.
                        DynamicObject[] sourceBillCtrls = getWriteBackCtrl(yemSourcebill.getString("number"), "yem_sourcebill", reFilter);
                        Map<String, Map<String, Map<String, BigDecimal>>> difSourceTotalData = new HashMap<>();
                        Map<String, Set<Object>> sourceFilterData = new HashMap<>();
                        // First pass: for each related target type, sums the source quantities
                        // (yem_upverificationfield) over all loaded source bills and records the
                        // association values those bills expose for that target type.
                        for (DynamicObject sourceBillCtrl : sourceBillCtrls) {
                            Map<String, Map<String, BigDecimal>> totalSourceData = new HashMap<>();
                            String upstreamentry = sourceBillCtrl.getString("yem_upstreamentry");
                            String upassociatedid = sourceBillCtrl.getString("yem_upassociatedid");
                            DynamicObjectCollection collection = sourceBillCtrl.getDynamicObjectCollection("yem_com_djfx_fxxx");
                            DynamicObject yemTargetbill = sourceBillCtrl.getDynamicObject("yem_targetbill");
                            String tarBillKey = yemTargetbill.getString("number");
                            Set<Object> sourceFilterValues = new HashSet<>();
                            for (DynamicObject sourceBillDatum : sourceBillData) {
                                Set<Object> sourceFilterValue = totalThisBillValidInfo(sourceBillDatum.getDynamicObjectType().getName()
                                        , upstreamentry
                                        , sourceBillDatum
                                        , upassociatedid
                                        , collection
                                        , totalSourceData
                                        , "yem_upverificationfield");
                                sourceFilterValues.addAll(sourceFilterValue);
                            }
                            sourceFilterData.put(tarBillKey, sourceFilterValues);
                            difSourceTotalData.put(tarBillKey, totalSourceData);
                        }
                        Map<String, Map<String, Map<String, BigDecimal>>> difTargetTotalData = new HashMap<>();

                        // Second pass: for each target type, loads the downstream bills linked to
                        // those source association values and sums their quantities
                        // (yem_downreversename).
                        for (DynamicObject sourceBillCtrl : sourceBillCtrls) {
                            DynamicObject yemTargetbill = sourceBillCtrl.getDynamicObject("yem_targetbill");
                            String tarBillKey = yemTargetbill.getString("number");
                            String downstreamentry = sourceBillCtrl.getString("yem_downstreamentry");
                            String downassociatedid = sourceBillCtrl.getString("yem_downassociatedid");
                            DynamicObjectCollection collection = sourceBillCtrl.getDynamicObjectCollection("yem_com_djfx_fxxx");
                            // Exclude the bill being validated; its own values are added from conectData below
                            QFilter tarFilter = null;
                            if (thisBillKey.equals(tarBillKey) && YEM.isNotEmpty(thisBillId)) {
                                tarFilter = new QFilter("id", "!=", thisBillId);
                            }
                            Map<String, Map<String, BigDecimal>> tarSourceData = new HashMap<>();

                            // The bills are filtered on downassociatedid being in the values
                            // gathered for this target type in the first pass, plus the exclusion
                            // filter when it is set.
                            DynamicObject[] targetBillDatas = getBillData(tarBillKey, downstreamentry, downassociatedid, sourceFilterData.get(tarBillKey), tarFilter);
                            for (DynamicObject targetBillData : targetBillDatas) {
                                totalThisBillValidInfo(targetBillData.getDynamicObjectType().getName()
                                        , downstreamentry
                                        , targetBillData
                                        , downassociatedid, collection, tarSourceData, "yem_downreversename");
                            }
                            // Adds this bill's in-memory quantity to the stored total of other
                            // bills of its type. For example, 30 from other bills plus 20 here
                            // gives 50.
                            if(thisBillKey.equals(tarBillKey)){
                                for (Map.Entry<String, Map<String, BigDecimal>> stringMapEntry : conectData.entrySet()) {
                                    String key = stringMapEntry.getKey();
                                    Map<String, BigDecimal> value = stringMapEntry.getValue();
                                    // computeIfAbsent creates the association-field map when no
                                    // other stored bill of this type contributed any quantity.
                                    Map<String, BigDecimal> stringBigDecimalMap = tarSourceData.computeIfAbsent(key, k -> new HashMap<>());
                                    for (Map.Entry<String, BigDecimal> stringBigDecimalEntry : value.entrySet()) {
                                        String entryKey = stringBigDecimalEntry.getKey();
                                        BigDecimal decimal = stringBigDecimalEntry.getValue();
                                        stringBigDecimalMap.merge(entryKey, decimal, BigDecimal::add);
                                    }

                                }
                            }
                            difTargetTotalData.put(tarBillKey, tarSourceData);
                        }
                        // Each source total, keyed by target type, association field and
                        // association value, is checked against the downstream total under the
                        // same keys; a missing downstream value counts as zero, so any positive
                        // source total then fails. For example, source 50 against downstream 40
                        // adds a line showing 50.000 and 40.000.
                        for (Map.Entry<String, Map<String, Map<String, BigDecimal>>> stringMapEntry : difSourceTotalData.entrySet()) {
                            String key = stringMapEntry.getKey();
                            Map<String, Map<String, BigDecimal>> value = stringMapEntry.getValue();
                            Map<String, Map<String, BigDecimal>> thisValue = difTargetTotalData.get(key);
                            for (Map.Entry<String, Map<String, BigDecimal>> mapEntry : value.entrySet()) {
                                String tarKey = mapEntry.getKey();
                                Map<String, BigDecimal> stringBigDecimalMap = thisValue.get(tarKey);
                                Map<String, BigDecimal> tarValue = mapEntry.getValue();
                                for (Map.Entry<String, BigDecimal> stringBigDecimalEntry : tarValue.entrySet()) {
                                    String entryKey = stringBigDecimalEntry.getKey();
                                    BigDecimal decimal = stringBigDecimalEntry.getValue();
                                    BigDecimal bigDecimal = stringBigDecimalMap.getOrDefault(entryKey, BigDecimal.ZERO);
                                    if(bigDecimal.compareTo(decimal)<0){
                                        // Both numbers are rounded half-up to three decimals only
                                        // for the message; the comparison above uses the unrounded
                                        // values.
                                        BigDecimal errTarDecimal = decimal.setScale(3, RoundingMode.HALF_UP);
                                        BigDecimal errThisDecimal = bigDecimal.setScale(3, RoundingMode.HALF_UP);
                                        errMsgs.add(String.format("源单对应的数量：%s，超过需求已执行数量：%s",errTarDecimal,errThisDecimal));
                                    }
                                }
                            }

                        }
                    }
                }
                // Each bill with errors gets a message; the check goes on with the next bill in
                // the batch.
                if (YEM.isNotEmpty(errMsgs)) {
                    this.addMessage(dataEntity, String.join("\r\n", errMsgs));
                    continue;
                }
            }
        }
    }

    /**
     * Loads the bills of type sourceBillKey whose field yemUpassociatedid is in the given values,
     * ANDed with the optional extra filter. When the entry name equals the bill name, the
     * association sits on the header and only header fields are selected; otherwise the named
     * entry's fields are selected too.
     */
    private DynamicObject[] getBillData(String sourceBillKey, String yemUpstreamentry, String yemUpassociatedid, Set<Object> thisBillFilterValue, QFilter filter) {
        String selectfieldsFast;
        if (sourceBillKey.equals(yemUpstreamentry)) {
            selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast(sourceBillKey, new String[0]);
        } else {
            selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast(sourceBillKey, new String[]{yemUpstreamentry});
        }
        QFilter sourceFilter = new QFilter(yemUpassociatedid, "in", thisBillFilterValue);
        if(filter!=null){
            sourceFilter.and(filter);
        }
        return BusinessDataServiceHelper.load(sourceBillKey, selectfieldsFast, sourceFilter.toArray());
    }

    /**
     * Collects the association values of the bill (header or entry rows) and stores
     * the quantities per association value into conectData.
     */
    @NotNull
    private Set<Object> totalThisBillValidInfo(String entityName, String yemDownstreamentry, DynamicObject billData, String yemDownassociatedid, DynamicObjectCollection yemComDjfxFxxx, Map<String, Map<String, BigDecimal>> conectData, String reverseName) {
        Set<Object> collected;
        // previous is read once before the loops, so totals stored by earlier calls into the same
        // map are added to this call's totals. Example: entry rows A:5, A:3 and B:2 with previous
        // {A:1} store {A:9, B:2} under the association field name.
        Map<String, BigDecimal> previous = conectData.get(yemDownassociatedid);
        if (!entityName.equals(yemDownstreamentry)) {
            DynamicObjectCollection collection = billData.getDynamicObjectCollection(yemDownstreamentry);
            // The configured association and quantity names may carry an entry prefix; only the
            // last segment is used to read row values.
            String associationKey = getTruePropKey(yemDownassociatedid);
            // The returned set holds the raw association values of all rows, with duplicates
            // collapsed.
            collected = collection.stream().map(s -> s.get(associationKey)).collect(Collectors.toSet());

            for (DynamicObject comDjfxFxxx : yemComDjfxFxxx) {
                String yemDownreversename = comDjfxFxxx.getString(reverseName);
                String propKey = getTruePropKey(yemDownreversename);
                // Rows sharing an association value are summed. A null association value or
                // quantity throws NullPointerException.
                Map<String, BigDecimal> collect = collection.stream().collect(Collectors.toMap(s1 -> s1.get(associationKey).toString(), s2 -> new BigDecimal(s2.get(propKey).toString()), BigDecimal::add));
                // Every iteration writes under the same key, so only the last configured reverse
                // field survives. Across calls the quantities are summed.
                if (previous != null) {
                    previous.forEach((k, v) -> collect.merge(k, v, BigDecimal::add));
                }
                conectData.put(yemDownassociatedid, collect);
            }
        } else {
            // At header level the association value is read directly from the bill, and the
            // quantity field name is used as configured, without stripping a prefix.
            Object tarValue = billData.get(yemDownassociatedid);
            collected = Collections.singleton(tarValue);

            for (DynamicObject comDjfxFxxx : yemComDjfxFxxx) {
                String yemDownreversename = comDjfxFxxx.getString(reverseName);
                Map<String, BigDecimal> collect = new HashMap<>();
                collect.put(tarValue.toString(), new BigDecimal(billData.get(yemDownreversename).toString()));
                if (previous != null) {
                    previous.forEach((k, v) -> collect.merge(k, v, BigDecimal::add));
                }
                conectData.put(yemDownassociatedid, collect);
            }
        }
        return collected;
    }

    /**
     * Keeps the text after the last dot: "entry.qty" gives "qty", and a name without a dot is
     * returned unchanged.
     */
    private String getTruePropKey(String fullPropKey) {
        String[] split = fullPropKey.split("\\.");
        return split[split.length - 1];
    }

    /**
     * Loads control records whose reference field named by type has the given number, in status
     * "C" and enabled, optionally narrowed by otherFilter. The "yem_com_djfx_fxxx" entry rows are
     * selected along with the header.
     */
    protected static DynamicObject[] getWriteBackCtrl(String name, String type, QFilter otherFilter) {
        QFilter filter = new QFilter(type + ".number", "=", name);
        filter.and("status", "=", "C");
        filter.and("enable", "=", "1");
        if (otherFilter != null) {
            filter.and(otherFilter);
        }
        String selectfieldsFast = DynamicObjectUtil.getSelectfieldsFast("yem_com_writebackctrl", new String[]{"yem_com_djfx_fxxx"});
        return BusinessDataServiceHelper.load("yem_com_writebackctrl", selectfieldsFast, filter.toArray());
    }


}
