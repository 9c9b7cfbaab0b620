/*
 * Checks each submitted record bill by comparing its "yem_cnb_crdjl_ysfkxx" entry rows against its
 * "yem_cnb_crdjl_xsfkxx" entry rows. validate passes every data entity to checkAmt, which reports
 * each problem through addMessage instead of stopping at the first one. checkAmt makes one pass
 * over the ysfkxx rows that records each row's amount by its linked entry id. It then groups the
 * xsfkxx rows twice: by that id to compare sums, and by bill number to check the type field.
 */
package yem.wm.cn.ident.module.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yem.base.common.utils.YEM;

/**
 * 记录单提交校验
 */
public class RecordSubmitValidatorPlugin extends AbstractValidator {
    @Override
    public void validate() {
        // Every entity is checked even after an earlier one has failed, so all messages are
        // collected in one submit.
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedData : dataEntities) {
            checkAmt(extendedData);
        }
    }

    /**
     * 校验金额
     *
     * @param extendedData 扩展数据
     */
    private void checkAmt(ExtendedDataEntity extendedData) {
        DynamicObject dataEntity = extendedData.getDataEntity();
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_ysfkxx");
        String entryname = collection.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
        // Maps each ysfkxx row's yem_recpayentryid to its yem_thisidentamt. If two rows share an
        // id, the later row's amount overwrites the earlier one.
        Map<Long, BigDecimal> map = new HashMap<>();
        for (int i = 0; i < collection.size(); i++) {
            DynamicObject row = collection.get(i);
            BigDecimal canrecamt = row.getBigDecimal("yem_canrecamt");
            BigDecimal thisidentamt = row.getBigDecimal("yem_thisidentamt");
            long recpayentryid = row.getLong("yem_recpayentryid");
            map.put(recpayentryid, thisidentamt);
            // A strict greater-than test: an amount exactly equal to yem_canrecamt passes.
            if (thisidentamt.compareTo(canrecamt) > 0) {
                this.addMessage(extendedData, String.format("收付款单据编号为：%s，重认定金额大于可重认定金额，请检查。"
                        , row.getString("yem_recpaybillno")));
            }

            DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
            String entryName = entryRows.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN();
            // Links rows by id. An xsfkxx row belongs to this ysfkxx row when its
            // yem_recpayentryidx equals yem_recpayentryid.
            List<DynamicObject> matchRows = entryRows.stream().filter(x -> x.getLong("yem_recpayentryidx") == recpayentryid).collect(Collectors.toList());
            if (matchRows.size() == 0) {
                // The reported row number is 1-based (i + 1), so it matches the row the user sees.
                this.addMessage(extendedData, String
                        .format("{%s}第%s行，收付款单据编号为：%s，{%s}不存在对应的数据，请删除此行数据。"
                                , entryname, i + 1, row.getString("yem_recpaybillno"), entryName));
            }
        }

        DynamicObjectCollection entryRows = dataEntity.getDynamicObjectCollection("yem_cnb_crdjl_xsfkxx");
        Map<Long, List<DynamicObject>> groupByEntryId = entryRows.stream()
                .collect(Collectors.groupingBy(x -> x.getLong("yem_recpayentryidx")));
        for (Long entryId : groupByEntryId.keySet()) {
            // An id that appears only in xsfkxx is compared against zero. Lower rows of 100 and
            // 200 under an upper amount of 300 pass, but the same rows with no upper row are
            // reported.
            BigDecimal amt = map.getOrDefault(entryId, BigDecimal.ZERO);
            List<DynamicObject> rows = groupByEntryId.get(entryId);
            if (rows.size() > 0) {
                BigDecimal amtSum = rows.stream().map(x -> x.getBigDecimal("yem_recpayamtx"))
                        .reduce(BigDecimal.ZERO, BigDecimal::add);
                // compareTo ignores scale, so 100.00 and 100 count as equal.
                if (amtSum.compareTo(amt) != 0) {
                    this.addMessage(extendedData, String
                            .format("收付款单据编号为：%s，{%s}重认定金额不等于{%s}的重认定金额汇总，请检查。",
                                    rows.get(0).getString("yem_recpaybillnox")
                                    , collection.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN()
                                    , entryRows.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN()));
                }
            }
        }

        Map<String, List<DynamicObject>> groupByBillno = entryRows.stream()
                .collect(Collectors.groupingBy(x -> x.getString("yem_recpaybillnox")));
        String datatype = dataEntity.getString("yem_datatype");
        // datatype "1" checks yem_rectypenew and "2" checks yem_paytypenew. Any other value makes
        // type empty and skips this check.
        String type = "1".equals(datatype) ? "yem_rectypenew" : "2".equals(datatype) ? "yem_paytypenew" : "";
        if (YEM.isNotEmpty(type)) {
            for (String billno : groupByBillno.keySet()) {
                List<DynamicObject> rows = groupByBillno.get(billno);
                // Rows with no type are ignored. Two or more distinct type ids under one bill
                // number mean mixed types.
                List<Long> typeIds = rows.stream().filter(x -> x.getDynamicObject(type) != null)
                        .map(x -> x.getDynamicObject(type).getLong("id")).distinct().collect(Collectors.toList());
                if (typeIds.size() > 1) {
                    this.addMessage(extendedData, String
                            .format("收付款单据编号为：%s，款项性质不统一，请检查。"
                                    , billno
                                    , collection.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN()
                                    , entryRows.getDynamicObjectType().getDisplayName().getLocaleValue_zh_CN()));
                }
            }
        }
    }
}
