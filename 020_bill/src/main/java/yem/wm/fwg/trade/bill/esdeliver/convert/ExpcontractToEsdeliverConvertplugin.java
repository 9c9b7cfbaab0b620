/*
 * Splits the material rows of each converted delivery bill so that there is one row per shipment
 * plan of its source bill. For each target, the source bill is loaded by `yem_sourcebillid`. Its
 * material entries are walked in order, and each entry's plan rows are sorted by planned delivery
 * date. The first plan of an entry overwrites the matching target row. Each later plan clones the
 * row before it and inserts the clone right after, so the rows for one source entry stay together
 * in date order.
 */
package yem.wm.fwg.trade.bill.esdeliver.convert;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 按源单分录下的发运计划拆分目标单物料分录行
 */
public class ExpcontractToEsdeliverConvertplugin extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // Every converted target bill in the same conversion is split by the shipment plans of
        // its own source bill.
        ExtendedDataEntity[] targets = e.getTargetExtDataEntitySet().FindByEntityKey(getTgtMainType().getName());
        if (targets.length == 0) {
            return;
        }
        for (ExtendedDataEntity target : targets) {
            DynamicObject targetEntity = target.getDataEntity();
            DynamicObjectCollection targetEntrys = targetEntity.getDynamicObjectCollection("yem_materialentry");
            long sourceId = targetEntity.getLong("yem_sourcebillid");
            // Takes element `[0]`, so a source bill with the stored id must exist.
            DynamicObject sourceDynamic = BusinessDataServiceHelper.load(
                    this.getSrcMainType().getName(),
                    "yem_materialentry, yem_plandeliverydate, yem_planqty", // 按日期排序在一层循环里面
                    new QFilter("id", "=", sourceId).toArray()
            )[0];
            DynamicObjectCollection sourceEntrys = sourceDynamic.getDynamicObjectCollection("yem_materialentry");
            // `subscript` is the target row that lines up with the current source entry. This
            // relies on target material rows starting in the same order as the source entries, one
            // to one.
            int subscript = 0;
            for (DynamicObject sourceEntry : sourceEntrys) {
                sourceEntrys.indexOf(sourceEntry);
                DynamicObjectCollection sourceSonEntrys = sourceEntry.getDynamicObjectCollection("yem_cng_ckht_fyjhfl");
                // The comparator reads each plan's delivery date, so every plan row needs a
                // non-null date for the sort to succeed.
                List<DynamicObject> sortedList = sourceSonEntrys.stream()
                        .sorted(Comparator.comparing(obj -> obj.getDate("yem_plandeliverydate")))
                        .collect(Collectors.toList());
                for (DynamicObject sourceSonEntry : sortedList) {
                    int j = sortedList.indexOf(sourceSonEntry);
                    // The first plan reuses the existing target row, so an entry with N plans ends
                    // up with N rows, not N+1.
                    if (j == 0) { // 第一次进入就不插入行了
                        DynamicObject targetRow = targetEntrys.get(subscript);
                        targetRow.set("yem_qty", sourceSonEntry.get("yem_planqty"));
                        targetRow.set("yem_shipplanrowld", sourceSonEntry.get("id"));
                        continue;
                    }
                    // Trace: rows [A,B], A has 2 plans, B has 1. A's first plan fills row 0. A's
                    // second plan clones row 0 into row 1, giving [A1,A2,B]. B's plan then fills
                    // row 2.
                    subscript += 1;
                    CloneUtils cloneUtils = new CloneUtils(false, true);
                    // The clone copies the previous plan's qty and plan id. The two `set` calls
                    // below overwrite them for this plan.
                    targetEntrys.add(subscript, (DynamicObject) cloneUtils.clone((IDataEntityBase) targetEntrys.get(subscript - 1)));//克隆上一行，插入到当前位置
                    DynamicObject targetRow = targetEntrys.get(subscript);//同步信息
                    targetRow.set("yem_qty", sourceSonEntry.get("yem_planqty"));
                    targetRow.set("yem_shipplanrowld", sourceSonEntry.get("id"));

                }
                // Moves past the last row of this source entry. An entry with no plans leaves its
                // target row unchanged and is simply skipped.
                subscript += 1;
            }
        }
    }
}
