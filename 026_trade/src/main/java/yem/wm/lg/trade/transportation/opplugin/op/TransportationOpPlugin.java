/*
 * Operation plugin for the transport bill that, after a delete transaction, undoes what the
 * arrival popup wrote: it resets arrival values on the shipment workbench and logistics order
 * bills and subtracts the deleted tasks' mileage from vehicle files. onPreparePropertys loads the
 * source-link, vehicle and mileage fields so they are present on the deleted entities. For each
 * bill, material rows give the workbench bill and row ids, and transport-task sub-rows give the
 * workbench sub-row keys; the workbench rows matched there then give the logistics bill and row
 * ids. The save key runs no extra logic.
 */
package yem.wm.lg.trade.transportation.opplugin.op;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yem.base.common.utils.DynamicObjectUtil;

public class TransportationOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the bill's fields from the utility, then the three sub-entry fields that
        // delInfoData reads.
        e.getFieldKeys().addAll(DynamicObjectUtil.addFieldKey(billEntityType.getName(), true));
        e.getFieldKeys().add("yem_lg_ysd_ysrw.yem_srcentrytryid");
        e.getFieldKeys().add("yem_lg_ysd_ysrw.yem_vehicleprofile");
        e.getFieldKeys().add("yem_lg_ysd_ysrw.yem_mileage");
    }

    /**
     删除后反写源单数据
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        // Only delete triggers the write-back; save and any other key fall through to default and
        // do nothing.
        switch (key) {
            case "delete":
                delInfoData(e.getDataEntities());
                break;
            case "save":
            default:
                break;
        }
    }

    /**
     1.物流委托单/运输任务工作台 数据清除
     2.车辆档案 扣减行驶里程
     */
    private void delInfoData(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("yem_lg_materialinfo");
            // A bill with no material rows has nothing to reset.
            if (entry.isEmpty()) continue;
            // Every material row's source bill and entry are kept, so each source row is written back.
            Set<Long> srcbillids = new HashSet<>();
            Set<Long> srcentryids = new HashSet<>();
            // Holds workbench sub-row pks taken from the deleted task rows; only those rows are
            // reset below.
            Set<Long> infoMap = new HashSet<>();
            for (DynamicObject row : entry) {
                srcbillids.add(row.getLong("yem_srcbillid")); // 运输任务工作台
                srcentryids.add(row.getLong("yem_srcentryid"));// 运输任务工作台分录
                DynamicObjectCollection sonEntry = row.getDynamicObjectCollection("yem_lg_ysd_ysrw");// 运输任务
                if (sonEntry.isEmpty()) continue;
                sonEntry.forEach(e -> {
                    infoMap.add(e.getLong("yem_srcentrytryid"));// 运输任务工作台分录pk
                    // 修改车辆档案，消耗里程
                    BigDecimal mileage = e.getBigDecimal("yem_mileage");
                    // Only a positive mileage is subtracted, e.g. a file at 1200 with a task of
                    // 150 drops to 1050; zero or negative mileage leaves the file as it is.
                    if (mileage.compareTo(BigDecimal.ZERO) > 0) {
                        DynamicObject vehicleprofile = e.getDynamicObject("yem_vehicleprofile");// 车辆档案
                        if (vehicleprofile != null) {
                            DynamicObject vehiclefile = BusinessDataServiceHelper.loadSingle(vehicleprofile.getPkValue(), "yem_lg_vehiclefile");
                            // The return only leaves this lambda call, so the next sub-row is
                            // still processed.
                            if (vehiclefile == null) return;
                            BigDecimal totalmileage = vehiclefile.getBigDecimal("yem_totalmileage");
                            vehiclefile.set("yem_totalmileage", totalmileage.subtract(mileage));//消耗里程
                            // Each vehicle file is saved right away, once per task row, so two
                            // tasks on the same vehicle each load and save it.
                            SaveServiceHelper.save(new DynamicObject[]{vehiclefile});
                        }
                    }
                });
            }
            // Without task rows nothing was collected to reset, so the source bills are left as
            // they are.
            if (infoMap.isEmpty()) continue;
            // 反写运输任务工作台数据
            Set<Long> wlwtbillids = new HashSet<>();
            Set<Long> wlwtentryids = new HashSet<>();
            for (Long gztbillid : srcbillids) {
                DynamicObject gztEntity = BusinessDataServiceHelper.loadSingle("yem_lg_shipmentwb", new QFilter[]{new QFilter("id", "=", gztbillid)});
                DynamicObjectCollection gztEntry = gztEntity.getDynamicObjectCollection("yem_lg_materialinfo");// 运输任务工作台单据体
                // Matches workbench rows by ids gathered from all material rows; an id that
                // belongs to another workbench bill simply finds no row here.
                gztEntry.stream().filter(d -> srcentryids.contains(d.getLong("id")))
                        .forEach(d -> { // 找出源单据分录行
                            // The logistics order ids are kept for the loads below.
                            wlwtbillids.add(d.getLong("yem_srcbillid"));// 物流委托单id
                            wlwtentryids.add(d.getLong("yem_srcentryid"));// 物流委托单分录id
                            // Clearing the shipping batch frees the workbench row, and matched
                            // sub-rows return to status A with zero quantity and damage.
                            d.set("yem_shippingnumber", null);// 托运批次
                            DynamicObjectCollection gztSonEntry = d.getDynamicObjectCollection("yem_lg_ysrwgzt_ysrw");// 运输任务工作台子单据体
                            gztSonEntry.forEach(e -> {
                                if (infoMap.contains(e.getLong("id"))) {// 被删除的数据
                                    e.set("yem_actualarrivalqty", BigDecimal.ZERO);// 实到数量
                                    e.set("yem_actualarrivaltime", null);// 实际到达时间
                                    e.set("yem_landdamage", BigDecimal.ZERO);// 着地损失数量
                                    e.set("yem_status", "A");// 运输状态 ： 未安排
                                }
                            });
                        });
                // Each workbench bill is saved separately; a failure throws and stops the
                // remaining write-backs for this and later bills.
                OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_shipmentwb", new DynamicObject[]{gztEntity}, OperateOption.create());
                if (!result.isSuccess()) {
                    throw new KDBizException("删除运输任务工作台数据失败！");
                }
            }
            // 反写物流委托单数据
            for (Long wlwtbillid : wlwtbillids) {
                DynamicObject wlwtEntity = BusinessDataServiceHelper.loadSingle("yem_lg_logistics", new QFilter[]{new QFilter("id", "=", wlwtbillid)});
                DynamicObjectCollection wlwtEntry = wlwtEntity.getDynamicObjectCollection("yem_lg_materialinfo");// 物流委托单单据体
                wlwtEntry.stream().filter(w -> wlwtentryids.contains(w.getLong("id")))
                        .forEach(w -> {
                            DynamicObjectCollection wlwtSonEntry = w.getDynamicObjectCollection("yem_lg_wlwt_cl");// 物流委托单子单据体
                            wlwtSonEntry.forEach(e -> {
                                // Logistics sub-rows are matched by their link to the workbench
                                // sub-row, the same key stored in infoMap.
                                if (infoMap.contains(e.getLong("yem_srcentrytryid"))) {
                                    e.set("yem_arrcarqty", BigDecimal.ZERO);
                                    e.set("yem_actualdate", null);
                                    e.set("yem_injure", BigDecimal.ZERO);
                                }
                            });
                        });
                // The header status is set to A on every loaded logistics bill, even when none of
                // its sub-rows matched.
                wlwtEntity.set("yem_logisticsstatus", "A");// 状态 ： 未安排
                OperationResult result = OperationServiceHelper.executeOperate("save", "yem_lg_logistics", new DynamicObject[]{wlwtEntity}, OperateOption.create());
                if (!result.isSuccess()) {
                    throw new KDBizException("删除物流委托单数据失败！");
                }
            }
        }
    }
}
