/*
 * Checks stock bills on submission and fills in generated lot numbers. For each bill, the
 * validator collects the non-empty lot values from the billentry rows. If none of them repeat, it
 * may check each one against existing bd_lot records. If some repeat, it reports the duplicate
 * unless the bill type is exempt. Bills that reach the end are passed to LotCodeRuleHelper, whose
 * per-row results become messages or are written back into the rows' lot field.
 */
package yem.wm.fw.common.module.bill.lotnum.op.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;
import yem.base.common.utils.SystemParamUtil;
import yem.base.common.utils.YEM;
import yem.wm.fw.common.module.bill.lotnum.utils.LotCodeRuleHelper;

/**
 * 描述:提交校验，检查批号重复并按批号规则生成批号
 */
public class StorageCreateLotSubmitOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Each bill is handled on its own; every continue at the outer loop level skips the rest
        // of that bill, including lot generation.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity exEntity : this.getDataEntities()) {

                    DynamicObject dataEntity = exEntity.getDataEntity();
                    String name = dataEntity.getDataEntityType().getName();

                    // im_transdirbill keeps its lot in inlotnumber, and every other bill uses
                    // lotnumber; the same key is used later to write generated lots back.
                    String lotnumber = name.equals("im_transdirbill") ? "inlotnumber" : "lotnumber";
                    DynamicObjectCollection billentry = dataEntity.getDynamicObjectCollection("billentry");
                    List<DynamicObject> rows = billentry.stream().filter(x -> YEM.isNotEmpty(x.getString(lotnumber))).collect(Collectors.toList());
                    // Distinct lots in first-seen order: rows with A, B, A give [A, B], so the
                    // size check below compares 2 with 3 and the bill takes the duplicate branch.
                    List<String> lots = new ArrayList<>();
                    for (DynamicObject row : rows) {
                        String number = row.getString(lotnumber);
                        if (!lots.contains(number))
                            lots.add(number);
                    }

                    DynamicObject biztype = dataEntity.getDynamicObject("biztype");
                    // A bill without a business type yields null here, so every check against
                    // "110" below is false.
                    String bizTypeNumber = null != biztype ? biztype.getString("number") : null;

                    if (lots.size() == rows.size()) {
                        // A null parameter skips both the existing-lot check and lot generation
                        // for this bill, while a false value still runs the check.
                        Boolean appParam = (Boolean) SystemParamUtil.getAppParam("yem_fw", "yem_automaticallylot");
                        if (null == appParam)
                            continue;
                        //采购入库单 入库核销的时候不校验
                        if (appParam && "im_purinbill".equals(name) && dataEntity.getBoolean("ischargeoff"))
                            continue;

                        // Each distinct lot is looked up among bd_lot records that have that
                        // number and status "A".
                        for (String lot : lots) {
                            List<QFilter> qFilters = new ArrayList<>();
                            qFilters.add(new QFilter("number", "=", lot));
                            qFilters.add(new QFilter("lotstatus", "=", "A"));
                            //采购入库单 排除源采购收货单上的批号
                            if ("im_purinbill".equals(name)) {
                                // Source entry ids come from every entry row, not only rows with a
                                // lot, and the query is rebuilt for each lot.
                                List<Long> srcbillentryid = billentry.stream().map(x -> x.getLong("srcbillentryid")).collect(Collectors.toList());
                                // Lots already recorded on the source im_purreceivebill entries
                                // are excluded, so a lot carried over from the receipt does not
                                // count as an existing one.
                                DynamicObjectCollection im_purreceivebill = QueryServiceHelper.query("im_purreceivebill", "billentry.lot lot",
                                        new QFilter[]{
                                                new QFilter("billentry", "in", srcbillentryid)
                                        });
                                List<Long> notinlot = new ArrayList<>();
                                for (DynamicObject purreceivebill : im_purreceivebill) {
                                    long inlot = purreceivebill.getLong("lot");
                                    if (YEM.isNotEmpty(inlot) && !notinlot.contains(inlot))
                                        notinlot.add(inlot);
                                }

                                if (notinlot.size() > 0) {
                                    qFilters.add(new QFilter("id", "not in", notinlot));
                                }
                            }

                            DynamicObject[] bd_lot = BusinessDataServiceHelper.load("bd_lot", "id", qFilters.toArray(new QFilter[0]));
                            // A matching record stops submission only for im_purinbill with
                            // business type number 110; other bill types raise no error here.
                            if (bd_lot.length > 0) {
                                if ("im_transdirbill".equals(name))//形态转换单允许录入重复批号
                                    continue;
                                if ("110".equals(bizTypeNumber) && "im_purinbill".equals(name))
                                    this.addErrorMessage(exEntity, String.format("批次号为:%s存在相同的批次，不允许提交。", lot));
                            }
                        }
                    } else {
                        /**
                         * 业务类型为110的采购入库单及销售出库单不校验明细内的重复批号
                         */
                        if (("im_purinbill".equals(name) && "110".equals(bizTypeNumber)) || "im_saloutbill".equals(name))
                            continue;
                        // Reached when a lot repeats within the bill; the error is added but
                        // generation below still runs for this bill.
                        this.addErrorMessage(exEntity, String.format("%s明细中存在相同的批次号，请修改批次号。", dataEntity.getDataEntityType().getDisplayName().getLocaleValue_zh_CN()));
                    }

                    //批号规则生成
                    Map<String, String> map = new HashMap<>();
                    // Keys expected by LotCodeRuleHelper.getLotCode: the entry collection key, the
                    // material field and the lot field.
                    map.put("entryfield", "billentry");
                    map.put("material", "material");
                    map.put("lotmap", lotnumber);
                    Map<Integer, String> lotCode = LotCodeRuleHelper.getLotCode(dataEntity, map);

                    if (lotCode != null && lotCode.size() > 0) {
                        // Keys are entry row seq values. A value containing "ERROR" is text to
                        // report, and substring(5) drops its first five characters, so "ERRORno
                        // rule" is shown as "no rule".
                        for (Integer seq : lotCode.keySet()) {
                            String value = lotCode.get(seq);
                            if (value.contains("ERROR")) {
                                value = value.substring(5);
                                this.addMessage(exEntity, value);
                            } else {
                                // Every row whose seq matches gets the generated lot, replacing
                                // any lot already in the field.
                                DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("billentry");
                                for (DynamicObject row : collection) {
                                    if (row.getInt("seq") == seq)
                                        row.set(lotnumber, value);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        List<String> fieldKeys = e.getFieldKeys();
        // The validator reads fields such as biztype, ischargeoff and srcbillentryid, so they must
        // be among the keys loaded for the operation.
        fieldKeys.addAll(DynamicObjectUtil.addFieldKey(this.billEntityType.getName(), true));
    }
}
